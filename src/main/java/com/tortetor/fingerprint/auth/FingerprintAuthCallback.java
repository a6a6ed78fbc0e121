/*
 * Passes fingerprint results on to a FingerprintListener and counts failed scans toward a lockout.
 * The listener and the count are static, so the newest callback's listener hears everything and
 * the count carries over between attempts. A success clears the count, and so does reaching the
 * limit.
 */
package com.tortetor.fingerprint.auth;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

public class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {
    private static final int MAX_FAILED_SCANS = 5;
    // static: the lock screen makes a new callback for every attempt
    private static FingerprintListener listener;
    private static int failedScans;

    public FingerprintAuthCallback(FingerprintListener listener) {
        FingerprintAuthCallback.listener = listener;
    }

    public void startAuthentication(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject) {
        fingerprintManager.authenticate(cryptoObject, new CancellationSignal(), 0, this, null);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        failedScans = 0;
        listener.onAuthSucceeded();
    }

    @Override
    public void onAuthenticationFailed() {
        listener.onAuthFailed();
    }

    // Called after every failed scan: the listener hears of a lockout once five have failed
    public static void notifyLockout() {
        // onAuthenticationFailed does not count; the count only moves here. For example, the fifth
        // call reaches 5, clears the count and fires onLockout.
        failedScans++;
        if (failedScans >= MAX_FAILED_SCANS) {
            failedScans = 0;
            listener.onLockout();
        }
    }
}
