/*
 * Robolectric tests of the lock screen as MainActivity's lock button starts it. They cover its
 * windows and images, unlocking by holding a finger on the image, the keypad when a passcode is
 * set, and how it reacts to missing permissions, destruction and an incoming call. lockNow builds
 * the screen, and idle advances the main looper's clock in 10 ms steps so chained delays run in
 * order. Views are found through the static UnlockScreenActivity.rootView, so they belong to
 * whichever lock screen set it last. grantPermissions stores a 60000 ms screen timeout so each
 * test can see it changed while locked and restored afterwards.
 */
package com.tortetor.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortetor.main.main.MainActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class UnlockScreenActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grantPermissions() {
        // frames follow the clock, so that the endless ring animations don't run it ahead
        ShadowChoreographer.setPostFrameCallbackDelay(16);
        // The lock screen needs both the overlay permission and READ_PHONE_STATE; without them it
        // sends the user to MainActivity.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
    }

    // the lock screen as MainActivity's lock button starts it
    static ActivityController<UnlockScreenActivity> lockNow() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops anything MainActivity started on creation, so the next started activity is the one
        // from the lock button.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.lock_now).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<UnlockScreenActivity> controller = Robolectric.buildActivity(UnlockScreenActivity.class, intent);
        controller.setup();
        idle(100); // a first frame attaches the lock screen
        return controller;
    }

    // lets the clock run in small steps, as the delays chained on it need
    static void idle(int millis) {
        // idle(650) runs 65 steps; a count not divisible by 10 rounds up, so idle(5) runs one 10
        // ms step.
        for (int i = 0; i < millis; i += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    static View view(int id) {
        // rootView is static, so this reads the views of the lock screen created last.
        return UnlockScreenActivity.rootView.findViewById(id);
    }

    private static void touch(int action, float x) {
        long now = SystemClock.uptimeMillis();
        // A single pointer at (x, 10), with the down time and the event time both now; only x
        // varies between calls.
        view(R.id.finger_img).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
    }

    private String tip() {
        return ((TextView) view(R.id.tv_tip)).getText().toString();
    }

    private int screenOffTimeout() {
        // -1 when no timeout is stored.
        return Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
    }

    private static Bitmap wallpaper() {
        return ((BitmapDrawable) ((ImageView) view(R.id.img_unlock)).getDrawable()).getBitmap();
    }

    private static int keyImage(int key) {
        // -1 when the background was not inflated from a resource, for example a custom key image.
        return shadowOf(view(key).getBackground()).getCreatedFromResId();
    }

    @Test
    public void comesUpOverTheWallpaperWithDateAndClock() throws Exception {
        UnlockScreenActivity lock = lockNow().get();
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // the lock screen and the strip over the status bar, as overlays
        int overlays = 0;
        for (View window : windows.getViews()) {
            overlays += ((WindowManager.LayoutParams) window.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY ? 1 : 0;
        }
        assertEquals(2, overlays);
        // With nothing configured: the 480-pixel-wide default wallpaper, key 1's default
        // background and the long-press tip, with the keypad hidden.
        assertEquals(480, wallpaper().getWidth());
        assertFalse(((TextView) view(R.id.datetime)).getText().toString().isEmpty());
        assertEquals(R.drawable.btn1_bg, keyImage(R.id.one_btn));
        // While locked, the system timeout holds the lock screen's own value.
        assertEquals(UnlockScreenActivity.screenOffTimeoutValue, screenOffTimeout());
        assertEquals(lock.getString(R.string.long_press), tip());
        assertEquals(View.GONE, view(R.id.downView).getVisibility());

        // a picture of the device's own, decoded no larger than the screen needs; the first key's own image
        File picture = folder.newFile("picture.jpg");
        // 1280x1920 pixels, so decoding it for the screen subsamples.
        ImageIO.write(new BufferedImage(1280, 1920, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("deviceimagebackground", picture.getPath()).commit();
        app.getSharedPreferences("MY_PREFS", Context.MODE_PRIVATE).edit()
                .putString("list_image_btns", picture.getPath() + ":None".repeat(9)).commit();
        lockNow();
        // 320 is 1280 sampled down by 4.
        assertEquals(320, wallpaper().getWidth());
        assertEquals(-1, keyImage(R.id.one_btn));
        assertEquals(R.drawable.btn2_bg, keyImage(R.id.two_btn));
        // one that can't be read: the default wallpaper
        assertTrue(picture.delete());
        lockNow();
        assertEquals(480, wallpaper().getWidth());
    }

    @Test
    public void aHeldFingerUnlocksAndPutsTheTimeoutBack() {
        UnlockScreenActivity lock = lockNow().get();
        // A finger down on the image starts the scan at once.
        touch(MotionEvent.ACTION_DOWN, 10);
        assertEquals(lock.getString(R.string.scanning), tip());
        // 650 ms of holding is enough for the scan to complete and unlock.
        idle(650);
        assertTrue(lock.isFinishing());
        assertEquals("unlock", app.getSharedPreferences(UnlockScreenActivity.PREFS_NAME, Context.MODE_PRIVATE).getString("current_state", ""));
        assertEquals(60000, screenOffTimeout());
    }

    @Test
    public void liftingEarlyOrMovingFailsTheScan() {
        UnlockScreenActivity lock = lockNow().get();
        touch(MotionEvent.ACTION_DOWN, 10);
        idle(300);
        // Lifting at 300 ms fails the scan; about 500 ms later the tip is back to long-press.
        touch(MotionEvent.ACTION_UP, 10);
        assertEquals(lock.getString(R.string.fail), tip());
        idle(500);
        assertEquals(lock.getString(R.string.long_press), tip());

        touch(MotionEvent.ACTION_DOWN, 10);
        // A 60-pixel move while held fails the scan at once, and the screen stays locked
        // afterwards.
        touch(MotionEvent.ACTION_MOVE, 70);
        assertEquals(lock.getString(R.string.fail), tip());
        idle(1000);
        assertFalse(lock.isFinishing());
    }

    @Test
    public void withAPasscodeTheKeypadFollowsTheScanAndTheSavedPasscodeUnlocks() {
        // With a stored passcode, a completed scan leads to the keypad instead of unlocking.
        app.getSharedPreferences("MY_PREFS", Context.MODE_PRIVATE).edit().putString("password", "1234").commit();
        UnlockScreenActivity lock = lockNow().get();
        View keypad = view(R.id.downView);
        touch(MotionEvent.ACTION_DOWN, 10);
        idle(650);
        touch(MotionEvent.ACTION_UP, 10);
        assertFalse(lock.isFinishing());
        assertEquals(View.VISIBLE, keypad.getVisibility());
        assertEquals(View.GONE, view(R.id.img_layout).getVisibility());
        // Cancel hides the keypad and shows the image again.
        view(R.id.cancel_btn).performClick();
        assertEquals(View.GONE, keypad.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.img_layout).getVisibility());

        // A wrong passcode vibrates for 200 ms; shortly after, the dots clear and the screen stays
        // locked.
        PasscodeTest.type(keypad, "1235");
        assertEquals(200, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        idle(220);
        assertEquals(0, PasscodeTest.filledDots(keypad));
        assertFalse(lock.isFinishing());

        // The saved passcode unlocks and records recent_unlock.
        PasscodeTest.type(keypad, "1234");
        assertTrue(lock.isFinishing());
        assertTrue(app.getSharedPreferences(UnlockScreenActivity.PREFS_NAME, Context.MODE_PRIVATE).contains("recent_unlock"));
    }

    @Test
    public void sendsTheUserToMainActivityWhenAPermissionIsMissing() {
        // Only create() runs, since the check in onCreate is enough to redirect; first the overlay
        // permission is missing, then READ_PHONE_STATE, each on its own.
        ShadowSettings.setCanDrawOverlays(false);
        assertSentToMain(Robolectric.buildActivity(UnlockScreenActivity.class).create().get());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        assertSentToMain(Robolectric.buildActivity(UnlockScreenActivity.class).create().get());
    }

    private static void assertSentToMain(UnlockScreenActivity lock) {
        Intent next = shadowOf(lock).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // CLEAR_TOP must be among the flags; other flags are allowed.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(lock.isFinishing());
    }

    @Test
    public void comesBackWhenDestroyedWithoutAnUnlock() {
        ActivityController<UnlockScreenActivity> controller = lockNow();
        // Destroyed while still locked, it starts itself again from the application context after
        // a delay.
        controller.pause().stop().destroy();
        idle(500);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(UnlockScreenActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aRingingCallMakesItGetOutOfTheWay() {
        ActivityController<UnlockScreenActivity> controller = lockNow();
        UnlockScreenActivity lock = controller.get();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // stopped, it no longer listens for calls; started again, it does
        controller.pause().stop();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(lock.isFinishing());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        controller.restart().resume();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // While started, a ringing call finishes it, and unlike a plain destroy it is not started
        // again.
        assertTrue(lock.isFinishing());
        idle(500);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
