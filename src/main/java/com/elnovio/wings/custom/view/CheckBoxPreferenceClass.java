/*
 * Checkbox preference that restyles the platform title and summary views on each bind. It gives
 * each a fixed hex colour and sets sizes 14 and 12, which are scaled pixels because
 * setTextSize(float) uses SP.
 */
package com.elnovio.wings.custom.view;

import android.content.Context;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class CheckBoxPreferenceClass extends CheckBoxPreference {
    public CheckBoxPreferenceClass(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CheckBoxPreferenceClass(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * super runs first so the platform sets the text and default style before these overrides
     * replace them.
     */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView titleView = view.findViewById(android.R.id.title);
        titleView.setTextColor(Color.parseColor("#595959"));
        titleView.setTextSize(14);
        TextView summaryView = view.findViewById(android.R.id.summary);
        summaryView.setTextColor(Color.parseColor("#9B9B9B"));
        summaryView.setTextSize(12);
    }
}
