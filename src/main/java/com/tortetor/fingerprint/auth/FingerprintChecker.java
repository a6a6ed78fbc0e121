/*
 * Reports whether a fingerprint sensor exists; it checks hardware only, not whether any finger is
 * enrolled.
 */
package com.tortetor.fingerprint.auth;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;

public class FingerprintChecker {
    // true when the device has a fingerprint sensor
    public static boolean isHardwareDetected(Context context) {
        // FingerprintManager only exists from Android M, so older devices answer false without
        // touching it.
        if (VERSION.SDK_INT < VERSION_CODES.M) {
            return false;
        }
        FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        return fingerprintManager != null && fingerprintManager.isHardwareDetected();
    }
}
