/*
 * Button that always uses fonts/opensansregular.ttf. Each constructor calls applyFont after super
 * has applied the XML attributes, so any typeface given in layout is replaced.
 */
package com.elnovio.wings.customview.font.font_family;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class OpenRegularButton extends Button {

    public OpenRegularButton(Context context) {
        super(context);
        applyFont();
    }

    public OpenRegularButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public OpenRegularButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont();
    }

    /**
     * Runs in every mode, the layout editor included, and each call reads a new Typeface from
     * assets.
     */
    private void applyFont() {
        final Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/opensansregular.ttf");
        setTypeface(font);
    }
}
