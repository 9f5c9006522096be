/*
 * Builds a Typeface from an asset path and keeps the most recent one in a shared static field.
 */
package com.elnovio.wings.customview.font;

import android.content.Context;
import android.graphics.Typeface;

public final class TypefaceLoader {
    public static Typeface typeface = null;


    public static Typeface assignTypeface(Context context, String typefaceName) {
        typeface = Typeface.createFromAsset(context.getAssets(), typefaceName);
        return typeface;

    }

}
