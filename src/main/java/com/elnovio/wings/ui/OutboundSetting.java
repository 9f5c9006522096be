/*
 * Lets the user edit two pairs of outbound proxy addresses for one stored SIP account, flip the
 * roaming toggle that picks which pair is active, and swap each pair's primary and secondary
 * order. onResume loads the account from the preference-backed profile map by the id passed in the
 * intent, fills the fields and greys out the pair the account's e flag does not select. The click
 * handler changes only that in-memory SipProfile until save, which writes it to the content
 * provider and back into the preference map. A receiver registered in onResume for "broad_reg"
 * then waits for a status naming this account, closes the loading dialog and either shows an error
 * or returns to AccountSetting.
 */
package com.elnovio.wings.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovio.wings.R;
import com.elnovio.wings.WingsDatabaseHelper;
import com.elnovio.wings.utility.AppPreferences;
import com.elnovio.wings.utility.AppUtils;
import com.elnovio.wings.viewlistners.LoadingDialog;
import com.normetix.api.SipProfile;

import java.util.HashMap;

public class OutboundSetting extends Activity implements View.OnClickListener {

    ImageView back_button, save_changes, iv_toggle_in_roaming, iv_local_toggle_swapping_proxies, iv_int_toggle_swapping_proxies;
    TextView tv_heading, tv_enable_int_roaming, tv_local_swapping_proxies, tv_int_swapping_proxies, tv_national_out_proxy_setting,
            tv_local_primary, tv_local_secondary, tv_int_national_out_proxy_setting, tv_int_primary, tv_int_secondary, tv_inter_message;
    EditText et_local_primary, et_local_secondary, et_int_primary, et_int_secondary;
    AppPreferences mPreferences;
    /**
     * Key of the edited account in the profile map, read from the "acc_acc_id" extra in onResume
     * and passed back to AccountSetting on every exit path.
     */
    String acc_id = "";
    /**
     * Profile being edited, looked up in onResume; every click branch and the receiver dereference
     * it, so it must be set before any click is handled.
     */
    SipProfile account = null;
    /**
     * Replaced by the map read from preferences in onResume; save puts the edited profile back and
     * persists the whole map.
     */
    HashMap<String, SipProfile> accountHashMap = new HashMap<>();

