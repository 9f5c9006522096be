/*
 * Lets the user add a contact from a name and a mobile number. Both fields can be prefilled from
 * the starting Intent's extras. On save, the trimmed inputs are checked for emptiness and the
 * number is cut down to digits with an optional leading "+". The contact is then inserted through
 * AppUtils.insertContact, and the id it returns keys a matching insert into the app's own
 * "tbl_contact" table. Leaving the screen broadcasts "contactSync", whether or not a contact was
 * saved.
 */
package com.elnovio.wings.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovio.wings.R;
import com.elnovio.wings.WingsDatabaseHelper;
import com.elnovio.wings.constants.AppConfig;
import com.elnovio.wings.model.ContactRecord;
import com.elnovio.wings.utility.AppUtils;

import java.util.ArrayList;

public class AddNewContactActivity extends Activity implements View.OnClickListener{
    ImageView saveButton,backButton;
    TextView headingView,fullNameLabel,mobileNumberLabel;
    EditText fullNameInput,mobileNumberInput;
    /**
     * These hold the Intent values during onResume and the typed values once save is pressed; both
     * start as "" so no path reads null.
     */
    String fullName="",mobileNumber="";

    @Override
    public void onClick(View view) {
        switch (view.getId()){

            case R.id.back_button:
                this.finish();
                break;
            case R.id.save_contact:
                fullName=fullNameInput.getText().toString().trim();
                mobileNumber=mobileNumberInput.getText().toString().trim();
                // The name is checked before the number. Each failure shows its hint text as the
                // field error and returns, so nothing is stored and the screen stays open.
                if (fullName.isEmpty()){
                    fullNameInput.setError(AppUtils.getLocalizedString(AddNewContactActivity.this, getString(R.string.string_hint_full_name)));
                    return;
                }
                if (mobileNumber.isEmpty()){
                    mobileNumberInput.setError(AppUtils.getLocalizedString(AddNewContactActivity.this, getString(R.string.string_hint_mobile_number)));
                    return;
                }

                // Any "+" anywhere in the input puts a single "+" in front, and then every
                // non-digit is dropped. For example, "+1 (555) 010-2030" becomes "+15550102030",
                // and "555-0102" becomes "5550102". The empty check ran before this step, so input
                // with no digits, such as "abc", reaches the insert as "".
                String prefix = mobileNumber.contains("+") ? "+" : "";
                try {
                    mobileNumber = prefix + mobileNumber.replaceAll("[^0-9]", "").trim();
                }catch (Exception e){
                    e.printStackTrace();
                }
                // The id returned by this insert becomes the contactId of the local record, so
                // both stores refer to the contact by the same value.
                int insertedId=AppUtils.insertContact(AddNewContactActivity.this,fullName,mobileNumber);
                WingsDatabaseHelper wingsDatabaseHelper = new WingsDatabaseHelper(AddNewContactActivity.this);
                ArrayList<String> phoneNumbers = new ArrayList<>();
                ContactRecord contact = new ContactRecord();
                contact.displayName = fullName;
                // The record carries a list holding just the one normalized number.
                phoneNumbers.add(mobileNumber);
                contact.phoneNumbers = phoneNumbers;
                contact.contactId = String.valueOf(insertedId);
                wingsDatabaseHelper.applyContactAction("tbl_contact", WingsDatabaseHelper.actionInsert, contact);
                // Finishing leads to onDestroy, which sends the "contactSync" broadcast.
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wings_ui_add_new_contact);
        saveButton=findViewById(R.id.save_contact);
        backButton=findViewById(R.id.back_button);
        headingView=findViewById(R.id.tv_heading);
        fullNameLabel=findViewById(R.id.tv_full_name);
        mobileNumberLabel=findViewById(R.id.tv_mobile_number);
        fullNameInput=findViewById(R.id.et_full_name);
        mobileNumberInput=findViewById(R.id.et_mobile_number);
        // Only these two views get the listener, so onClick handles just their ids.
        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

    }

    @Override
    protected void onDestroy() {
        try {
            // This is sent on every destroy, after a save or after back. An exception is only
            // printed, so super.onDestroy still runs.
            sendBroadcast(new Intent("contactSync"));
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Texts are set on each resume rather than once in onCreate, so they are looked up again
        // whenever the screen comes back.
        headingView.setText(AppUtils.getLocalizedString(AddNewContactActivity.this, getString(R.string.string_add_new_contact)));
        fullNameLabel.setText(AppUtils.getLocalizedString(AddNewContactActivity.this, getString(R.string.string_label_full_name)));
        mobileNumberLabel.setText(AppUtils.getLocalizedString(AddNewContactActivity.this, getString(R.string.string_label_mobile_number)));
        fullNameInput.setHint(AppUtils.getLocalizedString(AddNewContactActivity.this, getString(R.string.string_hint_full_name)));
        mobileNumberInput.setHint(AppUtils.getLocalizedString(AddNewContactActivity.this, getString(R.string.string_hint_mobile_number)));
        // The starting Intent must carry extras. A missing value reads as "", so trim() below
        // never meets null.
        fullName=getIntent().getExtras().getString(AppConfig.ccNameKey, "");
        mobileNumber=getIntent().getExtras().getString(AppConfig.ccNumberKey, "");
        // This runs on every resume, so only an empty field takes the Intent value; text the user
        // typed stays when the screen comes back.
        if (!fullName.trim().isEmpty() && fullNameInput.length() == 0)
            fullNameInput.setText(fullName);
        if (!mobileNumber.trim().isEmpty() && mobileNumberInput.length() == 0)
            mobileNumberInput.setText(mobileNumber);
    }
}
