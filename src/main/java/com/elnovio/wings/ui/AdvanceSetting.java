/*
 * Shows a three-item menu, of which only the first item opens another screen, and an on/off
 * control for the "international_call" preference. On each resume the views are bound and the
 * preference is normalized to "yes" or "no". Confirming the dialog flips the value and starts one
 * background thread per account in the "wings_accounts" map. Each thread picks proxies, loads the
 * fallback wizard into the shared wizard field, writes the account through AccountDatabase and the
 * account content provider, and stores it back under a lock. The shared pendingAccounts counter
 * lets only the last thread to finish send the SIP restart broadcast.
 */
package com.elnovio.wings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnovio.wings.R;
import com.elnovio.wings.WingsDatabaseHelper;
import com.elnovio.wings.adapter.IconListAdapter;
import com.elnovio.wings.constants.AppConfig;
import com.elnovio.wings.customview.font.font_family.RoundedImageView;
import com.elnovio.wings.utility.AppPreferences;
import com.elnovio.wings.utility.AppUtils;
import com.normetix.api.SipProfile;
import com.normetix.api.SipUriBuilder;
import com.normetix.utils.SipLog;
import com.normetix.utils.AccountDatabase;
import com.normetix.wizards.AccountWizard;
import com.normetix.wizards.WizardRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Settings screen with a menu for language and codecs, and a toggle for the "international_call"
 * preference. Changing the toggle rewrites every stored SIP account with the proxy pair for
 * the new state, then requests a SIP restart.
 */
