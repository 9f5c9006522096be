/*
 * Hosts AudioCodecsFragment in the R.id.fragment container and passes it "wb" or "nb" from the
 * "codecs_per_bandwidth" setting, with media_type 0. The back button finishes the screen, and the
 * heading is set on each resume.
 */
package com.elnovio.wings.ui;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovio.wings.R;
import com.elnovio.wings.utility.AppUtils;
import com.normetix.api.SipConfigManager;

public class AudioCodecsActivity extends Activity implements View.OnClickListener {
    ImageView backButton;
    TextView headingView;
    /**
     * The default true is always overwritten in onCreate before use.
     */
    private boolean perBandwidth = true;

    @Override
    public void onClick(View view) {
        switch (view.getId()){

            case R.id.back_button:
                this.finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wings_ui_audio_codecs);
        backButton=findViewById(R.id.back_button);
        headingView=findViewById(R.id.tv_heading);
        backButton.setOnClickListener(this);
        perBandwidth = SipConfigManager.getPreferenceBooleanValue(AudioCodecsActivity.this, "codecs_per_bandwidth");
        Bundle args = new Bundle();
        // A true setting maps to "wb", and false maps to "nb".
        args.putString("band_type", perBandwidth ? "wb" : "nb");
        args.putInt("media_type", 0);
        AudioCodecsFragment fragment = new AudioCodecsFragment();
        fragment.setArguments(args);
        FragmentTransaction fTr = getFragmentManager().beginTransaction();
        // replace swaps out any fragment already in the container, so a recreated activity shows a
        // single codec list.
        fTr.replace(R.id.fragment, fragment);
        fTr.commit();

    }

    @Override
    protected void onResume() {
        super.onResume();
        headingView.setText(AppUtils.getLocalizedString(AudioCodecsActivity.this, getString(R.string.string_audio_codec)));
    }
}
