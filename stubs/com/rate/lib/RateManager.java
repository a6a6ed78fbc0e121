/*
 * Stand-in for the third-party rate-this-app dialog library (com.rate.lib), which no reachable
 * registry serves: a plain dialog asking the user to rate the app.
 */
package com.rate.lib;

import android.app.AlertDialog;
import android.content.Context;

public class RateManager {
    public static void showRateDialog(Context context) {
        new AlertDialog.Builder(context)
                .setMessage("Do you like this app? Please take a moment to rate it.")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
