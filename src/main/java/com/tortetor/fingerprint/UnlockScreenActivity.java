/*
 * Shows a full-screen lock overlay that is added to the window manager. It can be dismissed three
 * ways: a long press on a finger image, the system fingerprint sensor, or a four-digit keypad
 * whose entry is compared with a stored passcode. onCreate sets up the overlay, the wallpaper and
 * the screen timeout, then setupKeypad and setupViews wire the keypad, the touch listener and
 * fingerprint authentication. Every unlock path ends with the same steps: write "unlock" state,
 * restore the saved screen timeout, set unlockFinished and finish. onDestroy removes the overlay
 * and, unless unlockFinished was set, starts the same intent again half a second later, while
 * onPause pulls the task back to the front. A call that rings or goes off hook dismisses the
 * screen the same way, and shared preferences carry the passcode, button images, saved timeout and
 * unlock times.
 */
package com.tortetor.fingerprint;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.DigitalClock;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rate.lib.RateManager;
import com.tortetor.fingerprint.auth.FingerprintAuthCallback;
import com.tortetor.fingerprint.auth.FingerprintChecker;
import com.tortetor.fingerprint.auth.FingerprintListener;
import com.tortetor.main.main.BitmapLoader;
import com.tortetor.main.main.MainActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Activity that also hosts the overlay view and receives sensor results through
 * FingerprintListener; onAuthFailed, onLockout and onAuthSucceeded are those callbacks and share
 * the same unlock and keypad state as the touch and keypad paths.
 */
