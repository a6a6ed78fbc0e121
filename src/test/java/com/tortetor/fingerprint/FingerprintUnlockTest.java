/*
 * Robolectric tests of unlocking with the fingerprint sensor. setUp provides a detected sensor
 * with one enrolled finger and the overlay and phone permissions. It also turns fingerprint unlock
 * on through MainActivity's checkbox, so the lock screen from lockNow listens to the sensor. Scans
 * are driven through ShadowFingerprintManager, and time is advanced with
 * UnlockScreenActivityTest.idle so delayed work runs.
 */
package com.tortetor.fingerprint;

import static com.tortetor.fingerprint.UnlockScreenActivityTest.idle;
import static com.tortetor.fingerprint.UnlockScreenActivityTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.view.View;

import com.tortetor.main.main.MainActivity;

import java.security.Security;

import keystore.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FingerprintUnlockTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowFingerprintManager sensor;

    @Before
    public void setUp() {
        // Registers a provider under the name AndroidKeyStore for the test JVM; removeKeyStore
        // takes it out again so other tests don't inherit it.
        Security.addProvider(new AndroidKeyStoreProvider());
        ShadowChoreographer.setPostFrameCallbackDelay(16);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        sensor = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        // fingerprint unlock turned on in MainActivity
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.use_fingerprint).performClick();
    }

    @After
    public void removeKeyStore() {
        Security.removeProvider("AndroidKeyStore");
    }

    @Test
    public void aRecognisedFingerUnlocksAndPutsTheTimeoutBack() {
        // A known timeout, to check that unlocking restores it after the lock screen changed it.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        UnlockScreenActivity lock = UnlockScreenActivityTest.lockNow().get();
        sensor.authenticationSucceeds();
        idle(600);
        assertTrue(lock.isFinishing());
        // The lock screen records the unlock in its preferences as current_state.
        assertEquals("unlock", app.getSharedPreferences(UnlockScreenActivity.PREFS_NAME, Context.MODE_PRIVATE).getString("current_state", ""));
        assertEquals(60000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1));
    }

    @Test
    public void threeFailuresShowTheKeypadAndFiveLockTheSensorOut() {
        UnlockScreenActivity lock = UnlockScreenActivityTest.lockNow().get();
        // The keypad stays hidden through the first two failures and appears after the third.
        for (int scan = 1; scan <= 3; scan++) {
            assertEquals(View.GONE, view(R.id.downView).getVisibility());
            sensor.authenticationFails();
            idle(600);
        }
        assertEquals(View.VISIBLE, view(R.id.downView).getVisibility());
        // The fourth failure must not yet show the lockout message; the fifth does, matching
        // FingerprintAuthCallback's limit of five.
        sensor.authenticationFails();
        idle(600);
        assertFalse(lock.getString(R.string.scan_failed_too_5).equals(ShadowToast.getTextOfLatestToast()));
        sensor.authenticationFails();
        idle(600);
        assertEquals(lock.getString(R.string.scan_failed_too_5), ShadowToast.getTextOfLatestToast());
        // After 30 s the sensor is announced as ready again.
        idle(30000);
        assertEquals(lock.getString(R.string.identify_ready), ShadowToast.getTextOfLatestToast());

        // ready again: a recognised finger on the keypad screen unlocks at once
        sensor.authenticationSucceeds();
        // No idle here: the success finishes the activity synchronously.
        assertTrue(lock.isFinishing());
    }
}
