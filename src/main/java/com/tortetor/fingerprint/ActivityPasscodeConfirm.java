/*
 * Second step of setting a passcode. Once four digits are typed, they are compared with the
 * new_password extra from the first step. A match is stored under password and closes the screen;
 * a mismatch shows a toast and clears the entry.
 */
package com.tortetor.fingerprint;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

// Asks for the new passcode again and stores it when both match
public class ActivityPasscodeConfirm extends ActivityCreatePasscodeT {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.tv_title_createpw)).setText(R.string.confirm_pw);
    }

    @Override
    public void confirmIfComplete() {
        if (passcodeBuilder.length() == 4) {
            if (passcodeBuilder.toString().equals(getIntent().getStringExtra("new_password"))) {
                SharedPreferences.Editor editor = getSharedPreferences(prefsName, prefsMode).edit();
                editor.putString("password", passcodeBuilder.toString());
                // commit, not apply, so the write is finished before the screen closes.
                editor.commit();
                finish();
            } else {
                Toast.makeText(this, getString(R.string.password_try_again), Toast.LENGTH_SHORT).show();
                resetTask.run();
            }
        }
    }
}