    /**
     * super.onBackPressed() already finishes this screen, so AccountSetting is started explicitly
     * with the same id, matching what the back button does.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent accountSetting = new Intent(OutboundSetting.this, AccountSetting.class);
        accountSetting.putExtra("acc_acc_id", acc_id);
        startActivity(accountSetting);
        OutboundSetting.this.finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_button:
                Intent accountSetting = new Intent(OutboundSetting.this, AccountSetting.class);
                accountSetting.putExtra("acc_acc_id", acc_id);
                startActivity(accountSetting);
                OutboundSetting.this.finish();
                break;

            // Save: show a loading dialog, write the selected proxy pair into the profile, persist
            // it in two places, then wait for a registration status broadcast.
            case R.id.save_changes:
                LoadingDialog.show(OutboundSetting.this, true, AppUtils.getLocalizedString(OutboundSetting.this, getString(R.string.string_registering_account)) + "");

                // The fields show addresses without the scheme, so it is added back here; a field
                // holding "p1" is stored as "sip:p1", matching the "sip:" stripped in onResume.
                String local_out_prop_pri = "sip:" + et_local_primary.getText().toString();
                String local_out_prop_sec = "sip:" + et_local_secondary.getText().toString();
                String int_out_prop_pri = "sip:" + et_int_primary.getText().toString();
                String int_out_prop_sec = "sip:" + et_int_secondary.getText().toString();

                // Only the pair selected by e is written to the profile; edits made to the other,
                // disabled pair are not saved. M is rebuilt from the selected pair in on-screen
                // order.
                if (account.e.equalsIgnoreCase("yes")) {

                    account.h = int_out_prop_pri;
                    account.i = int_out_prop_sec;
                    account.M = new String[]{int_out_prop_pri, int_out_prop_sec};
                } else {
                    account.j = local_out_prop_pri;
                    account.k = local_out_prop_sec;
                    account.M = new String[]{local_out_prop_pri, local_out_prop_sec};
                }
                // The provider row is addressed by the profile's u value and receives every column
                // from toContentValues, not just the proxy fields.
                getContentResolver().update(ContentUris.withAppendedId(
                        SipProfile.ACCOUNT_ID_URI_BASE, account.u),
                        account.toContentValues(), null, null);

                // The entry is stored under the profile's B value rather than acc_id, replacing
                // whatever profile was held under that key.
                accountHashMap.put(account.B, account);
                // The whole map is written back, so the other accounts loaded in onResume are
                // saved again unchanged.
                AppPreferences.putProfileMap("wings_accounts", accountHashMap);
                AppUtils.showAccountNotification(this);

                // Fallback close for the loading dialog: the receiver normally dismisses it when a
                // matching status arrives, and this timer closes it after 10000 ms if none does.
                try {
                    // close the loading dialog after 10 seconds
                    Handler handler = new Handler();
                    // onClick runs on the main thread, so this Handler is bound to the main looper
                    // and the dismiss runs on the UI thread.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialog.dismiss();
                        }
                    }, 10000);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // The roaming toggle flips e between "yes" and "no" and points M at the newly active
            // pair, but nothing is persisted until save; because onResume reloads the account from
            // preferences, an unsaved flip is lost when the screen resumes.
            case R.id.iv_toggle_int_roaming:
                // All four addresses are read so M can be set from whichever pair becomes active.
                local_out_prop_pri = "sip:" + et_local_primary.getText().toString();
                local_out_prop_sec = "sip:" + et_local_secondary.getText().toString();
                int_out_prop_pri = "sip:" + et_int_primary.getText().toString();
                int_out_prop_sec = "sip:" + et_int_secondary.getText().toString();
                // Same enable and colour pattern as onResume: the active pair's controls are
                // enabled in dark grey, the inactive pair's disabled in light_blue.
                if (account.e.equalsIgnoreCase("yes")) {

                    // if international roaming == yes
                    account.e = "no";
                    iv_toggle_in_roaming.setImageResource(R.drawable.toggle_off);
                    account.M = new String[]{local_out_prop_pri, local_out_prop_sec};
                    iv_local_toggle_swapping_proxies.setEnabled(true);
                    et_local_primary.setEnabled(true);
                    et_local_secondary.setEnabled(true);
                    et_local_primary.setTextColor(getResources().getColor(R.color.color_dark_grey_black));
                    et_local_secondary.setTextColor(getResources().getColor(R.color.color_dark_grey_black));
                    tv_local_swapping_proxies.setTextColor(getResources().getColor(R.color.color_dark_grey_black));
                    tv_local_primary.setTextColor(getResources().getColor(R.color.color_dark_grey_black));
                    tv_local_secondary.setTextColor(getResources().getColor(R.color.color_dark_grey_black));

                    iv_int_toggle_swapping_proxies.setEnabled(false);
                    et_int_primary.setEnabled(false);
                    et_int_secondary.setEnabled(false);
                    et_int_primary.setTextColor(getResources().getColor(R.color.light_blue));
                    et_int_secondary.setTextColor(getResources().getColor(R.color.light_blue));
                    tv_int_swapping_proxies.setTextColor(getResources().getColor(R.color.light_blue));
                    tv_int_primary.setTextColor(getResources().getColor(R.color.light_blue));
                    tv_int_secondary.setTextColor(getResources().getColor(R.color.light_blue));

                } else {
                    // if international roaming == no
                    account.e = "yes";
                    iv_toggle_in_roaming.setImageResource(R.drawable.toggle_on);
                    account.M = new String[]{int_out_prop_pri, int_out_prop_sec};
                    iv_local_toggle_swapping_proxies.setEnabled(false);
                    et_local_primary.setEnabled(false);
                    et_local_secondary.setEnabled(false);
                    et_local_primary.setTextColor(getResources().getColor(R.color.light_blue));
                    et_local_secondary.setTextColor(getResources().getColor(R.color.light_blue));
                    tv_local_swapping_proxies.setTextColor(getResources().getColor(R.color.light_blue));
                    tv_local_primary.setTextColor(getResources().getColor(R.color.light_blue));
                    tv_local_secondary.setTextColor(getResources().getColor(R.color.light_blue));

                    iv_int_toggle_swapping_proxies.setEnabled(true);
                    et_int_primary.setEnabled(true);
                    et_int_secondary.setEnabled(true);
                    et_int_primary.setTextColor(getResources().getColor(R.color.color_dark_grey_black));
                    et_int_secondary.setTextColor(getResources().getColor(R.color.color_dark_grey_black));

                    tv_int_swapping_proxies.setTextColor(getResources().getColor(R.color.color_dark_grey_black));
                    tv_int_primary.setTextColor(getResources().getColor(R.color.color_dark_grey_black));
                    tv_int_secondary.setTextColor(getResources().getColor(R.color.color_dark_grey_black));
                }
                break;
            // Swaps the first pair's primary and secondary in the fields and M, and flips f_3 so
            // the profile records the swapped state.
            case R.id.iv_local_toggle_swapping_proxies:
                local_out_prop_pri = "sip:" + et_local_primary.getText().toString();
                local_out_prop_sec = "sip:" + et_local_secondary.getText().toString();
                // The unprefixed texts are kept separately so the visible fields can be swapped
                // without gaining a "sip:" prefix.
                String swap_local_out_prop_pri = et_local_primary.getText().toString();
                String swap_local_out_prop_sec = et_local_secondary.getText().toString();

                if (account.f_3.equalsIgnoreCase("yes")) {
                    // if swap proxy == yes
                    account.f_3 = "no";
                } else {
                    // if swap proxy == no
                    account.f_3 = "yes";
                }
                // Example: primary "p1" and secondary "p2" become primary "p2" and secondary "p1",
                // and M becomes {"sip:p2", "sip:p1"}. A later save rebuilds M from the fields in
                // the same swapped order, and a second press swaps back and flips f_3 again.
                et_local_primary.setText(swap_local_out_prop_sec);
                et_local_secondary.setText(swap_local_out_prop_pri);
                account.M = new String[]{local_out_prop_sec, local_out_prop_pri};
                break;
            // Same swap for the second pair, recorded in g instead of f_3.
            case R.id.iv_int_toggle_swapping_proxies:
                int_out_prop_pri = "sip:" + et_int_primary.getText().toString();
                int_out_prop_sec = "sip:" + et_int_secondary.getText().toString();
                String swap_int_out_prop_pri = et_int_primary.getText().toString();
                String swap_int_out_prop_sec = et_int_secondary.getText().toString();

                if (account.g.equalsIgnoreCase("yes")) {
                    // if swap proxy == yes
                    account.g = "no";
                } else {
                    // if swap proxy == no
                    account.g = "yes";
                }

                et_int_primary.setText(swap_int_out_prop_sec);
                et_int_secondary.setText(swap_int_out_prop_pri);
                // M takes this pair's order even if the roaming toggle has made the other pair
                // active; save later rebuilds M from the active pair.
                account.M = new String[]{int_out_prop_sec, int_out_prop_pri};

                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wings_ui_outbound_setting);

        // AppUtils.setStatusBarColor is called only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppUtils.setStatusBarColor(OutboundSetting.this, getResources().getString(R.string.status_bar_color));
        }

        back_button = findViewById(R.id.back_button);
        save_changes = findViewById(R.id.save_changes);
        iv_toggle_in_roaming = findViewById(R.id.iv_toggle_int_roaming);
        iv_local_toggle_swapping_proxies = findViewById(R.id.iv_local_toggle_swapping_proxies);
        iv_int_toggle_swapping_proxies = findViewById(R.id.iv_int_toggle_swapping_proxies);

        tv_inter_message = findViewById(R.id.tv_inter_message);
        tv_heading = findViewById(R.id.tv_heading);
        tv_enable_int_roaming = findViewById(R.id.tv_enable_int_roaming);
        tv_local_swapping_proxies = findViewById(R.id.tv_local_swapping_proxies);
        tv_int_swapping_proxies = findViewById(R.id.tv_int_swapping_proxies);
        tv_national_out_proxy_setting = findViewById(R.id.tv_national_out_proxy_setting);
        tv_local_primary = findViewById(R.id.tv_local_primary);
        tv_local_secondary = findViewById(R.id.tv_local_secondary);
        tv_int_national_out_proxy_setting = findViewById(R.id.tv_int_national_out_proxy_setting);
        tv_int_primary = findViewById(R.id.tv_int_primary);
        tv_int_secondary = findViewById(R.id.tv_int_secondary);

        et_local_primary = findViewById(R.id.et_local_primary);
        et_local_secondary = findViewById(R.id.et_local_secondary);
        et_int_primary = findViewById(R.id.et_int_primary);
        et_int_secondary = findViewById(R.id.et_int_secondary);


        // All five clickable views share this activity as their listener; onClick dispatches on
        // the view id.
        back_button.setOnClickListener(this);
        save_changes.setOnClickListener(this);
        iv_toggle_in_roaming.setOnClickListener(this);
        iv_local_toggle_swapping_proxies.setOnClickListener(this);
        iv_int_toggle_swapping_proxies.setOnClickListener(this);
    }

    /**
     * A new receiver is created and registered in each onResume and unregistered in the matching
     * onPause, so it only listens while the screen is in the foreground.
     */
    private BroadcastReceiver mBroadcastReceiver;

