/*
 * Robolectric tests of the passcode screens: creating a passcode through ActivityCreatePasscodeT
 * and ActivityPasscodeConfirm, editing the digits with back and cancel, and changing it through
 * ActivityPasscodeChange. Digits are entered by clicking keypad buttons. The entry is read back
 * from how many of the four dot images show the filled drawable, so the tests never touch the
 * activities' fields. type and filledDots are static because UnlockScreenActivityTest uses them on
 * the lock screen's keypad. The stored passcode is read straight from the MY_PREFS preferences.
 */
package com.tortetor.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {
    /**
     * Indexed by digit: KEYS[3] is the button for 3.
     */
    static final int[] KEYS = {R.id.zero_btn, R.id.one_btn, R.id.two_btn, R.id.three_btn, R.id.four_btn,
            R.id.five_btn, R.id.six_btn, R.id.seven_btn, R.id.eight_btn, R.id.nine_btn};
    static final int[] DOTS = {R.id.imgpass1, R.id.imgpass2, R.id.imgpass3, R.id.imgpass4};

    static void type(View screen, String digits) {
        for (char digit : digits.toCharArray()) {
            // digit - '0' turns a character into its index, for example '7' into 7, so only the
            // characters 0 to 9 are valid.
            screen.findViewById(KEYS[digit - '0']).performClick();
            // Lets work the screens post after a key press run before the next press.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    // how many dots are filled
    static int filledDots(View screen) {
        int filled = 0;
        for (int dot : DOTS) {
            ImageView view = screen.findViewById(dot);
            // A dot counts as filled only when its drawable came from the feelpass resource.
            if (shadowOf(view.getDrawable()).getCreatedFromResId() == R.drawable.feelpass) {
                filled++;
            }
        }
        return filled;
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MY_PREFS", Context.MODE_PRIVATE);
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_title_createpw)).getText().toString();
    }

    @Test
    public void setsAPasscodeThroughCreateAndConfirm() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityCreatePasscodeT.class);
        // REQUEST_CREATE_PW set to true selects the first-setup title.
        ActivityCreatePasscodeT create = Robolectric.buildActivity(ActivityCreatePasscodeT.class,
                intent.putExtra("REQUEST_CREATE_PW", true)).setup().get();
        assertEquals(create.getString(R.string.request_create_pw), title(create));
        type(create.getWindow().getDecorView(), "1234");
        // Four digits close the create screen and hand the digits on to the confirm screen as
        // new_password.
        assertTrue(create.isFinishing());
        Intent next = shadowOf(create).getNextStartedActivity();
        assertEquals(ActivityPasscodeConfirm.class.getName(), next.getComponent().getClassName());
        assertEquals("1234", next.getStringExtra("new_password"));

        ActivityPasscodeConfirm confirm = Robolectric.buildActivity(ActivityPasscodeConfirm.class, next).setup().get();
        View screen = confirm.getWindow().getDecorView();
        assertEquals(confirm.getString(R.string.confirm_pw), title(confirm));
        // A different passcode gives a toast, clears the dots and stores nothing, and the screen
        // stays open for another try.
        type(screen, "1235");
        assertEquals(confirm.getString(R.string.password_try_again), ShadowToast.getTextOfLatestToast());
        assertEquals(0, filledDots(screen));
        assertEquals("", prefs().getString("password", ""));
        assertFalse(confirm.isFinishing());

        type(screen, "1234");
        assertEquals("1234", prefs().getString("password", ""));
        assertTrue(confirm.isFinishing());
    }

    @Test
    public void backDeletesOrClearsAndCancelCloses() {
        // No REQUEST_CREATE_PW extra, so the title asks for a new passcode.
        ActivityCreatePasscodeT create = Robolectric.buildActivity(ActivityCreatePasscodeT.class).setup().get();
        View screen = create.getWindow().getDecorView();
        View back = screen.findViewById(R.id.back_btn);
        View cancel = screen.findViewById(R.id.cancel_btn);
        assertEquals(create.getString(R.string.enter_new_pw), title(create));
        assertEquals(View.GONE, back.getVisibility());

        // Once digits are entered, back takes cancel's place.
        type(screen, "12");
        assertEquals(2, filledDots(screen));
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals(View.GONE, cancel.getVisibility());
        // A click removes one digit; a long click clears them all (here three), and cancel comes
        // back.
        back.performClick();
        assertEquals(1, filledDots(screen));
        type(screen, "56");
        back.performLongClick();
        assertEquals(0, filledDots(screen));
        assertEquals(View.VISIBLE, cancel.getVisibility());

        // the passcode typed after a delete and a clear is the one confirmed
        type(screen, "9876");
        assertEquals("9876", shadowOf(create).getNextStartedActivity().getStringExtra("new_password"));
        cancel.performClick();
        assertTrue(create.isFinishing());
    }

    @Test
    public void changeRefusesWrongOldMismatchAndEmptyNew() {
        prefs().edit().putString("password", "1234").commit();
        ActivityPasscodeChange change = Robolectric.buildActivity(ActivityPasscodeChange.class).setup().get();
        // Each row is old, new, confirm: a wrong old passcode, a confirmation that differs, and an
        // empty new one.
        String[][] refused = {{"9999", "5678", "5678"}, {"1234", "5678", "5679"}, {"1234", "", ""}};
        for (String[] entry : refused) {
            fill(change, entry);
            assertEquals(change.getString(R.string.password_try_again), ShadowToast.getTextOfLatestToast());
            assertEquals("1234", prefs().getString("password", ""));
            assertFalse(change.isFinishing());
        }
        fill(change, new String[]{"1234", "5678", "5678"});
        assertEquals("5678", prefs().getString("password", ""));
        assertTrue(change.isFinishing());
    }

    /**
     * Fills the old, new and confirm fields in that order and presses ok.
     */
    private static void fill(Activity change, String[] oldNewConfirm) {
        ((EditText) change.findViewById(R.id.passwordold)).setText(oldNewConfirm[0]);
        ((EditText) change.findViewById(R.id.passwordnew)).setText(oldNewConfirm[1]);
        ((EditText) change.findViewById(R.id.passwordnewconfirm)).setText(oldNewConfirm[2]);
        change.findViewById(R.id.ok).performClick();
    }
}
