/*
 * TextView that draws its text in the helvetica_normal.ttf asset face, taken from TypefaceCache so
 * that every instance shares one loaded Typeface; each constructor calls applyTypeface after
 * super.
 */
package com.elnovio.wings.customview.font;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewHelveticaNormal extends TextView {

    public TextViewHelveticaNormal(Context context) {
        super(context);
        applyTypeface(context);
    }

    public TextViewHelveticaNormal(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(context);
    }

    public TextViewHelveticaNormal(Context context, AttributeSet attrs,
                                   int defStyle) {
        super(context, attrs, defStyle);
        applyTypeface(context);
    }

    /**
     * If the cache returns null, setTypeface(null) leaves the default face.
     */
    private void applyTypeface(Context context){
        setTypeface(TypefaceCache.loadTypeface("helvetica_normal.ttf", context));
    }
}
