/*
 * Maps a SIP account between three forms: a Cursor row from the accounts provider (private
 * constructor), ContentValues for writing (toContentValues), and the object Gson stores.
 * getAccounts and getAccount query the provider with a caller-chosen projection and fill only
 * those columns. A profile read with a narrow projection is therefore partial, and toContentValues
 * would write its missing columns as null or defaults.
 */
package com.normetix.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * A SIP account. Stored as a row of the accounts table of DBProvider, and as JSON by Gson in the
 * app's preferences, so the instance field names are the keys of the stored JSON.
 */
public class SipProfile {

    /** Insert Uri of the accounts table. */
    public static final Uri ACCOUNT_URI = Uri.parse("content://com.elnovio_wings.db/accounts");
    /** Base of the Uri of one account: ContentUris.withAppendedId(ACCOUNT_ID_URI_BASE, u). */
    public static final Uri ACCOUNT_ID_URI_BASE = Uri.parse("content://com.elnovio_wings.db/accounts/");
    /** All account-state rows. */
    public static final Uri ACCOUNT_STATUS_URI = Uri.parse("content://com.elnovio_wings.db/accounts_status");
    /** Base of the Uri of one account's state, to which the account's B is appended encoded. */
    public static final Uri ACCOUNT_STATUS_ID_URI_BASE = Uri.parse("content://com.elnovio_wings.db/accounts_status/");

    // Columns of the accounts table
    public static final String FIELD_ID = "id";
    /**
     * Written as 1 by toContentValues; getAccounts with activeOnly matches this column against the
     * text 1.
     */
    public static final String FIELD_ACTIVE = "active";
    public static final String FIELD_WIZARD = "wizard";
    public static final String FIELD_DISPLAY_NAME = "display_name";
    public static final String FIELD_ACC_ID = "acc_id";
    public static final String FIELD_REG_URI = "reg_uri";
    public static final String FIELD_PROXY = "proxy";
    public static final String FIELD_REALM = "realm";
    public static final String FIELD_USERNAME = "username";
    public static final String FIELD_SCHEME = "scheme";
    public static final String FIELD_DATATYPE = "datatype";
    public static final String FIELD_DATA = "data";
    public static final String FIELD_TRANSPORT = "transport";
    public static final String FIELD_USE_INSTANCE_ID = "use_instance_id";
    public static final String FIELD_INSTANCE_ID = "instance_id";
    public static final String FIELD_USE_OUTBOUND = "use_outbound";
    public static final String FIELD_LABEL = "label";
    public static final String FIELD_ROAMING = "roaming";
    public static final String FIELD_SWAP_LOCAL = "swap_local";
    public static final String FIELD_SWAP_INTERNATIONAL = "swap_international";
    public static final String FIELD_INT_PROXY = "int_proxy";
    public static final String FIELD_INT_SEC_PROXY = "int_sec_proxy";
    public static final String FIELD_LOCAL_PROXY = "local_proxy";
    public static final String FIELD_LOCAL_SEC_PROXY = "local_sec_proxy";
    public static final String FIELD_PASSWORD_COPY = "password_copy";
    public static final String FIELD_SERVER = "server";
    public static final String FIELD_RAW_PROXY = "raw_proxy";

    /** The proxies M are stored as one text, joined by this separator. */
    private static final String PROXIES_SEPARATOR = "|";

    /** Row id; -1 while the account is not stored. */
    public long u = -1;
    /** SIP user name, also the account's label in lists. */
    public String v;
    /** Id of the wizard that made the account ("BASIC", "EXPERT"). */
    public String w;
    /** Transport (1 = UDP). */
    public int x = 1;
    /** Account id uri "&lt;sip:user@host&gt;". */
    public String B;
    /** Registrar uri "sip:server[:port]". */
    public String C;
    /** Outbound proxies "sip:host:port". */
    public String[] M;
    /** Realm of the credential ("*" = any). */
    public String N;
    /** Authentication user name. */
    public String O;
    /** Authentication scheme ("Digest"). */
    public String P;
    /** Type of R (0 = plain password). */
    public int Q;
    /** The password. */
    public String R;
    /** Whether a +sip.instance id is sent. */
    public boolean ac;
    /** The instance id "&lt;urn:uuid:...&gt;". */
    public String ad;