public class AdvanceSetting extends Activity {
    ImageView toggleView;
    TextView headerView,internationalCallView,internationalStatusView,internationalAlertView;
    /**
     * These are static, so they refer to the views of whichever instance resumed last; onResume
     * reassigns them each time.
     */
    public static TextView nameView,numberView;
    public static RoundedImageView profileImage;
    AppPreferences prefs;
    IconListAdapter adapter;
    /**
     * Set by loadWizard and read by every account thread. Each thread reloads it before use, but
     * all threads share this one field.
     */
    AccountWizard wizard = null;
    public String logTag = "MoreFragment";
    /**
     * Counts the account threads not yet done. It is set to the map size before any thread starts,
     * so no thread can count down to zero early. With an empty map no thread runs and no restart
     * is sent.
     */
    int pendingAccounts=0;
    /**
     * The icons line up with menuList by position, and the click handler switches on that same
     * position.
     */
    private Integer[] menuIcons = {
            R.drawable.ic_change_language,
            R.drawable.ic_audio_codec,
            R.drawable.ic_video_codec};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wings_ui_advance_setting);



        // The status bar color is only set on Lollipop and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppUtils.setStatusBarColor(AdvanceSetting.this,getResources().getString(R.string.status_bar_color));

        }

        ListView listView = findViewById(R.id.listview);
        ArrayList<String> menuList = new ArrayList();

        menuList.add(AppUtils.getLocalizedString(AdvanceSetting.this, getString(R.string.string_change_language)));
        menuList.add(AppUtils.getLocalizedString(AdvanceSetting.this, getString(R.string.string_audio_codec)));
        menuList.add(AppUtils.getLocalizedString(AdvanceSetting.this, getString(R.string.string_video_codec)));
        adapter = new IconListAdapter(AdvanceSetting.this, menuList, menuIcons);
        listView.setSelector(R.drawable.listview_select_effect);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 opens ChangeLanguage; positions 1 and 2 only show a localized toast.
                switch (i){
                    case 0:
                        Intent intent = new Intent(AdvanceSetting.this, ChangeLanguage.class);
                        startActivity(intent);
                        break;
                    case 1:
                        Toast.makeText(AdvanceSetting.this,""+AppUtils.getLocalizedString(AdvanceSetting.this,getString(R.string.string_under_development)),Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        Toast.makeText(AdvanceSetting.this,""+AppUtils.getLocalizedString(AdvanceSetting.this,getString(R.string.string_under_development)),Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });


    }

    @Override
    public void onResume() {
        super.onResume();
        prefs= AppPreferences.getInstance(AdvanceSetting.this);
        BaseFragment.isActive =true;
        // Views are looked up on every resume, not in onCreate.
        profileImage=findViewById(R.id.iv_profile);
        nameView=findViewById(R.id.tv_name);
        numberView=findViewById(R.id.tv_number);
        internationalStatusView=findViewById(R.id.int_status);
        internationalCallView=findViewById(R.id.tv_international_call);
        toggleView=findViewById(R.id.iv_toggle_international_call);
        headerView=findViewById(R.id.tv_header);
        internationalAlertView=findViewById(R.id.tv_international_alert);
        internationalAlertView.setText(AppUtils.getLocalizedString(AdvanceSetting.this, getString(R.string.string_international_alert)));
        headerView.setText(AppUtils.getLocalizedString(AdvanceSetting.this, getString(R.string.string_tab_advance_setting)));
        internationalCallView.setText(AppUtils.getLocalizedString(AdvanceSetting.this, getString(R.string.string_international_call)));
        // Prefixing "" turns a null result into the text "null", which is why that text counts as
        // unset here. For example, a missing value reads as "null" and is stored as "no".
        String internationalCallActivateValue=""+AppPreferences.getString("international_call");
        if (internationalCallActivateValue.trim().length()==0 || internationalCallActivateValue.trim().equalsIgnoreCase("null")) {
            AppPreferences.putString("international_call", "no");
        }
        internationalCallActivateValue= AppPreferences.getString("international_call");
        // Only "yes", in any case, shows the on state; every other value shows off.
        if (internationalCallActivateValue.equalsIgnoreCase("yes")){
            toggleView.setImageResource(R.drawable.toggle_on);
            internationalStatusView.setText(AppUtils.getLocalizedString(AdvanceSetting.this, getString(R.string.string_on)));
            internationalStatusView.setTextColor(Color.parseColor("#52BE80"));
        }else {
            toggleView.setImageResource(R.drawable.toggle_off);
            internationalStatusView.setText(AppUtils.getLocalizedString(AdvanceSetting.this, getString(R.string.string_off)));
            internationalStatusView.setTextColor(Color.parseColor("#FF336B"));
        }
        // A new listener replaces the old one on every resume.
        toggleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AdvanceSetting advanceSetting =AdvanceSetting.this;
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(advanceSetting);
                // Refreshes the global language code from the default preferences, or "" when
                // unset, before the dialog texts are looked up.
                AppConfig.languageCode = PreferenceManager.getDefaultSharedPreferences(advanceSetting).getString("language", "");
                String alertTitle=AppUtils.getLocalizedString(advanceSetting, getString(R.string.string_alert));
                String currentAlertState=""+AppPreferences.getString("international_call");
                // The state is captured when the dialog is built, so OK flips the value seen then,
                // not whatever is stored when OK is pressed.
                final String currentState=currentAlertState;
                String alertMessage=currentAlertState.equalsIgnoreCase("yes")? AppUtils.getLocalizedString(advanceSetting, getString(R.string.string_disable_international_roaming)):AppUtils.getLocalizedString(advanceSetting, getString(R.string.string_enable_international_roaming));
                String okBtnTxt=AppUtils.getLocalizedString(advanceSetting, getString(R.string.string_ok));
                String cancelBtnTxt=AppUtils.getLocalizedString(advanceSetting, getString(R.string.string_cancel));
                alertDialogBuilder.setTitle(alertTitle);
                alertDialogBuilder.setMessage(alertMessage);
                alertDialogBuilder.setPositiveButton(okBtnTxt,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // Flip: "yes" becomes "no" and any other value becomes "yes". The control
                        // is redrawn right away, before any account work starts.
                        if(currentState.equalsIgnoreCase("yes")) {
                            AppPreferences.putString("international_call", "no");
                            toggleView.setImageResource(R.drawable.toggle_off);
                            internationalStatusView.setText(AppUtils.getLocalizedString(advanceSetting, getString(R.string.string_off)));
                            internationalStatusView.setTextColor(Color.parseColor("#FF336B"));
                        }else{
                            AppPreferences.putString("international_call", "yes");
                            toggleView.setImageResource(R.drawable.toggle_on);
                            internationalStatusView.setText(AppUtils.getLocalizedString(advanceSetting, getString(R.string.string_on)));
                            internationalStatusView.setTextColor(Color.parseColor("#52BE80"));

                        }
                        // The value is re-read after the flip, and each thread picks its
                        // proxies from it: one field pair for "yes", the other otherwise.
                        final String newState=""+AppPreferences.getString("international_call");
                        final AppPreferences prefs=AppPreferences.getInstance(AdvanceSetting.this);
                        // One thread is started per entry; each thread reads the map again inside
                        // its lock before saving.
                        final HashMap<String, SipProfile> sipProfileHashMap = prefs.getProfileMap("wings_accounts");
                        pendingAccounts=sipProfileHashMap.size();
                        for (Map.Entry<String, SipProfile > entry:sipProfileHashMap.entrySet()){
                            final SipProfile value=entry.getValue();
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Each thread waits 2000 ms first; an interrupt is only
                                        // printed and the work goes on.
                                        Thread.sleep(2000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // A null id goes straight to the "EXPERT" wizard, which is
                                    // written into the shared wizard field.
                                    loadWizard(null);
                                    AccountDatabase db = new AccountDatabase(advanceSetting);
                                    new WingsDatabaseHelper(advanceSetting);
                                    final String primaryProxy,secondaryProxy;
                                    if(newState.equalsIgnoreCase("yes")) {
                                        primaryProxy = value.h;
                                        secondaryProxy = value.i;
                                    } else {
                                        primaryProxy = value.j;
                                        secondaryProxy = value.k;
                                    }
                                    // Only the primary proxy goes into the profile's array; the
                                    // secondary proxy is written to the database alone.
                                    value.M = new String[] { primaryProxy };
                                    SipUriBuilder.ParsedUri contactInfo;
                                    String userName;
                                    // The user name is the user part of the SIP contact in
                                    // value.B. It is "" when B is null or has no user part, and
                                    // parsing is skipped entirely for a null B.
                                    if (value.B != null && (contactInfo = SipUriBuilder.parseSipContact(value.B)).userName != null) {
                                        userName = contactInfo.userName;
                                    } else {
                                        userName = "";
                                    }
                                    db.setValue(AccountDatabase.USERNAME, userName);
                                    db.setValue(AccountDatabase.PASSWORD, value.R);
                                    db.setValue(AccountDatabase.PROXY, primaryProxy);
                                    db.setValue(AccountDatabase.SECONDARY_PROXY, secondaryProxy);
                                    // A u of -1 marks an account not stored yet: it is inserted,
                                    // and u takes the row id from the returned URI. Otherwise the
                                    // existing row with id u is updated. In both branches
                                    // wizard.saveValues runs with the database open before the
                                    // provider call.
                                    if (value.u == -1L) {
                                        // insert new
                                        db.open();
                                        wizard.saveValues(db);
                                        db.close();
                                        // When ac is set and ad is empty, a random
                                        // "<urn:uuid:...>" value is made once, before the insert
                                        // stores it.
                                        if (value.ac && TextUtils.isEmpty(value.ad)) {
                                            value.ad =
                                                    "<urn:uuid:" + UUID.randomUUID().toString() + ">";
                                        }
                                        Uri uri = advanceSetting.getContentResolver().insert(SipProfile.ACCOUNT_URI, value.toContentValues());
                                        value.u = ContentUris.parseId(uri);
                                    } else {
                                        // update some fields
                                        db.open();
                                        wizard.saveValues(db);
                                        db.close();
                                        // The row is addressed by id alone, with no selection
                                        // arguments.
                                        advanceSetting.getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, value.u), value.toContentValues(), null, null);
                                    }

                                    // Each thread re-reads the stored map and replaces only its
                                    // own entry, keyed by value.B, before saving it back; one
                                    // thread at a time, so no thread saves over another's entry.
                                    synchronized (advanceSetting) {
                                    HashMap<String, SipProfile> accountsHashMap = AppPreferences.getInstance(advanceSetting).getProfileMap("wings_accounts");
                                    accountsHashMap.put(value.B,value);
                                    // The account is also passed to
                                    // WingsDatabaseHelper.putSipAccount with value.B and value.R.
                                    new WingsDatabaseHelper(advanceSetting).putSipAccount(value.B,value.R);
                                    AppPreferences.putProfileMap("wings_accounts",accountsHashMap);
                                    pendingAccounts=pendingAccounts-1;
                                    // The count is lowered inside the lock, so exactly one thread
                                    // sees zero, and only that thread sends the restart.
                                    if(pendingAccounts==0) {
                                        // restart service
                                        advanceSetting.sendBroadcast(new Intent("com.elnovio_wings.service.ACTION_SIP_REQUEST_RESTART"));
                                    }
                                    }
                                }
                            });
                            thread.start();

                        }
                        // The dialog closes as soon as the threads are started; they keep running
                        // after it.
                        dialog.cancel();
                    }
                });

                // Cancel leaves the preference and the accounts unchanged.
                alertDialogBuilder.setNegativeButton(cancelBtnTxt,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * Tries the wizard registered under wizId and falls back to "EXPERT" when the id is null,
     * unknown, or its class can't be instantiated. It returns false only when "EXPERT" itself
     * fails, and leaves wizard as it was in that case. For example, an unknown id "X" sets wizId
     * to "EXPERT" and loops once more, while null skips straight to that step.
     */
    final boolean loadWizard(String wizId) {
        while (true) {
            if (wizId != null) {
                WizardRegistry.WizardInfo wizardInfo = WizardRegistry.getWizardInfo(wizId);
                if (wizardInfo != null) {
                    try {
                        // newInstance needs an accessible no-argument constructor. The two
                        // exceptions it can throw are caught below and lead to the fallback.
                        wizard = wizardInfo.wizardClass.newInstance();
                        return true;
                    } catch (IllegalAccessException e) {
                        SipLog.error(logTag, "Can't access wizard class", e);
                        if (wizId.equals("EXPERT")) {
                            return false;
                        }
                    } catch (InstantiationException e) {
                        SipLog.error(logTag, "Can't access wizard class", e);
                        if (wizId.equals("EXPERT")) {
                            return false;
                        }
                    }
                } else if (wizId.equals("EXPERT")) {
                    return false;
                }
            }
            // fall back to the expert wizard
            wizId = "EXPERT";
        }
    }
}
