package com.elnovio.wings.customview.font;

import android.content.Context;
import android.graphics.Typeface;

public final class TypefaceCache {

    /**
     * Keyed by asset file name. Entries are never removed.
     */
    private static java.util.HashMap<String, Typeface> cache = new java.util.HashMap<String, Typeface>();



    // Loads a typeface from assets once and reuses it; returns null if the asset cannot be loaded.
    public static Typeface loadTypeface(String assetFileName, Context context) {
        Typeface tf = cache.get(assetFileName);
        if (tf == null) {
            try {
                tf = Typeface.createFromAsset(context.getAssets(), assetFileName);
            }
            catch (Exception e) {
                // Failures are not cached, so the next call for the same name reads the asset
                // again.
                return null;
            }
            cache.put(assetFileName, tf);
        }
        return tf;
    }

}