    // Set by the app, not by the SIP layer
    /** Use the outbound proxy, "yes"/"no". */
    public String b;
    /** Account label or number. */
    public String d;
    /** International roaming, "yes"/"no". */
    public String e;
    /** Swap the local proxies, "yes"/"no". */
    public String f_3;
    /** Swap the international proxies, "yes"/"no". */
    public String g;
    /** International primary proxy. */
    public String h;
    /** International secondary proxy. */
    public String i;
    /** Local primary proxy. */
    public String j;
    /** Local secondary proxy. */
    public String k;
    /** Copy of the password. */
    public String l;
    /** Server or domain text. */
    public String m;
    /** Raw proxy "host:port". */
    public String n;

    /**
     * Every field keeps its declared default: u -1, x 1, Q 0, ac false, the rest null.
     */
    public SipProfile() {
    }

    /**
     * Reads the columns the cursor holds; the others keep their defaults.
     */
    private SipProfile(Cursor c) {
        int idx = c.getColumnIndex(FIELD_ID);
        // Each column is read only if the cursor has it; without an id column u stays -1 even for
        // a stored row.
        if (idx >= 0) {
            u = c.getLong(idx);
        }
        v = readString(c, FIELD_DISPLAY_NAME, v);
        w = readString(c, FIELD_WIZARD, w);
        idx = c.getColumnIndex(FIELD_TRANSPORT);
        if (idx >= 0) {
            x = c.getInt(idx);
        }
        B = readString(c, FIELD_ACC_ID, B);
        C = readString(c, FIELD_REG_URI, C);
        idx = c.getColumnIndex(FIELD_PROXY);
        // A NULL proxy column leaves M as it was, null for a new object.
        if (idx >= 0 && !c.isNull(idx)) {
            String proxies = c.getString(idx);
            // TextUtils.split takes a regular expression, so the | is escaped;
            // "sip:a:5060|sip:b:5060" gives two entries and an empty text gives an empty array.
            M = TextUtils.isEmpty(proxies) ? new String[0] : TextUtils.split(proxies, "\\" + PROXIES_SEPARATOR);
        }
        N = readString(c, FIELD_REALM, N);
        O = readString(c, FIELD_USERNAME, O);
        P = readString(c, FIELD_SCHEME, P);
        idx = c.getColumnIndex(FIELD_DATATYPE);
        if (idx >= 0) {
            Q = c.getInt(idx);
        }
        R = readString(c, FIELD_DATA, R);
        idx = c.getColumnIndex(FIELD_USE_INSTANCE_ID);
        if (idx >= 0) {
            // Only 1 means true; any other stored number reads as false.
            ac = c.getInt(idx) == 1;
        }
        ad = readString(c, FIELD_INSTANCE_ID, ad);
        b = readString(c, FIELD_USE_OUTBOUND, b);
        d = readString(c, FIELD_LABEL, d);
        e = readString(c, FIELD_ROAMING, e);
        f_3 = readString(c, FIELD_SWAP_LOCAL, f_3);
        g = readString(c, FIELD_SWAP_INTERNATIONAL, g);
        h = readString(c, FIELD_INT_PROXY, h);
        i = readString(c, FIELD_INT_SEC_PROXY, i);
        j = readString(c, FIELD_LOCAL_PROXY, j);
        k = readString(c, FIELD_LOCAL_SEC_PROXY, k);
        l = readString(c, FIELD_PASSWORD_COPY, l);
        m = readString(c, FIELD_SERVER, m);
        n = readString(c, FIELD_RAW_PROXY, n);
    }

    /**
     * A column missing from the cursor returns the current value unchanged, which keeps the
     * field's default.
     */
    private static String readString(Cursor c, String column, String current) {
        int idx = c.getColumnIndex(column);
        if (idx < 0) {
            return current;
        }
        return c.getString(idx);
    }

