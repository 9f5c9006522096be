/*
 * A horizontal layout with one text view that shows the v value of the account chosen by
 * getSelectedAccount, each time the view is attached to a window. The choice reads two app
 * preferences and queries SipProfile with DBProvider's full projection. Because it runs on attach,
 * a changed preference shows only after the view is attached again.
 */
package com.normetix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnovio.wings.utility.AppPreferences;
import com.normetix.api.SipProfile;
import com.normetix.db.DBProvider;

import java.util.ArrayList;

/**
 * Shows the account calls go out from: the default account (app preference acc_acc_id, the row
 * id, else ac_username, the user name), else the first active account.
 */
public class AccountChooserButton extends LinearLayout {

    private final TextView accountText;

    public AccountChooserButton(Context context) {
        this(context, null);
    }

    public AccountChooserButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        accountText = new TextView(context);
        addView(accountText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        SipProfile account = getSelectedAccount();
        // An empty string is shown when no account is found or its v is null.
        accountText.setText(account == null || account.v == null ? "" : account.v);
    }

    /**
     * The default account, else the first active one; null when no account is stored.
     */
    public SipProfile getSelectedAccount() {
        Context context = getContext();
        // Called for its effect before the static getString reads; its return value is not used.
        AppPreferences.getInstance(context);
        String accountId = AppPreferences.getString("acc_acc_id");
        // Only an all-digit id is parsed, so a blank or non-numeric preference goes straight to
        // the account list; for example, " 12 " trims to 12.
        if (accountId != null && accountId.trim().matches("\\d+")) {
            SipProfile account = SipProfile.getAccount(context, Long.parseLong(accountId.trim()), DBProvider.ACCOUNT_FULL_PROJECTION);
            // The account is used only when its u is not -1; otherwise the active-account list
            // decides.
            if (account.u != -1) {
                return account;
            }
        }
        ArrayList<SipProfile> accounts = SipProfile.getAccounts(context, true, DBProvider.ACCOUNT_FULL_PROJECTION);
        if (accounts.isEmpty()) {
            return null;
        }
        String username = AppPreferences.getString("ac_username");
        if (username != null && username.length() > 0) {
            for (SipProfile account : accounts) {
                // The user-name preference is compared with v ignoring case; for example, "abc"
                // selects an account whose v is "ABC".
                if (username.equalsIgnoreCase(account.v)) {
                    return account;
                }
            }
        }
        // With no user-name match, the first listed account is used.
        return accounts.get(0);
    }
}
