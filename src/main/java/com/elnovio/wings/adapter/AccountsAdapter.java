/*
 * List adapter for the AddedAccounts screen: one row per SipProfile, with a status label and icon
 * and a radio button marking the default account. getView takes the row's status from the
 * deactivated-accounts preference list and the static TabsViewPagerFragmentActivity.profileStates.
 * A radio click writes the chosen profile to AppPreferences, refreshes the activity, and posts a
 * ProfileInstanceIdTask after two seconds. buildAccountStatus maps a registration state read from
 * a content provider to text, color and icon.
 */
package com.elnovio.wings.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnovio.wings.R;
import com.elnovio.wings.ui.AddedAccounts;
import com.elnovio.wings.ui.ProfileInstanceIdTask;
import com.elnovio.wings.ui.TabsViewPagerFragmentActivity;
import com.elnovio.wings.utility.AppPreferences;
import com.elnovio.wings.utility.AppUtils;
import com.normetix.api.SipProfile;
import com.normetix.api.SipProfileState;

import java.util.ArrayList;

public final class AccountsAdapter extends BaseAdapter {

    /**
     * Matched against each profile's v, ignoring case, to pick the row whose radio is shown
     * selected.
     */
    String selectedUsername = "";
    /**
     * Held by reference, so changes the caller makes to the list show up in getCount, getItem and
     * getView.
     */
    ArrayList<SipProfile> profiles;
    AddedAccounts activity;
    boolean ready;
    private Context context;

