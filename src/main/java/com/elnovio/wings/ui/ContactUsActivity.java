/*
 * Shows a contact-us page whose heading and helpline texts are refreshed with localized strings on
 * each resume. It offers a back button and a helpline row that dials the helpline number directly.
 */
package com.elnovio.wings.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnovio.wings.R;
import com.elnovio.wings.utility.AppUtils;

public class ContactUsActivity extends Activity implements View.OnClickListener {
    ImageView backButton;
    RelativeLayout helplineLayout;

    TextView headingView;  // TextView for heading
    TextView helplineNumberView;  // TextView for helpline number
    TextView helplineLabel;  // TextView for helpline label

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wings_ui_contactus);
        backButton = findViewById(R.id.back_button);
        headingView = findViewById(R.id.tv_heading);
        helplineNumberView = findViewById(R.id.tv_helpline_number);
        helplineLabel = findViewById(R.id.tv_helpline);
        helplineLayout = findViewById(R.id.wings_helpline);

        backButton.setOnClickListener(this);
        helplineLayout.setOnClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Setting the texts in onResume rather than onCreate reapplies the localized strings every
        // time the page returns to the foreground.
        headingView.setText(AppUtils.getLocalizedString(this, getString(R.string.string_contact_us)));
        helplineLabel.setText(AppUtils.getLocalizedString(this, getString(R.string.string_helpline_str)));
        helplineNumberView.setText(AppUtils.getLocalizedString(this, getString(R.string.string_helpline_number)));
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.back_button:
                finish();
                break;
            case R.id.wings_helpline:
                Intent helplineIntent = new Intent(Intent.ACTION_CALL);
                // The number comes from the same string resource that is displayed, without
                // localization, and is prefixed with "tel:" to form the dial URI.
                helplineIntent.setData(Uri.parse("tel:"+getString(R.string.string_helpline_number)));
                // ACTION_CALL places the call directly and needs CALL_PHONE. Without that
                // permission the tap asks for it, and a tap after it is granted calls.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 500);
                    return;
                }
                startActivity(helplineIntent);
                break;
        }
    }
}
