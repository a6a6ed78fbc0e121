/*
 * Adds a transparent, unfocusable window as tall as the status bar at the top of the screen, so
 * touches there land on it instead of opening the shade, and later removes it. Call showOverlay
 * first, and only once UnlockScreenActivity.rootView has window layout params, because it copies
 * that window's type. hideOverlay removes the same view.
 */
package com.tortetor.fingerprint;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

// Keeps the status bar from being pulled down over the lock screen: a transparent strip
// over it that takes the touches
public class OverlayManager {
    private WindowManager windowManager;
    private View overlayView;

    public void showOverlay(Activity activity) {
        windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        overlayView = new View(activity);
        // The status bar's height is looked up by name among the platform's own resources.
        int heightId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                activity.getResources().getDimensionPixelSize(heightId),
                // the overlay window type the lock screen picked for this SDK
                ((LayoutParams) UnlockScreenActivity.rootView.getLayoutParams()).type,
                LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSPARENT);
        params.gravity = Gravity.TOP;
        windowManager.addView(overlayView, params);
    }

    public void hideOverlay() {
        windowManager.removeView(overlayView);
    }
}