    /**
     * Constructor
     *
     * @param aProfileArray profile used to fill data
     */
    public AccountsAdapter(AddedAccounts act, ArrayList<SipProfile> aProfileArray, String username) {
        profiles = aProfileArray;
        context = act;
        activity = act;
        selectedUsername = username;
        ready = true;
        SharedPreferences.Editor editor;
        // Stores the username in a private preferences file named "ac_username". commit writes
        // synchronously on the calling thread each time an adapter is built.
        SharedPreferences settings = context.getSharedPreferences("ac_username", Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.putString("ac_username", selectedUsername);
        editor.commit();
    }

    /**
     * Starts from the inactive text, inactive color and yellow icon, then queries the status URI
     * with accountName appended. A missing row, a null cursor or any exception while reading keeps
     * profileState null, and the default is returned. An inactive state also keeps the default.
     * Only an active state refines the result below.
     */
    private AccountStatus buildAccountStatus(final Context context, final String accountName) {
        AccountStatus accountStatus = new AccountStatus();
        accountStatus.active = false;
        accountStatus.text = context.getString(R.string.acct_inactive);
        Resources r = context.getResources();
        accountStatus.color = r.getColor(R.color.account_inactive);
        accountStatus.iconRes = R.drawable.ic_indicator_yellow;

        Uri.Builder builder = SipProfile.ACCOUNT_STATUS_ID_URI_BASE.buildUpon();
        builder.appendEncodedPath(String.valueOf(accountName));
        SipProfileState profileState = null;
        // The cursor is closed in finally even if SipProfileState's constructor throws. That
        // exception is swallowed and profileState stays null.
        Cursor c = context.getContentResolver().query(builder.build(), null, null, null, null);
        try {
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                profileState = new SipProfileState(c);
            }
        } catch (Exception e) {

        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (profileState != null && profileState.active) {
            // A non-negative stackId starts from "unregistered". It then becomes "registered" at
            // once when regUri is empty, or follows the status code when hasAddedStatus() is true.
            if (profileState.stackId >= 0) {
                accountStatus.text = context.getString(R.string.acct_unregistered);
                accountStatus.color = r.getColor(R.color.account_unregistered);
                accountStatus.iconRes = R.drawable.ic_indicator_yellow;

                // An empty regUri counts as registered without looking at statusCode.
                if (!TextUtils.isEmpty(profileState.regUri)) {
                    // If hasAddedStatus() is false, the "unregistered" values set above are kept.
                    if (profileState.hasAddedStatus()) {
                        String errorExtra = profileState.statusText;
                        switch (profileState.statusCode) {
                            // Within this switch, only 200 with expires above zero marks the account
                            // active.
                            case 200: {
                                // For example, status 200 with expires 3600 marks the account
                                // registered with the "on" icon, while 200 with expires 0 leaves
                                // it unregistered.
                                if (profileState.expires > 0) {
                                    accountStatus.text = context.getString(R.string.acct_registered);
                                    accountStatus.color = r.getColor(R.color.account_valid);
                                    accountStatus.iconRes = R.drawable.ic_indicator_on;
                                    accountStatus.active = true;
                                } else {
                                    accountStatus.text = context.getString(R.string.acct_unregistered);
                                    accountStatus.color = r.getColor(R.color.account_unregistered);
                                    accountStatus.iconRes = R.drawable.ic_indicator_yellow;
                                }
                                break;
                            }
                            // 100 and 183 are SIP provisional responses and show "registering".
                            // The -1 case shows the same text with the inactive color. Any other
                            // code, such as 403, shows the error text followed by " - " and
                            // statusText in red.
                            case 100:
                            case 183:
                                accountStatus.text = context.getString(R.string.acct_registering);
                                accountStatus.color = r.getColor(R.color.account_unregistered);
                                accountStatus.iconRes = R.drawable.ic_indicator_yellow;
                                break;
                            case -1:
                                accountStatus.text = context.getString(R.string.acct_registering);
                                accountStatus.color = r.getColor(R.color.account_inactive);
                                accountStatus.iconRes = R.drawable.ic_indicator_yellow;
                                break;
                            default:
                                accountStatus.text = context.getString(R.string.acct_regerror) + " - " + errorExtra;
                                accountStatus.color = r.getColor(R.color.account_error);
                                accountStatus.iconRes = R.drawable.ic_indicator_red;
                                break;
                        }
                    }
                } else {
                    accountStatus.text = context.getString(R.string.acct_registered);
                    accountStatus.color = r.getColor(R.color.account_valid);
                    accountStatus.iconRes = R.drawable.ic_indicator_on;
                    accountStatus.active = true;
                }
            } else {
                // With stackId below zero, the icon changes only when hasAddedStatus() is false; otherwise the yellow
                // icon stays with the error color.
                if (profileState.hasAddedStatus()) {
                    // The icon is not changed here, so the default yellow icon stays next to the
                    // error color.
                    accountStatus.text = context.getString(R.string.acct_regfailed);
                    accountStatus.color = r.getColor(R.color.account_error);
                } else {
                    accountStatus.text = context.getString(R.string.acct_registering);
                    accountStatus.color = r.getColor(R.color.account_inactive);
                    accountStatus.iconRes = R.drawable.ic_indicator_yellow;
                }

            }
        }
        return accountStatus;
    }

    @Override
    public int getCount() {
        return profiles.size();
    }

    @Override
    public Object getItem(int position) {
        return profiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Not implemented
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View resultViewItem;

        // A recycled convertView is reused. The listener, icons and text are set again below, so a
        // recycled row does not keep old bindings. Inflating with a null parent ignores the
        // layout_ parameters on the row's root.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            resultViewItem = inflater.inflate(R.layout.wings_ui_row_accounts_adapter, null);
        } else {
            resultViewItem = convertView;
        }
        final ImageView defaultaccount = resultViewItem.findViewById(R.id.default_account);
        // A new listener is attached on each bind and captures this call's position.
        defaultaccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the profile as deactivated if any stored deactivated profile's v matches,
                // ignoring case. The loop keeps scanning after a match. The list is indexed
                // through activity.profiles, so position must also be valid there.
                ArrayList<SipProfile> deactivatedProfiles = AppPreferences.getInstance(activity).getProfileList("deactivated_accounts");

                boolean deactivated = false;
                for (int i = 0; i < deactivatedProfiles.size(); i++) {
                    if (deactivatedProfiles.get(i).v.equalsIgnoreCase(activity.profiles.get(position).v)) {
                        deactivated = true;
                    }
                }
                if (deactivated) {
                    Toast.makeText(activity, "" + AppUtils.getLocalizedString(activity, activity.getString(R.string.string_deactivate_not_default)), Toast.LENGTH_SHORT).show();
                    return;
                }
                // A deactivated account or no network ends the click before any preference is
                // written.
                if (!AppUtils.isNetworkAvailable(activity)) {
                    Toast.makeText(activity, "" + AppUtils.getLocalizedString(activity, activity.getString(R.string.string_no_internet_connection)), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The chosen profile's fields go into preferences before refreshAccountList runs.
                activity.currentUsername = activity.profiles.get(position).v;
                AppPreferences.putString("ac_username", activity.currentUsername);
                AppPreferences.putString("default_account", activity.profiles.get(position).d);
                AppPreferences.putString("ac_username", activity.profiles.get(position).v);
                AppPreferences.putString("ac_password", activity.profiles.get(position).R);
                AppPreferences.putString("acc_acc_id", "" + activity.profiles.get(position).u);
                activity.refreshAccountList();
                // The account notification is shown only when more than one profile exists.
                if (activity.profiles.size() > 1)
                    AppUtils.showAccountNotification(activity);
                // Handler() binds to the looper of the thread running onClick, which is the UI
                // thread. The task runs 2000 ms later with this row's position.
                new Handler().postDelayed(new ProfileInstanceIdTask(activity, position), 2000);
            }
        });

