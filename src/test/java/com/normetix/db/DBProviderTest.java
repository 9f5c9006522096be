/*
 * Stores accounts through the provider the way the first-run screen does, writes state rows the
 * way SipService does, and reads both back through SipProfile, SipProfileState and plain cursor
 * queries. store must run before writeState, since each state row carries the id that store
 * returns. The tests cover lookup by id, the active-only filter, one state row per account, and
 * the state row going away with its account.
 */
package com.normetix.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.normetix.api.SipProfile;
import com.normetix.api.SipProfileState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The accounts and their states in DBProvider, as the screens store them and SipService reads and writes them. */
@RunWith(RobolectricTestRunner.class)
public class DBProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /** A stored account reads back by id with its proxies in order; an unknown id gives a new profile; activeOnly leaves inactive ones out. */
    @Test
    public void accountsReadBackByIdAndActiveOnly() {
        // The first account is stored with a two-element array, one entry being just the scheme,
        // and the second with null; both must come back as given and in order.
        long first = store("1001", new String[]{"sip:", "sip:127.0.0.2:5070"});
        long second = store("1002", null);

        SipProfile stored = SipProfile.getAccount(context, first, DBProvider.ACCOUNT_FULL_PROJECTION);
        assertEquals(first, stored.u);
        assertEquals("1001", stored.v);
        assertEquals("<sip:1001@127.0.0.1>", stored.B);
        assertEquals("sip:127.0.0.1:5070", stored.C);
        assertEquals("pw1001", stored.R);
        assertArrayEquals(new String[]{"sip:", "sip:127.0.0.2:5070"}, stored.M);
        assertNull(SipProfile.getAccount(context, second, DBProvider.ACCOUNT_FULL_PROJECTION).M);

        // An id 100 past the last stored one cannot exist, so getAccount returns a new profile
        // with u of -1 and v null; an id of -1 gives the same.
        SipProfile unknown = SipProfile.getAccount(context, second + 100, DBProvider.ACCOUNT_FULL_PROJECTION);
        assertEquals(-1, unknown.u);
        assertNull(unknown.v);
        assertEquals(-1, SipProfile.getAccount(context, -1, DBProvider.ACCOUNT_FULL_PROJECTION).u);

        ContentValues off = new ContentValues();
        off.put(SipProfile.FIELD_ACTIVE, 0);
        // Deactivating the second account through its id uri leaves only 1001 in the active-only
        // list.
        resolver.update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, second), off, null, null);
        ArrayList<SipProfile> active = SipProfile.getAccounts(context, true, DBProvider.ACCOUNT_FULL_PROJECTION);
        assertEquals(1, active.size());
        assertEquals("1001", active.get(0).v);
        ArrayList<SipProfile> all = SipProfile.getAccounts(context, false, DBProvider.ACCOUNT_FULL_PROJECTION);
        assertEquals(2, all.size());
        // The full list still holds both accounts, with 1002 second.
        assertEquals("1002", all.get(1).v);
    }

    /** One state row per account: a newer one replaces it, r + B finds it alone, deleting the account deletes it. */
    @Test
    public void stateRowFollowsItsAccount() {
        long first = store("1001", null);
        long second = store("1002", null);
        // Two writes for 1001, 100 then 200, and one for 1002 must leave two rows, the later 1001
        // write replacing the earlier.
        writeState(first, "1001", 100);
        writeState(first, "1001", 200);
        writeState(second, "1002", 403);
        assertEquals(2, count(SipProfile.ACCOUNT_STATUS_URI));

        Uri firstState = SipProfile.ACCOUNT_STATUS_ID_URI_BASE.buildUpon().appendEncodedPath("<sip:1001@127.0.0.1>").build();
        Cursor c = resolver.query(firstState, null, null, null, null);
        try {
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            SipProfileState state = new SipProfileState(c);
            assertEquals("1001", state.displayName);
            // Status 200 shows the later write replaced the earlier 100.
            assertEquals(200, state.statusCode);
        } finally {
            c.close();
        }

        // Deleting the account through its id uri must also remove its state row, leaving only
        // 1002's.
        resolver.delete(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, first), null, null);
        assertEquals(0, count(firstState));
        assertEquals(1, count(SipProfile.ACCOUNT_STATUS_URI));
        assertEquals(-1, SipProfile.getAccount(context, first, DBProvider.ACCOUNT_FULL_PROJECTION).u);
        assertEquals(1, count(SipProfile.ACCOUNT_STATUS_ID_URI_BASE.buildUpon().appendEncodedPath("<sip:1002@127.0.0.1>").build()));
    }

    /** An account as the first-run screen stores it: profile.toContentValues() inserted, the id from the returned uri. */
    private long store(String user, String[] proxies) {
        SipProfile profile = new SipProfile();
        profile.v = user;
        profile.B = "<sip:" + user + "@127.0.0.1>";
        profile.C = "sip:127.0.0.1:5070";
        profile.M = proxies;
        profile.R = "pw" + user;
        profile.b = "yes";
        // The new row id is parsed from the uri that the insert returns.
        return ContentUris.parseId(resolver.insert(SipProfile.ACCOUNT_URI, profile.toContentValues()));
    }

    /** A state row as SipService writes it. */
    private void writeState(long id, String user, int code) {
        ContentValues values = new ContentValues();
        values.put(SipProfileState.ACCOUNT_ID, id);
        values.put(SipProfileState.ACC_ID, "<sip:" + user + "@127.0.0.1>");
        values.put(SipProfileState.DISPLAY_NAME, user);
        values.put(SipProfileState.ACTIVE, 1);
        values.put(SipProfileState.STACK_ID, id);
        values.put(SipProfileState.REG_URI, "sip:127.0.0.1:5070");
        values.put(SipProfileState.ADDED_STATUS, 0);
        values.put(SipProfileState.STATUS_CODE, code);
        values.put(SipProfileState.STATUS_TEXT, "");
        // Expiry is 300 only for code 200 and 0 otherwise, so only a 200 row reads as a live
        // registration.
        values.put(SipProfileState.EXPIRES, code == 200 ? 300 : 0);
        resolver.insert(SipProfile.ACCOUNT_STATUS_URI, values);
    }

    private int count(Uri uri) {
        Cursor c = resolver.query(uri, null, null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
