/*
 * Outcomes reported by FingerprintAuthCallback: a match, a failed scan, a lockout.
 */
package com.tortetor.fingerprint.auth;

public interface FingerprintListener {
    void onAuthSucceeded();

    void onAuthFailed();

    void onLockout();
}
