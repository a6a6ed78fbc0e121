/*
 * Loads a Typeface from the app's assets, looking the given file name up under fonts/.
 */
package com.tortetor.fingerprint;

import android.content.Context;
import android.graphics.Typeface;

public class DeviceUtils {
    // A font from the app's assets/fonts folder
    public static Typeface loadTypeface(Context context, String fileName) {
        return Typeface.createFromAsset(context.getAssets(), "fonts/" + fileName);
    }
}
