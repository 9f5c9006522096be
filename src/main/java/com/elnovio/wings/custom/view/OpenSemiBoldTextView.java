package com.elnovio.wings.custom.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Custom TextView that applies Open Sans Semibold typeface.
 */
public class OpenSemiBoldTextView extends TextView {
    /** Applies Open Sans Semibold typeface on creation. */
    public OpenSemiBoldTextView(Context context) {
        super(context);
        applyTypeface();
    }

    /** Applies Open Sans Semibold typeface on creation. */
    public OpenSemiBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface();
    }

    /** Applies Open Sans Semibold typeface on creation. */
    public OpenSemiBoldTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTypeface();
    }

    /**
     * Runs for every new view. The asset must exist at this path, or createFromAsset throws and
     * construction fails.
     */
    private void applyTypeface() {
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/opensanssemibold.ttf");
        setTypeface(tf);
    }
}
