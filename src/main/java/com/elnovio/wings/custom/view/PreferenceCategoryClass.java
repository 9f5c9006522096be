/*
 * Category header preference that, on each bind, gives the platform title view a fixed hex text
 * colour, a fixed hex background and a 14 sp text size.
 */
package com.elnovio.wings.custom.view;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class PreferenceCategoryClass extends PreferenceCategory {
    public PreferenceCategoryClass(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PreferenceCategoryClass(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * super runs first so the title is filled before these overrides apply.
     */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView titleView = view.findViewById(android.R.id.title);
        titleView.setTextColor(Color.parseColor("#595959"));
        titleView.setBackgroundColor(Color.parseColor("#D7DBDD"));
        titleView.setTextSize(14);
    }
}
