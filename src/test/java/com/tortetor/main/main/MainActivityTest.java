/*
 * Robolectric tests of MainActivity launched with the package's launch intent. One test checks
 * that missing overlay and phone/storage permissions lead to a permission request and the overlay
 * settings page, and that nothing is asked for once they are granted. The other clicks each button
 * and the checkbox. It then checks the screen each one starts, the REQUEST_CREATE_PW extra and the
 * stored fingerprint setting.
 */
package com.tortetor.main.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.CheckBox;

import com.tortetor.fingerprint.ActivityCreatePasscodeT;
import com.tortetor.fingerprint.ActivityPasscodeChange;
import com.tortetor.fingerprint.R;
import com.tortetor.fingerprint.UnlockScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Same order as MainActivity's request, since the test compares arrays.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    // MainActivity as the launcher starts it
    static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    @Test
    public void asksForWhatTheLockScreenLacks() {
        // Robolectric grants neither the overlay permission nor the two runtime permissions by
        // default.
        ShadowActivity main = shadowOf(launch());
        assertArrayEquals(PERMISSIONS, main.getLastRequestedPermission().requestedPermissions);
        main.getNextStartedActivity(); // the permission request's own screen
        Intent overlay = main.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // The page is opened for this app's package only.
        assertEquals("package:com.tortetor.fingerprint", overlay.getDataString());

        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        main = shadowOf(launch());
        // With everything granted, onCreate neither starts an activity nor requests permissions.
        assertNull(main.getNextStartedActivity());
        assertNull(main.getLastRequestedPermission());
    }

    @Test
    public void opensEveryScreenAndStoresTheFingerprintSetting() {
        MainActivity activity = launch();
        ShadowActivity main = shadowOf(activity);
        // Clears what onCreate started, so each button's intent is the next one.
        main.clearNextStartedActivities();

        activity.findViewById(R.id.set_passcode).performClick();
        Intent create = main.getNextStartedActivity();
        assertEquals(ActivityCreatePasscodeT.class.getName(), create.getComponent().getClassName());
        // Each getBooleanExtra default is the opposite of the expected value, so a missing extra
        // fails: true while no passcode is stored, false once one is.
        assertTrue(create.getBooleanExtra("REQUEST_CREATE_PW", false));
        activity.getSharedPreferences("MY_PREFS", Context.MODE_PRIVATE).edit().putString("password", "1234").commit();
        activity.findViewById(R.id.set_passcode).performClick();
        assertFalse(main.getNextStartedActivity().getBooleanExtra("REQUEST_CREATE_PW", true));

        activity.findViewById(R.id.change_passcode).performClick();
        assertEquals(ActivityPasscodeChange.class.getName(), main.getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.lock_now).performClick();
        assertEquals(UnlockScreenActivity.class.getName(), main.getNextStartedActivity().getComponent().getClassName());

        ((CheckBox) activity.findViewById(R.id.use_fingerprint)).performClick();
        assertTrue(activity.getSharedPreferences(UnlockScreenActivity.PREFS_NAME, Context.MODE_PRIVATE).getBoolean("use_fingerprint", false));
        // A fresh MainActivity shows the stored value, not a default.
        assertTrue(((CheckBox) launch().findViewById(R.id.use_fingerprint)).isChecked());
    }
}