        final TextView accountName = resultViewItem.findViewById(R.id.account_name);
        final ImageView accountStatusImage = resultViewItem.findViewById(R.id.account_status);
        try {
            buildAccountStatus(context, profiles.get(position).B);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Row binding sits in finally, so it runs whether or not the status query above threw.
            Resources r = context.getResources();

            // Deactivation is checked first and overrides registration state.
            ArrayList<String> deactive_accounts = AppPreferences.getInstance(context).getProfileNames("deactivated_accounts");
            AccountStatus accountStatus = new AccountStatus();
            // A null entry skips all binding below, leaving the row's views as they were.
            if (profiles.get(position) != null) {
                if (deactive_accounts.contains(profiles.get(position).v)) {
                    accountStatus.color = r.getColor(R.color.account_error);
                    accountStatus.text = AppUtils.getLocalizedString(context, context.getString(R.string.string_deactivated));
                    accountStatusImage.setImageResource(R.drawable.ic_deactivated);
                } else {
                    boolean registered = false;
                    // Registered when any state's displayName matches v, ignoring case. "" + s.displayName turns a
                    // null into "null".
                    for (SipProfileState s : TabsViewPagerFragmentActivity.profileStates) {
                        if (profiles.get(position).v.equalsIgnoreCase("" + s.displayName)) {
                            registered = true;
                        }

                    }
                    if (registered) {
                        accountStatus.color = r.getColor(R.color.account_valid);
                        accountStatus.text = AppUtils.getLocalizedString(context, context.getString(R.string.string_active));
                        accountStatusImage.setImageResource(R.drawable.ic_registered);
                    } else {
                        accountStatus.color = r.getColor(R.color.account_error);
                        accountStatus.text = AppUtils.getLocalizedString(context, context.getString(R.string.string_inactive));
                        accountStatusImage.setImageResource(R.drawable.ic_unregistered);
                    }
                }
                // Inserts a space after each "+91", so "+911234567890" becomes "+91 1234567890".
                accountName.setText(profiles.get(position).v.replace("+91", "+91" + " "));
                accountName.setTextSize(14);
                accountName.setTextColor(Color.parseColor("#808080"));
                // Resets to the unselected radio first, so a recycled row cannot keep a selected
                // radio from another profile.
                defaultaccount.setImageResource(R.drawable.radio_button);

                if (profiles.get(position).v.equalsIgnoreCase(selectedUsername)) {
                    defaultaccount.setImageResource(R.drawable.radio_button_selected);
                    accountName.setTextSize(14);
                    accountName.setTextColor(Color.parseColor("#000000"));
                }
            }
        }


        return resultViewItem;
    }

    /***** Data classes ******/
    public final class AccountStatus {
        public int color;
        public String text;
        public int iconRes;
        /**
         * In buildAccountStatus, true only for the registered outcomes: status 200 with expires
         * above zero, or an empty regUri.
         */
        public boolean active;
    }
}
