/*
 * Decodes an asset or a content Uri into a bitmap, subsampled by a power of two. Each source is
 * wrapped so it can be opened again, because decode reads it twice: once for the dimensions only,
 * once for the pixels.
 */
package com.tortetor.main.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

// Decodes wallpapers no larger than the screen needs, so a large image doesn't run the app out of memory
public class BitmapLoader {
    interface Source {
        InputStream open() throws IOException;
    }

    public static Bitmap decodeAssetBitmap(final Context context, final String assetPath, int width, int height)
            throws IOException {
        return decode(new Source() {
            @Override
            public InputStream open() throws IOException {
                return context.getAssets().open(assetPath);
            }
        }, width, height);
    }

    public static Bitmap decodeUriBitmap(final Context context, final Uri uri, int width, int height)
            throws IOException {
        return decode(new Source() {
            @Override
            public InputStream open() throws IOException {
                return context.getContentResolver().openInputStream(uri);
            }
        }, width, height);
    }

    private static Bitmap decode(Source source, int width, int height) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        read(source, options);
        options.inSampleSize = 1;
        // Doubles the sample size while the next halving would still be at least the requested
        // size in both dimensions. For example, 1280x1920 asked for at 320x480: 2 and 4 pass, 8
        // would give 160, so the bitmap comes out 320x480.
        while (options.outWidth / (options.inSampleSize * 2) >= width
                && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return read(source, options);
    }

    private static Bitmap read(Source source, BitmapFactory.Options options) throws IOException {
        // A fresh stream for each pass, since the bounds pass has used up the first one.
        InputStream in = source.open();
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            // Closed even when decoding throws.
            in.close();
        }
    }
}