    /**
     * The row the accounts table stores for this profile; the id is not part of it (u picks the
     * row). A stored account is active.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // Always 1, so saving a profile through these values makes it active whatever its row held
        // before.
        values.put(FIELD_ACTIVE, 1);
        values.put(FIELD_WIZARD, w);
        values.put(FIELD_DISPLAY_NAME, v);
        values.put(FIELD_ACC_ID, B);
        values.put(FIELD_REG_URI, C);
        // The inverse of the constructor's split; the round trip holds only while no proxy
        // contains |, and a null M stores NULL.
        values.put(FIELD_PROXY, M == null ? null : TextUtils.join(PROXIES_SEPARATOR, M));
        values.put(FIELD_REALM, N);
        values.put(FIELD_USERNAME, O);
        values.put(FIELD_SCHEME, P);
        values.put(FIELD_DATATYPE, Q);
        values.put(FIELD_DATA, R);
        values.put(FIELD_TRANSPORT, x);
        // Stored as 1 or 0, matching the == 1 test in the constructor.
        values.put(FIELD_USE_INSTANCE_ID, ac ? 1 : 0);
        values.put(FIELD_INSTANCE_ID, ad);
        values.put(FIELD_USE_OUTBOUND, b);
        values.put(FIELD_LABEL, d);
        values.put(FIELD_ROAMING, e);
        values.put(FIELD_SWAP_LOCAL, f_3);
        values.put(FIELD_SWAP_INTERNATIONAL, g);
        values.put(FIELD_INT_PROXY, h);
        values.put(FIELD_INT_SEC_PROXY, i);
        values.put(FIELD_LOCAL_PROXY, j);
        values.put(FIELD_LOCAL_SEC_PROXY, k);
        values.put(FIELD_PASSWORD_COPY, l);
        values.put(FIELD_SERVER, m);
        values.put(FIELD_RAW_PROXY, n);
        return values;
    }

    /**
     * The host of the account id B ("&lt;sip:alice@pbx&gt;" gives "pbx"), else of the registrar C;
     * empty when neither holds one.
     */
    public String getSipDomain() {
        SipUriBuilder.ParsedUri parsed = SipUriBuilder.parseSipContact(B);
        if (!TextUtils.isEmpty(parsed.domain)) {
            return parsed.domain;
        }
        if (C != null) {
            // Strips sip: or sips: and then any port, e.g. sips:pbx:5061 gives pbx.
            String host = C.replaceFirst("^sips?:", "");
            int port = host.indexOf(':');
            return port >= 0 ? host.substring(0, port) : host;
        }
        return "";
    }

    /**
     * The stored accounts, all of them or only the active ones, in the order they were added.
     * Only the columns of the projection are read.
     */
    public static ArrayList<SipProfile> getAccounts(Context ctx, boolean activeOnly, String[] projection) {
        ArrayList<SipProfile> result = new ArrayList<SipProfile>();
        // The active column is compared with the text 1, bound as an argument.
        String selection = activeOnly ? FIELD_ACTIVE + "=?" : null;
        String[] args = activeOnly ? new String[] {"1"} : null;
        // A null projection asks for every column.
        Cursor c = ctx.getContentResolver().query(ACCOUNT_URI, projection, selection, args, FIELD_ID + " ASC");
        // A null cursor gives an empty list rather than an error.
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    result.add(new SipProfile(c));
                }
            } finally {
                c.close();
            }
        }
        return result;
    }

    /**
     * The stored account with this row id, or a new profile with u = -1 when there is none.
     */
    public static SipProfile getAccount(Context ctx, long id, String[] projection) {
        // A negative id, such as the -1 of an unsaved profile, skips the query.
        if (id >= 0) {
            Cursor c = ctx.getContentResolver().query(ContentUris.withAppendedId(ACCOUNT_ID_URI_BASE, id), projection, null, null, null);
            if (c != null) {
                try {
                    // Only the first row is read; the id Uri names a single row.
                    if (c.moveToFirst()) {
                        return new SipProfile(c);
                    }
                } finally {
                    c.close();
                }
            }
        }
        // Also returned for a null cursor or no matching row; u is -1 then, but it is also -1 for
        // a found row when the projection leaves out the id column.
        return new SipProfile();
    }
}
