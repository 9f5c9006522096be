/*
 * Adds or updates a SIP account from a scanned QR code. onCreate picks an account wizard, loads
 * the account whose id came in the starting intent, and opens the QR scanner with request code
 * 101. When that scan succeeds, onActivityResult parses the scanned text as JSON, fills the loaded
 * profile with identity, registration and credential values, lets the wizard write to the account
 * database, and then inserts or updates the account through the content provider. Once a scan
 * started here returns, the activity closes: two seconds after a successful save, or at once on a
 * refused code, a missing result or a failed scan.
 */
package com.elnovio.wings.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.blikoon.qrcodescanner.QrCodeActivity;
import com.elnovio.wings.R;
import com.elnovio.wings.utility.AppUtils;
import com.normetix.api.SipProfile;
import com.normetix.api.SipUriBuilder;
import com.normetix.db.DBProvider;
import com.normetix.utils.AccountDatabase;
import com.normetix.utils.SipLog;
import com.normetix.wizards.AccountWizard;
import com.normetix.wizards.WizardRegistry;

import java.util.UUID;

import org.json.JSONObject;

public class AddAccountByQR extends Activity {

    /**
     * Starts as an empty string, so the null check in selectWizard passes on the first call. It is
     * replaced by the chosen id on success and later copied into profile.w.
     */
    private String wizardName = "";
    /**
     * Set by selectWizard and stays null if no wizard class could be created, including the
     * fallback.
     */
    private AccountWizard wizard = null;

    /**
     * Loaded in onCreate. onActivityResult changes this same object in place and then saves it.
     */
    protected com.normetix.api.SipProfile profile = null;


