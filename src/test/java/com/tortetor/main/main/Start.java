/*
 * Prints, after launching the activity, its title and class, the permissions of its last
 * permission request, each activity it started, and the label and check state of each view on its
 * first content screen; main lets the test run without a test harness.
 */
package com.tortetor.main.main;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

// The start: MainActivity under Robolectric, as the launcher starts it, with what it shows and asks for
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // The exit code is 0 only when every test passed, so a calling script can check the
        // result.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        MainActivity main = MainActivityTest.launch();
        System.out.println(main.getTitle() + ": " + main.getClass().getName() + " started");
        System.out.println("asks for permissions "
                + Arrays.toString(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        // getNextStartedActivity removes each intent it returns, so this loop drains the queue and
        // stops on null.
        for (Intent next = shadowOf(main).getNextStartedActivity(); next != null; next = shadowOf(main).getNextStartedActivity()) {
            System.out.println("opens " + next.getAction() + " " + next.getDataString());
        }
        ViewGroup content = main.findViewById(android.R.id.content);
        show((ViewGroup) content.getChildAt(0));
    }

    private static void show(ViewGroup screen) {
        for (int i = 0; i < screen.getChildCount(); i++) {
            View view = screen.getChildAt(i);
            String checked = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : "";
            // Every direct child must be a TextView; any other view makes the cast throw and fails
            // the test.
            System.out.println("  " + checked + "[" + ((TextView) view).getText() + "]");
        }
    }
}
