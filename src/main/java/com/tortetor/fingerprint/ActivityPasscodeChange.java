/*
 * Replaces the password stored under "password" in the MY_PREFS preferences. The user must type
 * the current password once and the new one twice.
 */
package com.tortetor.fingerprint;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class ActivityPasscodeChange extends Activity {
	public static String changePrefsName = "MY_PREFS";
	int prefsMode = MODE_PRIVATE;
	//View
	EditText oldPasswordField;
	EditText newPasswordField;
	EditText confirmPasswordField;
	Button okButton;
	//Prefs
	private SharedPreferences prefs;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_passcode_change);
		
		oldPasswordField = findViewById(R.id.passwordold);
		newPasswordField = findViewById(R.id.passwordnew);
		confirmPasswordField = findViewById(R.id.passwordnewconfirm);
		okButton = findViewById(R.id.ok);
		okButton.setOnClickListener(new View.OnClickListener() {

 			@Override
			public void onClick(View v) {
				// The stored password is reread on every tap, so it reflects any change saved
				// elsewhere since the screen opened.
				prefs = getSharedPreferences(changePrefsName, prefsMode);
				String password = prefs.getString("password", "");
				String oldPassword = oldPasswordField.getText().toString();
				String confirmedPassword = confirmPasswordField.getText()
						.toString();
				String newPassword = newPasswordField.getText().toString();
				// A wrong old password shows a retry message but keeps the typed fields.
				if (!password.equals(oldPassword)) { 
					Toast.makeText(ActivityPasscodeChange.this,
							getString(R.string.password_try_again),
							Toast.LENGTH_SHORT).show();
				} else {
					// Rejects a confirmation that differs from the new password, or an empty new
					// password, and clears all three fields.
					if (!newPassword.equals(confirmedPassword)
							|| !password.equals(oldPassword)
							|| newPassword.matches("")) {
						Toast.makeText(ActivityPasscodeChange.this,
								getString(R.string.password_try_again),
								Toast.LENGTH_SHORT).show();
						oldPasswordField.setText("");
						newPasswordField.setText("");
						confirmPasswordField.setText("");
					} else {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("password", newPassword);
						// commit writes synchronously, so the new password is stored before the
						// screen closes.
						editor.commit();
						finish();
					}
				}

			}
		});
	}
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	

}
