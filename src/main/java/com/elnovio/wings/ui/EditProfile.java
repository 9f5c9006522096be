/*
 * Shows the name and mobile number from the user profile returned by AppUtils.loadUserProfile, and
 * handles leaving the screen. The back layout and the system back press both go through goBack.
 * goBack pops the fragment back stack, or finishes the activity when the stack is empty.
 */
package com.elnovio.wings.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnovio.wings.R;
import com.elnovio.wings.model.UserProfile;
import com.elnovio.wings.utility.AppPreferences;
import com.elnovio.wings.utility.AppUtils;
import com.elnovio.wings.viewlistners.RootFragment;

import org.apache.commons.lang3.text.WordUtils;

public class EditProfile extends RootFragment implements View.OnClickListener {
    TextView nameView, numberView;
    ImageView profileImage;
    LinearLayout backLayout, saveLayout;
    UserProfile profile = new UserProfile();
    AppPreferences preferences;
    View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.edit_profile, container, false);

        saveLayout = rootView.findViewById(R.id.ll_save);
        saveLayout.setOnClickListener(this);
        // The status bar colour call is made only on Lollipop (API 21) and later, so older devices
        // skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            AppUtils.setStatusBarColor(getActivity(), "#2c3342");
        preferences = AppPreferences.getInstance(getActivity());

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        profileImage = rootView.findViewById(R.id.iv_profile);
        backLayout = rootView.findViewById(R.id.back);

        nameView = rootView.findViewById(R.id.tv_name);
        numberView = rootView.findViewById(R.id.tv_number);
        profileImage.setOnClickListener(this);
        backLayout.setOnClickListener(this);

        profile = AppUtils.loadUserProfile(getActivity());
        // WordUtils.capitalize upper-cases the first letter of each space-separated word, so
        // "first last" shows as "First Last". The number gets a leading "+".
        nameView.setText(WordUtils.capitalize(profile.name));
        numberView.setText("+" + profile.mobile);

        return rootView;
    }

    @Override
    public final boolean handleBackPress() {
        goBack();
        return super.handleBackPress();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_profile:

                break;
            case R.id.back:
                goBack();
                break;

        }
    }

    /**
     * With an empty back stack there is no earlier fragment to return to, so the hosting activity
     * is finished instead.
     */
    private void goBack() {
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            this.getActivity().finish();
        } else {
            getFragmentManager().popBackStack();
        }
    }
}
