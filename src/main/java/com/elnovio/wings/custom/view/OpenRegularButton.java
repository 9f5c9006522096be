package com.elnovio.wings.custom.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Custom button that applies Open Sans Regular typeface.
 */
public class OpenRegularButton extends Button {
    /** Applies Open Sans Regular typeface on creation. */
    public OpenRegularButton(Context context) {
        super(context);
        applyTypeface();
    }

    /** Applies Open Sans Regular typeface on creation. */
    public OpenRegularButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface();
    }

    /** Applies Open Sans Regular typeface on creation. */
    public OpenRegularButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTypeface();
    }

    /**
     * Runs for every new button. The asset must exist at this path, or createFromAsset throws and
     * construction fails.
     */
    private void applyTypeface() {
        String fontPath = "fonts/opensansregular.ttf";
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), fontPath);
        setTypeface(tf);
    }
}
