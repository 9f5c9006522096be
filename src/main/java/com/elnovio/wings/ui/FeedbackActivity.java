/*
 * Collects a name, email and feedback text, checks them, and sends them with the stored
 * "ac_username" value as a WingsRequest tagged "feedback". requestListener handles the rest.
 * onStart shows a loading dialog. onResult dismisses it and then either thanks the user and closes
 * the screen or shows the server's message. onError shows a generic error toast. Labels and hints
 * are localised on every resume.
 */
package com.elnovio.wings.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnovio.wings.R;
import com.elnovio.wings.model.CallParams;
import com.elnovio.wings.request.WingsRequest;
import com.elnovio.wings.response.ApiResponse;
import com.elnovio.wings.utility.AppPreferences;
import com.elnovio.wings.utility.AppUtils;
import com.elnovio.wings.viewlistners.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends Activity implements View.OnClickListener
{
    ImageView backButton;
    Button sendButton;
    TextView headingLabel, nameLabel, emailLabel, feedbackLabel;
    EditText nameInput, emailInput, feedbackInput;
    private WingsRequest request;
    AppPreferences preferences;

    public FeedbackActivity() {
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wings_ui_feedback);
        preferences = AppPreferences.getInstance(this);
        backButton = this.findViewById(R.id.back_button);
        sendButton = this.findViewById(R.id.send_feedback);
        headingLabel = this.findViewById(R.id.tv_heading);
        nameLabel = this.findViewById(R.id.tv_your_name);
        emailLabel = this.findViewById(R.id.tv_email_id);
        feedbackLabel = this.findViewById(R.id.tv_feedback);
        nameInput = this.findViewById(R.id.et_your_name);
        emailInput = this.findViewById(R.id.et_email_id);
        feedbackInput = this.findViewById(R.id.et_feedback);
        backButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
    }

    protected void onResume()
    {
        super.onResume();
        // Texts are set on each resume, so AppUtils.getLocalizedString is applied again whenever
        // the screen returns.
        headingLabel.setText(AppUtils.getLocalizedString(this, this.getString(R.string.string_heading_feedback)));
        nameLabel.setText(AppUtils.getLocalizedString(this, this.getString(R.string.string_name)));
        emailLabel.setText(AppUtils.getLocalizedString(this, this.getString(R.string.string_email_id)));
        feedbackLabel.setText(AppUtils.getLocalizedString(this, this.getString(R.string.string_feedback)));
        nameInput.setHint(AppUtils.getLocalizedString(this, this.getString(R.string.string_enter_your_name)));
        emailInput.setHint(AppUtils.getLocalizedString(this, this.getString(R.string.string_enter_your_email_id)));
        feedbackInput.setHint(AppUtils.getLocalizedString(this, this.getString(R.string.string_your_feedback)));
        sendButton.setText(AppUtils.getLocalizedString(this, this.getString(R.string.string_send_feedback)));
    }

    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.back_button:
                finish();
                break;
            case R.id.send_feedback:
                String name = nameInput.getText().toString();
                String email = emailInput.getText().toString();
                String feedback = feedbackInput.getText().toString();
                // The "" + prefix makes a null preference go out as the text "null" instead of
                // throwing.
                String username = ""+ AppPreferences.getString("ac_username");
                // Checks run in order and stop at the first failure, so only one field shows an
                // error at a time. Inputs are not trimmed, so a name made only of spaces passes.
                if(name.isEmpty()) {
                    String msg = getString(R.string.string_enter_your_name);
                    nameInput.setError(AppUtils.getLocalizedString(this, msg));
                }
                else if(email.isEmpty()) {
                    String msg = getString(R.string.string_enter_your_email_id);
                    emailInput.setError(AppUtils.getLocalizedString(this, msg));
                }
                else if(!email.matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+")) {
                    String msg = getString(R.string.string_email_id_not_valid);
                    emailInput.setError(AppUtils.getLocalizedString(this, msg));
                }
                else if(feedback.isEmpty()) {
                    String msg = getString(R.string.string_your_feedback);
                    feedbackInput.setError(AppUtils.getLocalizedString(this, msg));
                }
                else {
                    // Reached only when all four checks pass. The request is tagged "feedback",
                    // which is the tag onResult switches on.
                    CallParams callParams = new CallParams();
                    callParams.name = name;
                    callParams.email = email;
                    callParams.username = username;
                    callParams.feedback = feedback;
                    // requestListener receives this request's callbacks, and the instance is kept
                    // in the request field.
                    request = new WingsRequest(this, requestListener, "feedback", "https://feedback-service.example/wings/feedback", callParams);

                }
                break;
        }
    }

    private WingsRequest.RequestListener requestListener = new WingsRequest.RequestListener() {
        @Override
        public void onStart() {
            String msg = getString(R.string.string_please_wait);
            LoadingDialog.show(FeedbackActivity.this, true, AppUtils.getLocalizedString(FeedbackActivity.this, msg));
        }

        @Override
        public void onResult(String requestTag, String response) {
            LoadingDialog.dismiss();
            ApiResponse apiResponse = new ApiResponse(FeedbackActivity.this, response);
            // Both "1" and "200" count as success, and any other status goes to the error branch.
            if (apiResponse.status.equals("1") || apiResponse.status.equals("200")) {
                switch (requestTag) {
                    case "feedback": {
                        String msg = getString(R.string.string_thanks_for_feedback);
                        Toast.makeText(FeedbackActivity.this, AppUtils.getLocalizedString(FeedbackActivity.this, msg), Toast.LENGTH_SHORT).show();
                        // The screen closes only on success, so a failed send keeps the typed text
                        // for another try.
                        finish();
                        break;
                    }
                }
            } else {
                if (requestTag.equalsIgnoreCase("feedback")) {
                    try {
                        // A response that is not JSON with a "message" field shows the error text
                        // instead.
                        JSONObject jsonObject = new JSONObject(response);
                        String message = jsonObject.getString("message");
                        Toast.makeText(FeedbackActivity.this, message, Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        String msg = getString(R.string.string_error);
                        Toast.makeText(FeedbackActivity.this, AppUtils.getLocalizedString(FeedbackActivity.this, msg), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        @Override
        public void onError() {
            // The dialog shown in onStart is dismissed here too, so a failed request does not
            // leave it on screen.
            LoadingDialog.dismiss();
            String msg = getString(R.string.string_error);
            Toast.makeText(FeedbackActivity.this, AppUtils.getLocalizedString(FeedbackActivity.this, msg), Toast.LENGTH_SHORT).show();
        }
    };
}