    @Override
    protected void onPause() {
        super.onPause();
        // Relies on onResume having registered this receiver; both always run as a pair in the
        // activity lifecycle.
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mPreferences = AppPreferences.getInstance(OutboundSetting.this);
        // The intent must carry extras with "acc_acc_id"; getExtras() returns null when the intent
        // has none.
        acc_id = getIntent().getExtras().getString("acc_acc_id");

        accountHashMap = mPreferences.getProfileMap("wings_accounts");
        // If no profile is stored under acc_id, account is null and the field reads below would
        // throw.
        account = accountHashMap.get(acc_id);

        // Every label is reset on each resume through AppUtils.getLocalizedString, so a language
        // change shows up when the screen returns.
        tv_inter_message.setText(AppUtils.getLocalizedString(OutboundSetting.this, getString(R.string.string_international_alert)));
        tv_heading.setText(AppUtils.getLocalizedString(OutboundSetting.this, getString(R.string.string_out_bound_proxy)));
        tv_enable_int_roaming.setText(AppUtils.getLocalizedString(OutboundSetting.this, getString(R.string.string_enable_int_roaming)));
        tv_local_swapping_proxies.setText(AppUtils.getLocalizedString(OutboundSetting.this, getString(R.string.string_swapping_proxies)));
        tv_int_swapping_proxies.setText(AppUtils.getLocalizedString(OutboundSetting.this, getString(R.string.string_swapping_proxies)));
        tv_national_out_proxy_setting.setText(AppUtils.getLocalizedString(OutboundSetting.this, getString(R.string.string_national_outbound_proxy_setting)));
        tv_local_primary.setText(AppUtils.getLocalizedString(OutboundSetting.this, getString(R.string.string_primary)));
        tv_local_secondary.setText(AppUtils.getLocalizedString(OutboundSetting.this, getString(R.string.string_secondary)));
        tv_int_national_out_proxy_setting.setText(AppUtils.getLocalizedString(OutboundSetting.this, getString(R.string.string_int_national_outbound_proxy_setting)));
        tv_int_primary.setText(AppUtils.getLocalizedString(OutboundSetting.this, getString(R.string.string_primary)));
        tv_int_secondary.setText(AppUtils.getLocalizedString(OutboundSetting.this, getString(R.string.string_secondary)));

        // Initial layout from the stored flag: "yes" (any case) enables the second pair and greys
        // the first; any other value does the reverse.
        if (account.e.equalsIgnoreCase("yes")) {
            // if international roaming == yes
            iv_toggle_in_roaming.setImageResource(R.drawable.toggle_on);

            iv_local_toggle_swapping_proxies.setEnabled(false);
            et_local_primary.setEnabled(false);
            et_local_secondary.setEnabled(false);
            et_local_primary.setTextColor(getResources().getColor(R.color.light_blue));
            et_local_secondary.setTextColor(getResources().getColor(R.color.light_blue));
            tv_local_swapping_proxies.setTextColor(getResources().getColor(R.color.light_blue));
            tv_local_primary.setTextColor(getResources().getColor(R.color.light_blue));
            tv_local_secondary.setTextColor(getResources().getColor(R.color.light_blue));

            iv_int_toggle_swapping_proxies.setEnabled(true);
            et_int_primary.setEnabled(true);
            et_int_secondary.setEnabled(true);
            et_int_primary.setTextColor(getResources().getColor(R.color.color_dark_grey_black));
            et_int_secondary.setTextColor(getResources().getColor(R.color.color_dark_grey_black));
            tv_int_swapping_proxies.setTextColor(getResources().getColor(R.color.color_dark_grey_black));
            tv_int_primary.setTextColor(getResources().getColor(R.color.color_dark_grey_black));
            tv_int_secondary.setTextColor(getResources().getColor(R.color.color_dark_grey_black));
        } else { // if international roaming == no
            iv_toggle_in_roaming.setImageResource(R.drawable.toggle_off);

            iv_local_toggle_swapping_proxies.setEnabled(true);
            et_local_primary.setEnabled(true);
            et_local_secondary.setEnabled(true);
            et_local_primary.setTextColor(getResources().getColor(R.color.color_dark_grey_black));
            et_local_secondary.setTextColor(getResources().getColor(R.color.color_dark_grey_black));
            tv_local_swapping_proxies.setTextColor(getResources().getColor(R.color.color_dark_grey_black));
            tv_local_primary.setTextColor(getResources().getColor(R.color.color_dark_grey_black));
            tv_local_secondary.setTextColor(getResources().getColor(R.color.color_dark_grey_black));

            iv_int_toggle_swapping_proxies.setEnabled(false);
            et_int_primary.setEnabled(false);
            et_int_secondary.setEnabled(false);
            et_int_primary.setTextColor(getResources().getColor(R.color.light_blue));
            et_int_secondary.setTextColor(getResources().getColor(R.color.light_blue));
            tv_int_swapping_proxies.setTextColor(getResources().getColor(R.color.light_blue));
            tv_int_primary.setTextColor(getResources().getColor(R.color.light_blue));
            tv_int_secondary.setTextColor(getResources().getColor(R.color.light_blue));
        }

        // replace removes every "sip:" occurrence, so "sip:p1" is shown as "p1"; save adds the
        // prefix back.
        et_local_primary.setText(account.j.replace("sip:", ""));
        et_local_secondary.setText(account.k.replace("sip:", ""));
        et_int_primary.setText(account.h.replace("sip:", ""));
        et_int_secondary.setText(account.i.replace("sip:", ""));

        // Handles the registration status broadcast that follows a save; it also fires for
        // broadcasts sent while no save is pending.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    System.out.println("***************************** A");
                    // The status is read from the database rather than the intent, under the
                    // "account_f_status" key.
                    String account_status = new WingsDatabaseHelper(OutboundSetting.this).getDataValue("account_f_status");
                    // Only a status containing this account's v value counts; anything else leaves
                    // the dialog open for the 10-second timer.
                    if (account_status.contains(account.v)) {
                        LoadingDialog.dismiss();
                        // A status containing "Forbidden : " keeps the user on this screen with an
                        // error dialog so the proxies can be corrected; any other matching status
                        // returns to AccountSetting.
                        if (account_status.contains("Forbidden : ")) {
                            String error_msg = AppUtils.getLocalizedString(OutboundSetting.this, getString(R.string.string_error));
                            String reg_error = AppUtils.getLocalizedString(OutboundSetting.this, getString(R.string.string_ac_not_reg));
                            String ok = AppUtils.getLocalizedString(OutboundSetting.this, getString(R.string.string_ok));
                            AppUtils.showOkDialog(OutboundSetting.this, error_msg, reg_error, ok);
                        } else {
                            Intent accountSetting = new Intent(OutboundSetting.this, AccountSetting.class);
                            accountSetting.putExtra("acc_acc_id", acc_id);
                            startActivity(accountSetting);
                            OutboundSetting.this.finish();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Listens only for the "broad_reg" action.
        IntentFilter intentFilter = new IntentFilter("broad_reg");
        registerReceiver(mBroadcastReceiver, intentFilter);
    }
}
