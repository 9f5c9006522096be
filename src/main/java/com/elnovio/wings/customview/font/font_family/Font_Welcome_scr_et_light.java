/*
 * EditText that shows fonts/opensanslight.ttf at 75% opacity. Each constructor runs
 * applyFontAndAlpha after super, and each instance reads its own Typeface from assets.
 */
package com.elnovio.wings.customview.font.font_family;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class Font_Welcome_scr_et_light extends EditText {

    public Font_Welcome_scr_et_light(Context context) {
        super(context);
        applyFontAndAlpha();
    }

    public Font_Welcome_scr_et_light(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFontAndAlpha();
    }

    public Font_Welcome_scr_et_light(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFontAndAlpha();
    }

    /**
     * Skipped in the layout editor preview, where isInEditMode is true, so the preview shows the
     * default face at full opacity.
     */
    private void applyFontAndAlpha() {
        if (!isInEditMode()) {
            Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/opensanslight.ttf");
            setTypeface(font);
            setAlpha((float) 0.75);
        }
    }
}
