/*
 * Builds its whole view in code on each onCreateView. It reads the JSON call list and the
 * contact's name and number from AppPreferences, then stacks two text views above a ListView that
 * fills the remaining height. Nothing is cached, so the view shows whatever was stored when it was
 * created.
 */
package com.elnovio.wings.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elnovio.wings.adapter.CallLogDetailAdapter;
import com.elnovio.wings.constants.AppConfig;
import com.elnovio.wings.model.MessageRecord;
import com.elnovio.wings.utility.AppPreferences;
import com.elnovio.wings.utility.MessageListTypeToken;
import com.elnovio.wings.viewlistners.RootFragment;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * The calls of one contact: the name and number CallsFragment.showCallDetail stored under CC_NAME
 * and CC_NUMBER, then each call of the CC_LOGS list through CallLogDetailAdapter.
 */
public class CallLogDetailFragment extends RootFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppPreferences preferences = AppPreferences.getInstance(getActivity());
        ArrayList<MessageRecord> logs = new Gson().fromJson(AppPreferences.getString(AppConfig.ccLogsKey),
                new MessageListTypeToken(preferences).getType());
        // Gson returns null for null JSON text or the literal null, so the adapter always receives
        // a list, empty in that case.
        if (logs == null) {
            logs = new ArrayList<MessageRecord>();
        }

        LinearLayout rootView = new LinearLayout(getActivity());
        rootView.setOrientation(LinearLayout.VERTICAL);
        // An opaque background so the screen underneath does not show through.
        rootView.setBackgroundColor(Color.WHITE);
        // Taps on empty space must not reach the call list underneath.
        rootView.setClickable(true);

        TextView nameView = new TextView(getActivity());
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        nameView.setTypeface(Typeface.DEFAULT_BOLD);
        nameView.setTextColor(Color.parseColor("#147799"));
        nameView.setText(AppPreferences.getString(AppConfig.ccNameKey));
        TextView numberView = new TextView(getActivity());
        numberView.setTextColor(Color.parseColor("#595959"));
        numberView.setText(AppPreferences.getString(AppConfig.ccNumberKey));
        // 12 dp converted to pixels for this screen, e.g. 24 px at density 2.0. The name gets no
        // bottom padding and the number no top padding, so the two lines sit together.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        nameView.setPadding(padding, padding, padding, 0);
        numberView.setPadding(padding, 0, padding, padding);

        ListView logList = new ListView(getActivity());
        logList.setAdapter(new CallLogDetailAdapter(this, logs));

        rootView.addView(nameView);
        rootView.addView(numberView);
        // Height 0 with weight 1 gives the list all the height left below the two text views, so
        // it scrolls within that space.
        rootView.addView(logList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        return rootView;
    }
}