    /**
     * Looks up the registry entry for the id and builds the wizard with newInstance. If the id is
     * unknown or its class can't be built, the method retries once with "EXPERT". When EXPERT
     * itself fails it returns false without retrying, and the wizard field keeps its previous
     * value.
     */
    private boolean selectWizard(String wizardId) {
        if (wizardName != null) {
            WizardRegistry.WizardInfo wizardInfo = WizardRegistry.getWizardInfo(wizardId);
            if (wizardInfo != null) {
                try {
                    // newInstance needs an accessible no-argument constructor. Both of its checked
                    // exceptions lead to the same fallback.
                    wizard = wizardInfo.wizardClass.newInstance();
                } catch (IllegalAccessException e) {
                    SipLog.error("AddAccountByQR", "Can't access wizard class", e);
                    if ("EXPERT".equals(wizardId)) {
                        // Wizard can't be displayed
                        return false;
                    }
                    // Fallback to expert
                    return selectWizard("EXPERT");
                } catch (InstantiationException e) {
                    SipLog.error("AddAccountByQR", "Can't access wizard class", e);
                    if ("EXPERT".equals(wizardId)) {
                        // Wizard can't be displayed
                        return false;
                    }
                    // Fallback to expert
                    return selectWizard("EXPERT");
                }
                wizardName = wizardId;
                return true;
            } else {
                if (!"EXPERT".equals(wizardId)) {
                    // Fallback to expert
                    return selectWizard("EXPERT");
                } else {
                    // Wizard can't be displayed
                    return false;
                }
            }
        }
        return selectWizard("EXPERT");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is checked before the request code. Only RESULT_OK together with request
        // 101 reaches the parsing branch; an OK result for any other request code does nothing and
        // leaves the activity open.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case 101:
                        if (data == null) {
                            finish();
                        } else {
                            {
                                String qr = data.getStringExtra("com.blikoon.qrcodescanner.got_qr_scan_relult");
                                Log.d("AddAccountByQR", "Have scan result in your app activity");
                                // This is only a cheap pre-check. All seven keys read below are
                                // required, because JSONObject.getString throws when a key is
                                // absent. A code that fails either is refused and the screen closes.
                                if(qr.contains("sip_username")){
                                    try {
                                        JSONObject mainObject = new JSONObject(qr);
                                        String sip_number = mainObject.getString("number");
                                        String sip_username = mainObject.getString("sip_username");
                                        String sip_password = mainObject.getString("sip_password");
                                        String sip_server = mainObject.getString("sip_server");
                                        String sip_port = mainObject.getString("sip_port");
                                        String sip_proxy = mainObject.getString("sip_proxy");
                                        String sip_int_proxy = mainObject.getString("sip_int_proxy");
                                        // The id is captured now and written to profile.w further
                                        // down.
                                        final String wizardId = wizardName;
                                        final AccountDatabase database = new AccountDatabase(getApplicationContext());
                                        final SipProfile account = profile;

                                        SipLog.d("AddAccountByQR","begin of save ....");
                                        account.v = sip_username;
                                        // Only the host goes into the ID URI, while the
                                        // registration URI keeps the port. For example, "pbx:5060"
                                        // with user "alice" gives B "<sip:alice@pbx>" and
                                        // C "sip:pbx:5060".
                                        String[] sip_parts = sip_server.split(":");
                                        //Set ID uri
                                        account.B = "<sip:"+SipUriBuilder.encodeUser(sip_username)+"@"+sip_parts[0].trim()+">";

                                        //Set REGISTRATION uri
                                        account.C = "sip:" + sip_server;
                                        // The list gets one element, the same registration string
                                        // just built, so no other URI is kept in it.
                                        account.M = new String[] {
                                                account.C
                                        };

                                        account.N = "*";

                                        // Credential
                                        account.O = sip_username;
                                        account.R = sip_password;
                                        account.P = "Digest";
                                        account.Q = 0;

                                        // Finalize account construction
                                        account.x = 1;

                                        // account and profile already refer to the same object, so
                                        // this assignment changes nothing. The wizard id is then
                                        // set on that object.
                                        profile = account;

                                        profile.w = wizardId;


                                        // -1 marks a profile without a stored row, which leads to
                                        // an insert. parseId reads the numeric last segment of the
                                        // URI that insert returns and stores it in u. A later save
                                        // of the same object therefore takes the update branch.
                                        if (profile.u == -1L) {
                                            // This account does not exists yet
                                            database.open();
                                            // The database is opened before saveValues and closed
                                            // right after it, in both branches, before the
                                            // provider write.
                                            wizard.saveValues(database);
                                            database.close();
                                            if (profile.ac) {
                                                if (TextUtils.isEmpty(profile.ad)) {
                                                    // Filled only when empty, so an existing value is
                                                    // kept. The generated form is "<urn:uuid:" followed
                                                    // by a random UUID and ">".
                                                    profile.ad = "<urn:uuid:" + UUID
                                                            .randomUUID().toString() + ">";
                                                }
                                            }
                                            Uri uri = getContentResolver()
                                                    .insert(SipProfile.ACCOUNT_URI, profile.toContentValues());
                                            profile.u = ContentUris.parseId(uri);

                                        } else {
                                            // Account has already been saved to db
                                            database.open();
                                            wizard.saveValues(database);
                                            database.close();
                                            getContentResolver().update(
                                                    ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE,
                                                            profile.u),
                                                    profile.toContentValues(), null, null);

                                        }


                                        Toast.makeText(this, ""+ AppUtils.getLocalizedString(AddAccountByQR.this, this.getString(R.string.string_configuring_account)), Toast.LENGTH_SHORT).show();
                                        // The Handler belongs to the thread running
                                        // onActivityResult. Posting finish with a 2000 ms delay
                                        // keeps the screen open for two seconds after the toast.
                                        Handler handler = new Handler();
                                        Runnable r = new Runnable() {
                                            public void run() {
                                                finish();
                                            }
                                        };
                                        handler.postDelayed(r, 2000);
                                    } catch (Exception error) {
                                        // Any exception raised above ends here, including bad
                                        // JSON, a missing key, or a null wizard or profile used in
                                        // the lines above. The user sees the invalid-code message
                                        // and the screen closes at once. A failure raised before
                                        // the provider call leaves no row inserted or updated.
                                        error.printStackTrace();
                                        Toast.makeText(this, ""+ AppUtils.getLocalizedString(AddAccountByQR.this, this.getString(R.string.string_invalid_qr_code)), Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                } else {
                                    Toast.makeText(this, ""+ AppUtils.getLocalizedString(AddAccountByQR.this, this.getString(R.string.string_invalid_qr_code)), Toast.LENGTH_SHORT).show();
                                    finish();
                                }

                            }

                        }
                        break;
                }
                break;
            // Any non-OK result, for any request code, ends here. The activity closes whether or
            // not the scanner sent data.
            default:
                Log.d("AddAccountByQR", "COULD NOT GET A GOOD RESULT.");
                if (data == null) {
                    finish();
                    return;
                }
                //Getting the passed result
                String result = data.getStringExtra("com.blikoon.qrcodescanner.error_decoding_image");
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent it = getIntent();
        // -1 is used when the intent carries no id.
        final long accountId = it.getLongExtra("id", -1L);
        // The wizard is selected before the scan starts because onActivityResult calls
        // wizard.a.
        selectWizard(it.getStringExtra("wizard"));
        // The lookup uses the full account projection, so toContentValues later writes back every
        // column that was loaded.
        profile = SipProfile.getAccount(this, accountId, DBProvider.ACCOUNT_FULL_PROJECTION);
        Intent i = new Intent(this, QrCodeActivity.class);
        // The request code 101 must match the case in onActivityResult, or a successful scan is
        // ignored.
        startActivityForResult(i, 101);
    }
}
