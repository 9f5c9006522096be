/*
 * TextView that shows fonts/opensansregular.ttf at 75% opacity. Each of its four constructors runs
 * applyFontAndAlpha after super, so a typeface or alpha set in layout XML is replaced.
 */
package com.elnovio.wings.customview.font.font_family;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class Font_welcome_scr_Tv_regular extends TextView {

    public Font_welcome_scr_Tv_regular(Context context) {
        super(context);
        applyFontAndAlpha();
    }

    public Font_welcome_scr_Tv_regular(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFontAndAlpha();
    }

    public Font_welcome_scr_Tv_regular(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFontAndAlpha();
    }

    /**
     * The four-argument TextView constructor exists only from API level 21, so only code running
     * on that level or later can use this overload.
     */
    public Font_welcome_scr_Tv_regular(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyFontAndAlpha();
    }

    /**
     * Skipped when isInEditMode is true, so the layout preview keeps the default face and full
     * opacity.
     */
    private void applyFontAndAlpha() {
        if (!isInEditMode()) {
            Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/opensansregular.ttf");
            setTypeface(font);
            setAlpha((float)0.75);
        }
    }

}