public class UnlockScreenActivity extends Activity implements
        FingerprintListener {
    /**
     * Preferences file holding the passcode under "password", the saved screen timeout, the
     * wallpaper name and the colon-separated button image list.
     */
    public static String appPrefsName = "MY_PREFS";
    /**
     * Preferences file that records "current_state", "recent_unlock", "recent_resume" and the
     * "use_fingerprint" switch; passcodePrefs and settingsPrefs are both opened on it.
     */
    public static String PREFS_NAME = "passcode.photokeypad.preferences";
    private WindowManager windowManager;
    private SharedPreferences passcodePrefs;
    private SharedPreferences prefs;
    private SharedPreferences settingsPrefs;
    /**
     * Digits typed so far, kept in step with inputCount; it never grows past maxPasscodeLength
     * because appendDigit refuses any further digit.
     */
    private StringBuilder inputBuffer;
    /**
     * Number of digits entered, the value updateDots draws; BackClickListener,
     * BackLongClickListener and resetInputRunnable change it together with inputBuffer so the two
     * never disagree.
     */
    private int inputCount;
    int prefMode = MODE_PRIVATE;
    public ImageView fingerImage;
    private ImageView bgVarietyView;
    private TextView tipText;
    private ImageView scanImage;
    private ImageView oneButton;
    private ImageView twoButton;
    private ImageView threeButton;
    private ImageView fourButton;
    private ImageView fiveButton;
    private ImageView sixButton;
    private ImageView sevenButton;
    private ImageView eightButton;
    private ImageView nineButton;
    private ImageView zeroButton;
    private TextView backButton;
    private TextView cancelButton;
    LinearLayout downView;
    Animation fadeInAnimation;

    /**
     * Failed sensor reads since the last lockout timer ended; at three or more onAuthFailed
     * switches to the keypad, and the timer in onLockout sets it back to zero.
     */
    private int failedScanCount;
    /**
     * Raw screen coordinates of the ACTION_DOWN, used as the origin of the 50 pixel movement limit
     * in FingerTouchListener.
     */
    private float touchStartX;
    private float touchStartY;
    /**
     * Set when the finger drifts past the limit during a long press, so ScanCompleteRunnable does
     * not report success if it still runs; cleared on ACTION_UP for the next press.
     */
    private boolean touchMoved;
    /**
     * Set only by ScanCompleteRunnable and cleared on each ACTION_DOWN; ACTION_UP reads it to
     * decide whether to show the failure colours.
     */
    private boolean scanSucceeded = false;

    /**
     * Tells the delayed relaunch in onDestroy that the screen was closed on purpose; every unlock
     * and call path sets it before that 500 ms check runs.
     */
    private boolean unlockFinished;

    RelativeLayout passcodeBackground;
    RelativeLayout imgLayout;

    /**
     * Runs 600 ms after the finger touches down, the same length as the two 300 ms passes of
     * startScanAnimation; if the finger has not moved it shows success, which in turn unlocks.
     */
    class ScanCompleteRunnable implements Runnable {
        @Override
        public void run() {
            if (!touchMoved) {
                showSuccess();
                scanSucceeded = true;
            }
        }
    }

    /**
     * Puts the prompt back to the long-press hint on the blue background and clears the red or
     * green tint, 500 ms after the finger lifts.
     */
    class ResetHintRunnable implements Runnable {
        @Override
        public void run() {
            tipText.setText(R.string.long_press);
            tipText.setBackgroundResource(R.drawable.blue);
            bgVarietyView.setBackgroundColor(bgVarietyView.getContext().getResources().getColor(android.R.color.transparent));
        }
    }

    class ShowSuccessRunnable implements Runnable {
        @Override
        public void run() {
            tipText.setText(R.string.success);
            tipText.setBackgroundResource(R.drawable.green);
            bgVarietyView.setBackgroundResource(R.drawable.access);
        }
    }

    /**
     * Runs 50 ms after showSuccess; it vibrates, then either switches to the keypad when a
     * passcode exists or performs the full unlock itself.
     */
    class UnlockSuccessRunnable implements Runnable {
        @Override
        public void run() {
            fingerImage.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            prefs = getSharedPreferences(appPrefsName, prefMode);
            String strPasscode = prefs.getString("password", "");
            // A passcode is set: ask for it instead of unlocking directly
            if (strPasscode.length() > 1) {
                showDownView();
                return;
            }
            prefs = getSharedPreferences(appPrefsName, prefMode);
            passcodePrefs = getSharedPreferences(PREFS_NAME, prefMode);
            Editor passcodeEditor = passcodePrefs.edit();
            passcodeEditor.putString("current_state", "unlock");
            passcodeEditor.commit();
            // The fallback equals the activity's own timeout, so when nothing was saved the
            // comparison below is false and the system setting is left alone.
            int offTimeout = prefs.getInt("system_turn_off_time", screenOffTimeoutValue);
            if (offTimeout != screenOffTimeoutValue) {
                try {
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, offTimeout);
                } catch (Exception e) {
                }
            }
            // Set before finish and onDestroy so the relaunch posted by onDestroy sees it and does
            // nothing.
            unlockFinished = true;
            finish();
            onDestroy();
            // randomIndex is drawn from 0 to 19 in onCreate, so the rating dialog comes up on
            // about one unlock in twenty.
            if (randomIndex == 5) {
                try {
                    RateManager.showRateDialog(context);
                } catch (Exception e2) {
                }
            }
            // Stops the scan bar and clears the green tint so nothing stays drawn while the view
            // is still on screen.
            scanImage.clearAnimation();
            scanImage.setVisibility(View.INVISIBLE);
            bgVarietyView.setBackgroundColor(bgVarietyView.getContext().getResources().getColor(android.R.color.transparent));
        }
    }

    OverlayManager overlayManager;

    /**
     * Drives the long-press unlock on the finger image: touch down starts the scan and a 600 ms
     * timer, and moving away or lifting early cancels it. The ring passed in spins only while the
     * finger is down.
     */
    class FingerTouchListener implements OnTouchListener {
        private final ImageView rotationImage;


        FingerTouchListener(ImageView imageView) {
            this.rotationImage = imageView;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchStartX = event.getRawX();
                    touchStartY = event.getRawY();
                    scanImage.setVisibility(View.VISIBLE);
                    startRotation(rotationImage, 1);
                    startScanAnimation();
                    // The pulse set by startPulseAnimation is stopped while scanning and restarted
                    // on ACTION_UP.
                    fingerImage.clearAnimation();
                    scanSucceeded = false;
                    tipText.setText(R.string.scanning);
                    // Example: a finger held still for 600 ms lets scanCompleteRunnable call
                    // showSuccess; lifting at 400 ms removes the runnable first, and the ACTION_UP
                    // branch shows the failure.
                    fingerImage.postDelayed(scanCompleteRunnable, 600);
                    break;
                case MotionEvent.ACTION_UP:
                    startPulseAnimation();
                    // Both runnables are removed so a scan cut short by lifting cannot report
                    // success afterwards.
                    fingerImage.removeCallbacks(showSuccessRunnable);
                    fingerImage.removeCallbacks(scanCompleteRunnable);
                    rotationImage.clearAnimation();
                    touchMoved = false;
                    // scanSucceeded is still false when the finger lifts before the 600 ms timer
                    // fired or after a move cancelled it.
                    if (!scanSucceeded) {
                        tipText.setText(R.string.fail);
                        tipText.setBackgroundResource(R.drawable.red);
                        bgVarietyView.setBackgroundResource(R.drawable.denied);
                    }
                    // Posted on the shared handler, not on the finger view, so the removeCallbacks
                    // calls on fingerImage do not cancel it.
                    handler.postDelayed(new ResetHintRunnable(), 500);
                    scanImage.clearAnimation();
                    scanImage.setVisibility(View.INVISIBLE);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Finger moved too far: the scan fails
                    if (!(Math.abs(touchStartX - event.getRawX()) > 50.0f)) {
                        if (!(Math.abs(touchStartY - event.getRawY()) > 50.0f)) {
                            break;
                        }
                    }

                    // Further moves keep re-entering this branch, which only repeats the same
                    // failure display until the finger lifts.
                    touchMoved = true;
                    rotationImage.clearAnimation();
                    fingerImage.removeCallbacks(showSuccessRunnable);
                    fingerImage.removeCallbacks(scanCompleteRunnable);
                    tipText.setText(R.string.fail);
                    tipText.setBackgroundResource(R.drawable.red);
                    bgVarietyView.setBackgroundResource(R.drawable.denied);
                    scanImage.clearAnimation();
                    scanImage.setVisibility(View.INVISIBLE);
                    break;
            }
            // Returning true claims the gesture, so the finger image keeps receiving the MOVE and
            // UP events after the DOWN.
            return true;
        }
    }

    /**
     * Created on the thread running field initialisers, the main thread for an activity; the hint
     * reset and the passcode check run on it.
     */
    private Handler handler = new Handler();
    /**
     * Registered for call state in setupKeypad, setupViews and onResume, and unregistered in
     * onStop.
     */
    private PhoneCallListener phoneStateListener = new PhoneCallListener();
    private TelephonyManager telephonyManager;
    /**
     * Cleared in onCreate when the overlay or permission checks fail, which skips building the
     * overlay entirely.
     */
    public boolean shouldShow = true;
    Context context;
    /**
     * A value from 0 to 19 fixed for each creation; only the value 5 shows the rating dialog after
     * an unlock.
     */
    int randomIndex;
    /**
     * Both rotations turn about the view's centre; startRotation configures and reuses these
     * shared instances rather than making new ones.
     */
    RotateAnimation rotateClockwise = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    RotateAnimation rotateCounterClockwise = new RotateAnimation(360f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    ImageView dot1;
    ImageView dot2;
    ImageView dot3;
    ImageView dot4;
    /**
     * Same view as backButton (both R.id.back_btn); updateDots hides it while no digit is entered
     * and shows cancelButton in its place.
     */
    TextView dotBackText;
    private KeyStore keyStore;
    private Cipher cipher;
    /**
     * Wraps the cipher prepared by initCipher and is handed with the fingerprint manager to
     * FingerprintAuthCallback.
     */
    private FingerprintManager.CryptoObject cryptoObject;
    private FingerprintManager fingerprintManager;

    private Runnable showSuccessRunnable = new ShowSuccessRunnable();
    private Runnable scanCompleteRunnable = new ScanCompleteRunnable();
    /**
     * Posted by verifyPasscode after an unlock when the heap is near its limit; it ends the whole
     * process.
     */
    private Runnable exitRunnable = new Runnable() {
        @Override
        public void run() {
            System.exit(0);
        }
    };

    /**
     * Clears a wrong four-digit entry 220 ms after the shake starts, so the filled dots stay
     * visible while the row shakes.
     */
    private Runnable resetInputRunnable = new Runnable() {
        @Override
        public void run() {
            inputBuffer.setLength(0);
            updateDots(0);
            inputCount = 0;
        }
    };

    /**
     * Static, so the overlay view is held on the class; onDestroy removes it from the window
     * manager.
     */
    public static ViewGroup rootView;
    /**
     * Debounced through scheduleVerify so only the last of several quick key presses triggers a
     * check.
     */
    private Runnable verifyRunnable = new Runnable() {
        @Override
        public void run() {
            verifyPasscode();
        }
    };
    /**
     * 1000 * 15 + 2 gives 15002 ms, the timeout written while this screen is up. Because the
     * activity writes exactly this value, reading it back means it was set here, so it is never
     * saved as the user's own timeout and never restored.
     */
    public static int screenOffTimeoutValue = 1000 * 15 + 2;
    /**
     * Matches the four dot views; appendDigit caps the entry at it and verifyPasscode shakes only
     * once it is reached.
     */
    private int maxPasscodeLength = 4;
    /**
     * Raw colon-separated list read from "list_image_btns"; the ten path fields below take its
     * parts in keypad order 1 to 9, then 0.
     */
    String buttonImageList;
    /**
     * "None" means no custom image, so the button keeps its built-in background.
     */
    String buttonImagePath1 = "None";
    String buttonImagePath2 = "None";
    String buttonImagePath3 = "None";
    String buttonImagePath4 = "None";
    String buttonImagePath5 = "None";
    String buttonImagePath6 = "None";
    String buttonImagePath7 = "None";
    String buttonImagePath8 = "None";
    String buttonImagePath9 = "None";
    String buttonImagePath0 = "None";

    /**
     * Builds the lock overlay: it checks overlay and permission access, saves and replaces the
     * screen timeout, loads the wallpaper, adds rootView as an overlay window, then wires the
     * keypad and fingerprint views. When a check fails it opens MainActivity instead and marks the
     * screen closed so onDestroy does not relaunch it.
     */
    @Override
    @SuppressLint("ResourceAsColor")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        // From VERSION_CODES.M the overlay needs the draw-over-apps grant; without it the activity
        // hands over to MainActivity, finishes, and sets unlockFinished so it is not restarted.
        if (VERSION.SDK_INT >= VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            Log.d("unlocktag01", "!canDrawOverlays");
            Intent in = new Intent(this,
                    MainActivity.class);
            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(in);
            finish();
            this.unlockFinished = true;
            this.shouldShow = false;
        }
        if (VERSION.SDK_INT >= VERSION_CODES.M) {
            // Missing either phone-state or storage access sends the user to MainActivity the same
            // way and skips building the screen.
            if (!(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                Intent in = new Intent(this,
                        MainActivity.class);
                in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(in);
                finish();
                this.unlockFinished = true;
                this.shouldShow = false;
            }
        }
        if (this.shouldShow) {
            this.passcodePrefs = getSharedPreferences(PREFS_NAME, this.prefMode);
            this.prefs = getSharedPreferences(appPrefsName, this.prefMode);
            // Same file as passcodePrefs; this handle is the one read for "use_fingerprint" in
            // setupViews and onResume.
            this.settingsPrefs = getSharedPreferences(PREFS_NAME, this.prefMode);
            // -1 is the fallback when the setting cannot be read, and it blocks both the save and
            // the overwrite below.
            int originalScreenOffTimeoutValue = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
            Editor editor = this.prefs.edit();
            // Remember the user's own screen timeout so it can be restored after unlock
            if (!(originalScreenOffTimeoutValue == -1 || originalScreenOffTimeoutValue == screenOffTimeoutValue)) {
                editor.putInt("system_turn_off_time", originalScreenOffTimeoutValue);
                editor.commit();
            }
            if (originalScreenOffTimeoutValue != -1) {
                try {
                    // The write can throw when the app may not modify system settings; the
                    // exception is swallowed and the lock screen still opens.
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, screenOffTimeoutValue);
                } catch (Exception e) {
                }
            }
            this.windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            this.rootView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.activity_screen_passcode, null);
            // nextInt(20) returns 0 to 19 inclusive.
            this.randomIndex = new Random().nextInt(20);
            String imgpath = this.prefs.getString("imagebackground", "");
            SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            this.settingsPrefs = getSharedPreferences(PREFS_NAME, this.prefMode);
            String deviceImagePath = defaultPrefs.getString("deviceimagebackground", "");
            try {
                Bitmap bitmap;
                Display display;
                int screenWidth;
                int screenHeight;
                // Picks the wallpaper. A bundled name alone loads "wallpaper/" plus that name from
                // the assets, and a device path alone loads that file. Both empty or both set fall
                // back to wall3.jpg.
                if (!imgpath.equals("") && deviceImagePath.equalsIgnoreCase("")) {
                    display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    screenWidth = display.getWidth();
                    screenHeight = display.getHeight();
                    bitmap = BitmapLoader.decodeAssetBitmap(this, "wallpaper/" + imgpath, screenWidth, screenHeight);
                } else if (deviceImagePath.equalsIgnoreCase("") || !imgpath.equals("")) {
                    display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    screenWidth = display.getWidth();
                    screenHeight = display.getHeight();
                    bitmap = BitmapLoader.decodeAssetBitmap(this, "wallpaper/wall3.jpg", screenWidth, screenHeight);
                } else {
                    display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    screenWidth = display.getWidth();
                    screenHeight = display.getHeight();
                    // A device file that can no longer be decoded falls back to the bundled
                    // wall3.jpg.
                    try {
                        bitmap = BitmapLoader.decodeUriBitmap(
                                this, Uri.fromFile(new File(deviceImagePath)), screenWidth, screenHeight);
                    } catch (Exception e) {
                        bitmap = BitmapLoader.decodeAssetBitmap(this, "wallpaper/wall3.jpg", screenWidth, screenHeight);
                    }
                }
                // The same bitmap goes into both background views.
                ImageView bg = this.rootView.findViewById(R.id.img_unlock);
                ImageView bg2 = this.rootView.findViewById(R.id.img_unlock2);
                // A null bitmap leaves the layout's own backgrounds; decode errors, including
                // running out of memory, are caught below and skipped the same way.
                if (bitmap != null) {
                    bg.setImageBitmap(bitmap);
                    bg2.setImageBitmap(bitmap);
                }
            } catch (Exception | OutOfMemoryError e) {
            }
            // These attributes apply to the activity's own window, separate from the overlay view
            // added to the window manager below.
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, LayoutParams.TYPE_SYSTEM_ALERT,
                    LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
            this.windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            getWindow().setAttributes(params);
            LayoutParams wmParams = new LayoutParams();
            wmParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
            wmParams.width = LayoutParams.MATCH_PARENT;
            wmParams.height = LayoutParams.MATCH_PARENT;
            // FLAG_LAYOUT_IN_SCREEN lets the overlay be laid out over the whole screen, status bar
            // area included.
            wmParams.flags = LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            // Overlay window type depends on the platform version
            if (VERSION.SDK_INT < VERSION_CODES.LOLLIPOP) {
                wmParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
            } else if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP && VERSION.SDK_INT < VERSION_CODES.O) {
                wmParams.type = LayoutParams.TYPE_PHONE;
            } else {
                wmParams.type = LayoutParams.TYPE_APPLICATION_OVERLAY;
            }
            wmParams.format = PixelFormat.TRANSLUCENT;
            // rootView is now shown above other apps; setupKeypad and setupViews look up their
            // views inside it, so they must run after this inflation.
            this.windowManager.addView(this.rootView, wmParams);
            invalidateOptionsMenu();
            setupKeypad();
            setupViews();
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Failures while showing this extra overlay are ignored so the lock screen still works
            // without it.
            this.overlayManager = new OverlayManager();
            try {
                this.overlayManager.showOverlay(this);
            } catch (Exception e) {
            }
            this.fadeInAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.icon_fade_in);
            // These are looked up last, so showDownView and the cancel button rely on onCreate
            // having run to the end.
            this.downView = this.rootView.findViewById(R.id.downView);
            this.imgLayout = this.rootView.findViewById(R.id.img_layout);
            this.passcodeBackground = this.rootView.findViewById(R.id.backgroundpasscode);
        }
    }

    /**
     * Stops call-state callbacks while the activity is not visible; onResume registers them again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Deletes the last digit; with an empty buffer it does nothing, so inputCount never goes below
     * zero.
     */
    class BackClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (inputBuffer.length() > 0) {
                inputCount--;
                inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                updateDots(inputCount);
            }
        }
    }

    /**
     * Sets the date line and clock fonts, starts the call listener and the idle ring rotation, and
     * attaches the long-press listener to the finger image. It also starts the sensor when one is
     * present and "use_fingerprint" is on.
     */
    public void setupViews() {

        TextView tv = this.rootView.findViewById(R.id.datetime);
        tv.setTypeface(DeviceUtils.loadTypeface(this.context, "EurostileLTStd-Cn.otf"));

        Calendar c = Calendar.getInstance();
        // The date is formatted once when the screen is built and is not refreshed while the
        // screen stays up.
        SimpleDateFormat df = new SimpleDateFormat("EEE, yyyy MMM dd");
        String formattedDate = df.format(c.getTime());
        tv.setText(formattedDate);

        DigitalClock ds = this.rootView.findViewById(R.id.digitalClock);


        ds.setTypeface(DeviceUtils.loadTypeface(context, "DS-DIGIB.TTF"));
        this.telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        ImageView rotationImage1 = this.rootView.findViewById(R.id.rotation1);
        bgVarietyView = this.rootView.findViewById(R.id.bg_variety);
        fingerImage = this.rootView.findViewById(R.id.finger_img);
        tipText = this.rootView.findViewById(R.id.tv_tip);
        tipText.setText(R.string.long_press);
        scanImage = this.rootView.findViewById(R.id.img_scan);
        // The outer ring turns clockwise from the start; the inner ring given to the touch
        // listener turns the other way only while pressed.
        startRotation((ImageView) this.rootView.findViewById(R.id.rotation2), 0);
        if (FingerprintChecker.isHardwareDetected(this) && settingsPrefs.getBoolean("use_fingerprint", false)) {
            startFingerprintAuth();
        }
        this.fingerImage.setOnTouchListener(new FingerTouchListener(rotationImage1));
    }

    /**
     * Moves the scan bar from half the finger image's height above its place to half below and
     * back, 300 ms each way and 600 ms in all; fillAfter holds it at the end point.
     */
    private void startScanAnimation() {
        TranslateAnimation tAnimation = new TranslateAnimation(0.0f, 0.0f, this.fingerImage.getHeight() * -0.5f, this.fingerImage.getHeight() * 0.5f);
        tAnimation.setDuration(300);
        tAnimation.setRepeatCount(1);
        tAnimation.setRepeatMode(Animation.REVERSE);
        tAnimation.setFillAfter(true);
        this.scanImage.startAnimation(tAnimation);
    }

    /**
     * val 0 picks the clockwise instance and anything else the counter-clockwise one; each turn
     * takes 8000 ms, repeated forever at even speed.
     */
    private void startRotation(View view, int val) {
        RotateAnimation rotateAnimation = val == 0 ? this.rotateClockwise : this.rotateCounterClockwise;
        rotateAnimation.setDuration(8000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        view.startAnimation(rotateAnimation);
    }

    class ZeroClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {

            appendDigit("0");
            scheduleVerify();
        }
    }

    /**
     * Clears the whole entry; returning false leaves the long press unconsumed, so the click
     * listener may still run afterwards and finds the buffer empty.
     */
    class BackLongClickListener implements OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            inputCount = 0;
            inputBuffer = new StringBuilder();
            updateDots(inputCount);
            return false;
        }
    }

    /**
     * Wires the ten digit buttons plus back and cancel, applies custom images from
     * "list_image_btns", finds the four dots and starts the call listener; it must run after
     * rootView is inflated.
     */
    @SuppressLint("ResourceAsColor")
    public void setupKeypad() {
        Calendar c = Calendar.getInstance();
        new SimpleDateFormat("EEE, yyyy MMM dd").format(c.getTime());
        this.inputBuffer = new StringBuilder();
        this.oneButton = this.rootView.findViewById(R.id.one_btn);
        this.oneButton.setOnClickListener(new OneClickListener());
        this.twoButton = this.rootView.findViewById(R.id.two_btn);
        this.twoButton.setOnClickListener(new TwoClickListener());
        this.threeButton = this.rootView.findViewById(R.id.three_btn);
        this.threeButton.setOnClickListener(new ThreeClickListener());
        this.fourButton = this.rootView.findViewById(R.id.four_btn);
        this.fourButton.setOnClickListener(new FourClickListener());
        this.fiveButton = this.rootView.findViewById(R.id.five_btn);
        this.fiveButton.setOnClickListener(new FiveClickListener());
        this.sixButton = this.rootView.findViewById(R.id.six_btn);
        this.sixButton.setOnClickListener(new SixClickListener());
        this.sevenButton = this.rootView.findViewById(R.id.seven_btn);
        this.sevenButton.setOnClickListener(new SevenClickListener());
        this.eightButton = this.rootView.findViewById(R.id.eight_btn);
        this.eightButton.setOnClickListener(new EightClickListener());
        this.nineButton = this.rootView.findViewById(R.id.nine_btn);
        this.nineButton.setOnClickListener(new NineClickListener());
        this.zeroButton = this.rootView.findViewById(R.id.zero_btn);
        this.zeroButton.setOnClickListener(new ZeroClickListener());
        this.backButton = this.rootView.findViewById(R.id.back_btn);
        this.backButton.setOnClickListener(new BackClickListener());
        this.cancelButton = this.rootView.findViewById(R.id.cancel_btn);
        this.cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel leaves the keypad and returns to the finger image view, the reverse of
                // showDownView.
                downView.setVisibility(View.GONE);
                imgLayout.setVisibility(View.VISIBLE);
                passcodeBackground.setVisibility(View.VISIBLE);
            }
        });
        this.backButton.setOnLongClickListener(new BackLongClickListener());
        this.prefs = getSharedPreferences(appPrefsName, this.prefMode);
        this.buttonImageList = this.prefs.getString("list_image_btns", "");
        // Example: "a:b:c:d:e:f:g:h:i:j" splits into ten parts and fills all ten paths; nine or
        // fewer parts leave every button on "None".
        String buttonPaths[] = this.buttonImageList.split(":");
        if (buttonPaths.length > 9) {
            this.buttonImagePath1 = buttonPaths[0];
            this.buttonImagePath2 = buttonPaths[1];
            this.buttonImagePath3 = buttonPaths[2];
            this.buttonImagePath4 = buttonPaths[3];
            this.buttonImagePath5 = buttonPaths[4];
            this.buttonImagePath6 = buttonPaths[5];
            this.buttonImagePath7 = buttonPaths[6];
            this.buttonImagePath8 = buttonPaths[7];
            this.buttonImagePath9 = buttonPaths[8];
            this.buttonImagePath0 = buttonPaths[9];
        }
        // A "None" path or a file that no longer exists keeps the built-in background; only an
        // existing file is loaded as the button's drawable.
        if (this.buttonImagePath1.equals("None") || this.buttonImagePath1 == null) {
            this.oneButton.setBackgroundResource(R.drawable.btn1_bg);
        } else if (new File(this.buttonImagePath1).exists()) {
            Drawable d = Drawable.createFromPath(this.buttonImagePath1);
            this.oneButton.setBackgroundDrawable(d);
        } else {
            this.oneButton.setBackgroundResource(R.drawable.btn1_bg);
        }
        if (this.buttonImagePath2.equals("None") || this.buttonImagePath2 == null) {
            this.twoButton.setBackgroundResource(R.drawable.btn2_bg);
        } else if (new File(this.buttonImagePath2).exists()) {
            Drawable d1 = Drawable.createFromPath(this.buttonImagePath2);
            this.twoButton.setBackgroundDrawable(d1);
        } else {
            this.twoButton.setBackgroundResource(R.drawable.btn2_bg);
        }
        if (this.buttonImagePath3.equals("None") || this.buttonImagePath3 == null) {
            this.threeButton.setBackgroundResource(R.drawable.btn3_bg);
        } else if (new File(this.buttonImagePath3).exists()) {
            Drawable d3 = Drawable.createFromPath(this.buttonImagePath3);
            this.threeButton.setBackgroundDrawable(d3);
        } else {
            this.threeButton.setBackgroundResource(R.drawable.btn3_bg);
        }
        if (this.buttonImagePath4.equals("None") || this.buttonImagePath4 == null) {
            this.fourButton.setBackgroundResource(R.drawable.btn4_bg);
        } else if (new File(this.buttonImagePath4).exists()) {
            Drawable d4 = Drawable.createFromPath(this.buttonImagePath4);
            this.fourButton.setBackgroundDrawable(d4);
        } else {
            this.fourButton.setBackgroundResource(R.drawable.btn4_bg);
        }
        if (this.buttonImagePath5.equals("None") || this.buttonImagePath5 == null) {
            this.fiveButton.setBackgroundResource(R.drawable.btn5_bg);
        } else if (new File(this.buttonImagePath5).exists()) {
            Drawable d5 = Drawable.createFromPath(this.buttonImagePath5);
            this.fiveButton.setBackgroundDrawable(d5);
        } else {
            this.fiveButton.setBackgroundResource(R.drawable.btn5_bg);
        }
        if (this.buttonImagePath6.equals("None") || this.buttonImagePath6 == null) {
            this.sixButton.setBackgroundResource(R.drawable.btn6_bg);
        } else if (new File(this.buttonImagePath6).exists()) {
            Drawable d6 = Drawable.createFromPath(this.buttonImagePath6);
            this.sixButton.setBackgroundDrawable(d6);
        } else {
            this.sixButton.setBackgroundResource(R.drawable.btn6_bg);
        }
        if (this.buttonImagePath7.equals("None") || this.buttonImagePath7 == null) {
            this.sevenButton.setBackgroundResource(R.drawable.btn7_bg);
        } else if (new File(this.buttonImagePath7).exists()) {
            Drawable d7 = Drawable.createFromPath(this.buttonImagePath7);
            this.sevenButton.setBackgroundDrawable(d7);
        } else {
            this.sevenButton.setBackgroundResource(R.drawable.btn7_bg);
        }
        if (this.buttonImagePath8.equals("None") || this.buttonImagePath8 == null) {
            this.eightButton.setBackgroundResource(R.drawable.btn8_bg);
        } else if (new File(this.buttonImagePath8).exists()) {
            Drawable d8 = Drawable.createFromPath(this.buttonImagePath8);
            this.eightButton.setBackgroundDrawable(d8);
        } else {
            this.eightButton.setBackgroundResource(R.drawable.btn8_bg);
        }
        if (this.buttonImagePath9.equals("None") || this.buttonImagePath9 == null) {
            this.nineButton.setBackgroundResource(R.drawable.btn9_bg);
        } else if (new File(this.buttonImagePath9).exists()) {
            Drawable d9 = Drawable.createFromPath(this.buttonImagePath9);
            this.nineButton.setBackgroundDrawable(d9);
        } else {
            this.nineButton.setBackgroundResource(R.drawable.btn9_bg);
        }
        if (this.buttonImagePath0.equals("None") || this.buttonImagePath0 == null) {
            this.zeroButton.setBackgroundResource(R.drawable.btn0_bg);
        } else if (new File(this.buttonImagePath0).exists()) {
            Drawable d0 = Drawable.createFromPath(this.buttonImagePath0);
            this.zeroButton.setBackgroundDrawable(d0);
        } else {
            this.zeroButton.setBackgroundResource(R.drawable.btn0_bg);
        }
        this.dot1 = this.rootView.findViewById(R.id.imgpass1);
        this.dot2 = this.rootView.findViewById(R.id.imgpass2);
        this.dot3 = this.rootView.findViewById(R.id.imgpass3);
        this.dot4 = this.rootView.findViewById(R.id.imgpass4);
        this.dotBackText = this.rootView.findViewById(R.id.back_btn);
        this.telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Each digit listener appends its digit and schedules a check; ZeroClickListener does the same
     * for 0.
     */
    class OneClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            appendDigit("1");
            scheduleVerify();
        }
    }

    class TwoClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            appendDigit("2");
            scheduleVerify();
        }
    }

    class ThreeClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            appendDigit("3");
            scheduleVerify();
        }
    }

    class FourClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            appendDigit("4");
            scheduleVerify();
        }
    }

    class FiveClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            appendDigit("5");
            scheduleVerify();
        }
    }

    class SixClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            appendDigit("6");
            scheduleVerify();
        }
    }

    class SevenClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            appendDigit("7");
            scheduleVerify();
        }
    }

    class EightClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            appendDigit("8");
            scheduleVerify();
        }
    }

    class NineClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {

            appendDigit("9");
            scheduleVerify();
        }
    }

    /**
     * Cancels any pending check and posts a new one 80 ms later, so a burst of presses is checked
     * once, after the last.
     */
    public void scheduleVerify() {
        handler.removeCallbacks(this.verifyRunnable);
        handler.postDelayed(this.verifyRunnable, 80);
    }

    /**
     * Compares the entry with the stored passcode after each press, not only at four digits. A
     * match unlocks; a full wrong entry vibrates, shakes the dots and clears them.
     */
    public void verifyPasscode() {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        this.prefs = getSharedPreferences(appPrefsName, this.prefMode);
        Calendar c;
        String strPasscode = this.prefs.getString("password", "");
        // Example: with "12" stored, typing 1 then 2 matches at two digits; with "1234" stored,
        // "1235" fails only once the fourth digit is in.
        if (this.inputBuffer.toString().equals(strPasscode)) {
            this.prefs = getSharedPreferences(appPrefsName, this.prefMode);
            c = Calendar.getInstance();
            // Calendar.HOUR is the 12-hour field, so 3:25:10 in the afternoon gives 3 * 3600 + 25
            // * 60 + 10 = 12310, the same as that time in the morning.
            int currentTime = (c.get(Calendar.HOUR) * 3600) + (60 * c.get(Calendar.MINUTE)) + c.get(Calendar.SECOND);
            this.passcodePrefs = getSharedPreferences(PREFS_NAME, this.prefMode);
            Editor passcodeEditor = this.passcodePrefs.edit();
            passcodeEditor.putInt("recent_unlock", currentTime);
            passcodeEditor.putString("current_state", "unlock");
            passcodeEditor.commit();
            // Restores the user's timeout saved in onCreate, unless what was saved equals the
            // activity's own value.
            int offTimeout = this.prefs.getInt("system_turn_off_time", screenOffTimeoutValue);
            if (offTimeout != screenOffTimeoutValue) {
                try {
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, offTimeout);
                } catch (Exception e) {
                }
            }
            finish();
            this.unlockFinished = true;
            onDestroy();
            if (this.randomIndex == 5) {
                try {
                    RateManager.showRateDialog(this.context);
                } catch (Exception e2) {
                }
            }
            // Exit the process when little heap is left
            long maxMemory = Runtime.getRuntime().maxMemory() / 1024 / 1024;
            long totalMemory = Runtime.getRuntime().totalMemory() / 1024 / 1024;
            // Example: a maxMemory of 256 MB and a totalMemory of 230 MB leave 26 MB, below 256 /
            // 6 = 42, so the process exits 300 ms later.
            long mediumMemory = maxMemory / 6;
            if (maxMemory - totalMemory < mediumMemory) {
                new Handler().postDelayed(this.exitRunnable, 300);
            }
        } else if (this.inputBuffer.length() == this.maxPasscodeLength) {
            v.vibrate(200);
            Animation shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
            this.rootView.findViewById(R.id.lout_dot).startAnimation(shakeAnimation);
            new Handler().postDelayed(this.resetInputRunnable, 220);
        }
    }

    /**
     * Counts first and undoes the count past the limit, so a fifth press leaves both inputCount
     * and inputBuffer at four; the dots are drawn before the digit is appended.
     */
    public void appendDigit(String s) {
        this.inputCount++;
        if (this.inputCount <= this.maxPasscodeLength) {
            updateDots(this.inputCount);
            this.inputBuffer.append(s);
        } else {
            this.inputCount--;
        }
    }

    /**
     * Fills the first count dots and shows the back text; any other count, zero included, empties
     * all four and shows cancel instead.
     */
    public void updateDots(int count) {
        if (count == 1) {
            this.dot1.setImageResource(R.drawable.feelpass);
            this.dot2.setImageResource(R.drawable.openpass);
            this.dot3.setImageResource(R.drawable.openpass);
            this.dot4.setImageResource(R.drawable.openpass);
            this.dotBackText.setVisibility(View.VISIBLE);
            this.cancelButton.setVisibility(View.GONE);
        } else if (count == 2) {
            this.dot1.setImageResource(R.drawable.feelpass);
            this.dot2.setImageResource(R.drawable.feelpass);
            this.dot3.setImageResource(R.drawable.openpass);
            this.dot4.setImageResource(R.drawable.openpass);
            this.dotBackText.setVisibility(View.VISIBLE);
            this.cancelButton.setVisibility(View.GONE);
        } else if (count == 3) {
            this.dot1.setImageResource(R.drawable.feelpass);
            this.dot2.setImageResource(R.drawable.feelpass);
            this.dot3.setImageResource(R.drawable.feelpass);
            this.dot4.setImageResource(R.drawable.openpass);
            this.dotBackText.setVisibility(View.VISIBLE);
            this.cancelButton.setVisibility(View.GONE);
        } else if (count == 4) {
            this.dot1.setImageResource(R.drawable.feelpass);
            this.dot2.setImageResource(R.drawable.feelpass);
            this.dot3.setImageResource(R.drawable.feelpass);
            this.dot4.setImageResource(R.drawable.feelpass);
            this.dotBackText.setVisibility(View.VISIBLE);
            this.cancelButton.setVisibility(View.GONE);
        } else {
            this.dot1.setImageResource(R.drawable.openpass);
            this.dot2.setImageResource(R.drawable.openpass);
            this.dot3.setImageResource(R.drawable.openpass);
            this.dot4.setImageResource(R.drawable.openpass);
            this.dotBackText.setVisibility(View.GONE);
            this.cancelButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the activity without setting unlockFinished, so the relaunch posted by
        // onDestroy brings the lock screen back.
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        assert activityManager != null;
        // Moves this task back to the front every time the activity pauses, so switching to
        // another app returns to the lock screen.
        activityManager.moveTaskToFront(getTaskId(), 0);
        android.util.Log.d("unlocktag02", "onPause: ");
    }

    /**
     * Removes the overlay view and hides the extra overlay, each in its own try so one failure
     * does not skip the other; the unlock paths also call it directly.
     */
    @Override
    public void onDestroy() {
        try {
            if (!(this.rootView == null || this.windowManager == null)) {
                this.windowManager.removeView(this.rootView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            this.overlayManager.hideOverlay();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // Relaunch the lock screen unless it was closed on purpose
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked 500 ms later, so an unlock path that sets unlockFinished just after
                // calling onDestroy is still seen. A back press or any other close leaves it false
                // and restarts the same intent with no transition.
                if (!unlockFinished) {
                    startActivity(getIntent());
                    overridePendingTransition(0,0);
                }
            }
        }, 500);
        super.onDestroy();
    }



    /**
     * Restarts sensor authentication and the call listener whenever the screen comes back; if the
     * overlay grant was withdrawn it hands over to MainActivity and marks itself closed so it is
     * not relaunched.
     */
    @Override
    protected void onResume() {
        super.onResume();
        android.util.Log.d("unlocktag02", "onResume: ");
        if (VERSION.SDK_INT < VERSION_CODES.M || Settings.canDrawOverlays(this)) {
            if (FingerprintChecker.isHardwareDetected(this) && settingsPrefs.getBoolean("use_fingerprint", false)) {
                startFingerprintAuth();
            }
            this.telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } else {
            Intent in = new Intent(this, MainActivity.class);
            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(in);
            finish();
            this.unlockFinished = true;
            return;
        }
        this.passcodePrefs = getSharedPreferences(PREFS_NAME, this.prefMode);
        Editor passcodeEditor = this.passcodePrefs.edit();
        Calendar c = Calendar.getInstance();
        // Same seconds-within-the-half-day encoding as "recent_unlock" in verifyPasscode.
        passcodeEditor.putInt("recent_resume", (c.get(Calendar.HOUR) * 3600) + (60 * c.get(Calendar.MINUTE)) + c.get(Calendar.SECOND));
        passcodeEditor.commit();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            // Collapse the status bar when it is pulled down over the lock screen
            try {
                // Reaches the status bar collapse through reflection on StatusBarManager; any
                // failure is swallowed, and losing focus then has no other effect.
                Object statusBarService = getSystemService("statusbar");
                Method collapse = Class.forName("android.app.StatusBarManager").getMethod("collapse");
                collapse.setAccessible(true);
                collapse.invoke(statusBarService);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Returning false from both menu callbacks keeps the options menu from ever showing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * Each call creates a fresh key and cipher and starts a new FingerprintAuthCallback with this
     * activity as listener. Key generation errors are printed and the call carries on; if
     * initCipher fails, no authentication starts.
     */
    @SuppressLint("NewApi")
    public void startFingerprintAuth() {
        this.fingerprintManager = (FingerprintManager) this.getSystemService(Context.FINGERPRINT_SERVICE);
        try {
            generateKey();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (initCipher()) {
            this.cryptoObject = new FingerprintManager.CryptoObject(this.cipher);
            FingerprintAuthCallback auth = new FingerprintAuthCallback(this);
            auth.startAuthentication(this.fingerprintManager, this.cryptoObject);
        }
    }

    private KeyGenerator keyGenerator;

    @SuppressLint("NewApi")
    private void generateKey() {
        Log.d("unlocktag01", "generateKey");
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyStore.load(null);
            keyGenerator.init(new
                    KeyGenParameterSpec.Builder("yourKey",
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only once the cipher is initialised for encryption with the keystore key. If
     * getInstance failed, cipher keeps its earlier value, null on first use, so the init below
     * throws and the method returns false.
     */
    public boolean initCipher() {

        try {
            cipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("yourKey",
                    null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Restarts listening, replays the scan bar and counts the failure. 600 ms later it hides the
     * bar, notifies lockout, and from the third failure on switches to the keypad.
     */
    @Override
    public void onAuthFailed() {
        startFingerprintAuth();
        shakeFingerImage();
        failedScanCount++;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scanImage.clearAnimation();
                scanImage.setVisibility(View.INVISIBLE);
                FingerprintAuthCallback.notifyLockout();
                // After three failed scans fall back to the passcode keypad
                if (failedScanCount >= 3) {
                    showDownView();
                }
            }
        }, 600);
    }

    /**
     * Shows the keypad with a fade-in and hides the finger image layout and its background; the
     * cancel button undoes this.
     */
    public void showDownView() {
        downView.setVisibility(View.VISIBLE);
        imgLayout.setVisibility(View.GONE);
        passcodeBackground.setVisibility(View.GONE);
        downView.startAnimation(fadeInAnimation);
    }

    /**
     * Shows the lockout message, then starts a 30000 ms timer with no per-tick work; when it ends
     * it restarts authentication and resets failedScanCount.
     */
    @Override
    public void onLockout() {
        Toast.makeText(context, getString(R.string.scan_failed_too_5), Toast.LENGTH_SHORT).show();
        new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                startFingerprintAuth();
                failedScanCount = 0;
                Toast.makeText(context, getString(R.string.identify_ready), Toast.LENGTH_SHORT).show();
            }
        }.start();

    }

    /**
     * Writes the unlock state and restores the saved timeout first. If the keypad is showing it
     * closes at once; otherwise it plays the scan bar and closes 600 ms later.
     */
    @Override
    public void onAuthSucceeded() {
        passcodePrefs = getSharedPreferences(PREFS_NAME, prefMode);
        passcodePrefs.edit().putString("current_state", "unlock").commit();
        int offTimeout = getSharedPreferences(appPrefsName, prefMode).getInt("system_turn_off_time", screenOffTimeoutValue);
        if (offTimeout != screenOffTimeoutValue) {
            try {
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, offTimeout);
            } catch (Exception e) {
            }
        }
        if (downView.isShown()) {
            finish();
            onDestroy();
            this.unlockFinished = true;
            return;
        }
        shakeFingerImage();
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                finish();
                // unlockFinished is set after onDestroy here, which is still in time because
                // onDestroy checks it only 500 ms later.
                onDestroy();
                unlockFinished = true;
            }
        }, 600);
    }

    /**
     * Same sweep as startScanAnimation, but 250 ms per pass with two repeats: three passes, or 750
     * ms in all.
     */
    private void shakeScanImage() {
        TranslateAnimation tAnimation = new TranslateAnimation(0.0f, 0.0f, fingerImage.getHeight() * -0.5f, fingerImage.getHeight() * 0.5f);
        tAnimation.setDuration(250);
        tAnimation.setRepeatCount(2);
        tAnimation.setRepeatMode(Animation.REVERSE);
        tAnimation.setFillAfter(true);
        scanImage.startAnimation(tAnimation);
    }

    /**
     * Makes the scan bar visible before sweeping it, since touch and authentication handling leave
     * it invisible.
     */
    public void shakeFingerImage() {
        scanImage.setVisibility(View.VISIBLE);
        shakeScanImage();
    }

    /**
     * Shows the green success state now and unlocks 50 ms later through UnlockSuccessRunnable.
     */
    public void showSuccess() {
        this.fingerImage.postDelayed(new UnlockSuccessRunnable(), 50);
        this.tipText.setText(R.string.success);
        this.tipText.setBackgroundResource(R.drawable.green);
        this.bgVarietyView.setBackgroundResource(R.drawable.access);
    }

    /**
     * Fades the finger image between 30% and full opacity, one second each way, until the next
     * touch clears it.
     */
    private void startPulseAnimation() {
        AlphaAnimation pulseAnimation = new AlphaAnimation(0.3f, 1.0f);
        pulseAnimation.setRepeatMode(Animation.REVERSE);
        pulseAnimation.setDuration(1000);
        pulseAnimation.setRepeatCount(Animation.INFINITE);
        fingerImage.startAnimation(pulseAnimation);
    }

    class PhoneCallListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            // Get out of the way for incoming or active calls
            switch (state) {
                // Ringing and off-hook both set unlockFinished before onDestroy, so the screen is
                // not relaunched over the call; other states change nothing.
                case TelephonyManager.CALL_STATE_RINGING:
                    finish();
                    unlockFinished = true;
                    onDestroy();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    finish();
                    unlockFinished = true;
                    onDestroy();
                    break;
            }
        }
    }
}
