/*
 * Settings screen for the lock. On start it asks for the overlay permission and for the
 * phone-state and storage permissions when they are missing. It then wires buttons that open
 * passcode creation, passcode change and the lock screen, plus a checkbox that stores whether
 * fingerprint unlock is used. The passcode and the settings live in two SharedPreferences files,
 * named by ActivityCreatePasscodeT.prefsName and UnlockScreenActivity.PREFS_NAME.
 */
package com.tortetor.main.main;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.tortetor.fingerprint.ActivityCreatePasscodeT;
import com.tortetor.fingerprint.ActivityPasscodeChange;
import com.tortetor.fingerprint.R;
import com.tortetor.fingerprint.UnlockScreenActivity;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Ask for what the lock screen needs and lacks
        if (VERSION.SDK_INT >= VERSION_CODES.M) {
            // The settings page is opened for this package only, and onCreate goes on without
            // waiting for the user.
            if (!Settings.canDrawOverlays(this)) {
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
            }
            // Both are requested together when either one is missing.
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }
        findViewById(R.id.set_passcode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty string means no passcode is stored, so REQUEST_CREATE_PW is true only
                // on first setup.
                String password = getSharedPreferences(ActivityCreatePasscodeT.prefsName, MODE_PRIVATE)
                        .getString("password", "");
                Intent i = new Intent(MainActivity.this, ActivityCreatePasscodeT.class);
                i.putExtra("REQUEST_CREATE_PW", password.isEmpty());
                startActivity(i);
            }
        });
        findViewById(R.id.change_passcode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ActivityPasscodeChange.class));
            }
        });
        findViewById(R.id.lock_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, UnlockScreenActivity.class));
            }
        });
        final SharedPreferences settingsPrefs = getSharedPreferences(UnlockScreenActivity.PREFS_NAME, MODE_PRIVATE);
        CheckBox useFingerprint = findViewById(R.id.use_fingerprint);
        // Set from the stored value before the listener is attached, so restoring the state writes
        // nothing back; the default is false.
        useFingerprint.setChecked(settingsPrefs.getBoolean("use_fingerprint", false));
        useFingerprint.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // commit writes before returning, so a lock screen started right after reads the
                // new value.
                settingsPrefs.edit().putBoolean("use_fingerprint", isChecked).commit();
            }
        });
    }
}
