/*
 * Reads one row of the account-state table into public fields and answers from them whether the
 * account can carry calls. The constructor reads only the columns the cursor actually holds, so a
 * narrow projection leaves the other fields at their defaults: stackId, statusCode and addedStatus
 * at -1, expires at 0, strings null and active false. The cursor must already be on a row, and the
 * object keeps no reference to it. canPlaceCalls and hasAddedStatus work only from those fields,
 * and displayNameComparator orders a list of states for display.
 */
package com.normetix.api;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.Comparator;

/**
 * The registration state of one account: a row of the account-state table of DBProvider (Uri
 * SipProfile.ACCOUNT_STATUS_URI), written by the SIP service. One row per account, keyed by the account's row id.
 */
public class SipProfileState {

    // Columns of the account-state table
    /** The account's row id (SipProfile.u); primary key. */
    public static final String ACCOUNT_ID = "id";
    /** The account's id uri (SipProfile.B); SipProfile.ACCOUNT_STATUS_ID_URI_BASE + B selects the row. */
    public static final String ACC_ID = "acc_id";
    /** The account's user name (SipProfile.v). */
    public static final String DISPLAY_NAME = "display_name";
    /** 1 when the account is active. */
    public static final String ACTIVE = "active";
    /** Id of the account in the SIP stack, -1 while it is not added. */
    public static final String STACK_ID = "stack_id";
    /** Registrar uri (SipProfile.C); empty when the account needs no registration. */
    public static final String REG_URI = "reg_uri";
    /** Outcome of adding the account to the stack: -1 not tried yet, 0 added, else the error. */
    public static final String ADDED_STATUS = "added_status";
    /** Last SIP status code of the registration: 200, 100/183 while registering, -1 none. */
    public static final String STATUS_CODE = "status_code";
    /** Text of that status (the reason phrase). */
    public static final String STATUS_TEXT = "status_text";
    /** Seconds the registration holds; more than 0 means registered. */
    public static final String EXPIRES = "expires";

    /** Every column, in table order. */
    public static final String[] FULL_PROJECTION = new String[] {
            ACCOUNT_ID, ACC_ID, DISPLAY_NAME, ACTIVE, STACK_ID, REG_URI, ADDED_STATUS,
            STATUS_CODE, STATUS_TEXT, EXPIRES
    };

    /** Active account. */
    public boolean active;
    /** Stack id, >= 0 once the account is added to the stack. */
    public int stackId = -1;
    /** Registrar uri. */
    public String regUri;
    /** SIP status code of the registration. */
    public int statusCode = -1;
    /** Status text. */
    public String statusText;
    /** Expires; > 0 when registered. */
    public int expires;
    /** The account's user name. */
    public String displayName;

    /**
     * Private and read only through hasAddedStatus. The -1 default matches the column default, so
     * a row never updated by the stack reads as not tried, and so does a cursor without the
     * column.
     */
    private int addedStatus = -1;

    /**
     * getColumnIndex returns -1 for a column missing from the projection, so each field is set
     * only when its column is present and an absent column never throws.
     */
    public SipProfileState(Cursor c) {
        int idx = c.getColumnIndex(ACTIVE);
        if (idx >= 0) {
            // Only exactly 1 counts as active; 0, 2 or a null cell (which getInt reads as 0) all
            // give false.
            active = c.getInt(idx) == 1;
        }
        idx = c.getColumnIndex(STACK_ID);
        if (idx >= 0) {
            stackId = c.getInt(idx);
        }
        idx = c.getColumnIndex(REG_URI);
        if (idx >= 0) {
            regUri = c.getString(idx);
        }
        idx = c.getColumnIndex(ADDED_STATUS);
        if (idx >= 0) {
            addedStatus = c.getInt(idx);
        }
        idx = c.getColumnIndex(STATUS_CODE);
        if (idx >= 0) {
            statusCode = c.getInt(idx);
        }
        idx = c.getColumnIndex(STATUS_TEXT);
        if (idx >= 0) {
            statusText = c.getString(idx);
        }
        idx = c.getColumnIndex(EXPIRES);
        if (idx >= 0) {
            expires = c.getInt(idx);
        }
        idx = c.getColumnIndex(DISPLAY_NAME);
        if (idx >= 0) {
            displayName = c.getString(idx);
        }
    }

    /**
     * Whether adding the account to the stack was tried (with stackId >= 0 it succeeded).
     */
    public boolean hasAddedStatus() {
        return addedStatus != -1;
    }

    /**
     * Whether calls can go through the account: active, in the stack and registered (or needing
     * no registration).
     */
    public boolean canPlaceCalls() {
        // This check comes before the registrar test, so an account with no registrar still can't
        // place calls until the stack has added it.
        if (!active || stackId < 0) {
            return false;
        }
        // With regUri null or "" there is no registration to wait for, so the account is usable as
        // soon as it is active and in the stack.
        if (TextUtils.isEmpty(regUri)) {
            return true;
        }
        // Both tests are needed. For example, statusCode 200 with expires 0 gives false, and so
        // does 183 with expires 3600.
        return statusCode == 200 && expires > 0;
    }

    /**
     * Orders states by the account's user name, ignoring case.
     */
    public static Comparator<SipProfileState> displayNameComparator() {
        return new Comparator<SipProfileState>() {
            @Override
            public int compare(SipProfileState s1, SipProfileState s2) {
                // A null name is compared as "", so states without a name sort before every named
                // one.
                String n1 = s1.displayName == null ? "" : s1.displayName;
                String n2 = s2.displayName == null ? "" : s2.displayName;
                return n1.compareToIgnoreCase(n2);
            }
        };
    }
}
