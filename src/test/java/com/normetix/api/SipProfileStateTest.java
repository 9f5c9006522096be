/*
 * Writes account-state rows into the provider, reads each back through SipProfileState and checks
 * canPlaceCalls for each mix of active flag, stack id, registrar, status code and expiry. Each row
 * uses its own account id so that no write replaces another.
 */
package com.normetix.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Which account states let a call go out (the dial pad and the account list read them from DBProvider). */
@RunWith(RobolectricTestRunner.class)
public class SipProfileStateTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /** Only an active account in the stack with 200 and expires > 0 (or with no registrar) can carry calls. */
    @Test
    public void onlyRegisteredAccountsCarryCalls() {
        // Only this row has everything at once: active 1, a stack id that is not -1, a registrar,
        // code 200 and expires 300.
        assertTrue(written(1, "1001", 1, 1, "sip:127.0.0.1:5070", 200, 300).canPlaceCalls());
        assertFalse("registering", written(2, "1002", 1, 2, "sip:127.0.0.1:5070", 100, 0).canPlaceCalls());
        assertFalse("in progress", written(3, "1003", 1, 3, "sip:127.0.0.1:5070", 183, 0).canPlaceCalls());
        assertFalse("refused", written(4, "1004", 1, 4, "sip:127.0.0.1:5070", 403, 0).canPlaceCalls());
        assertFalse("timed out", written(5, "1005", 1, 5, "sip:127.0.0.1:5070", 408, 0).canPlaceCalls());
        // A 200 with expires 0 is how an unregister is answered in SIP, so it must count as not
        // registered.
        assertFalse("unregistered", written(6, "1006", 1, 6, "sip:127.0.0.1:5070", 200, 0).canPlaceCalls());
        assertFalse("inactive", written(7, "1007", 0, 7, "sip:127.0.0.1:5070", 200, 300).canPlaceCalls());
        // Stack id -1 is rejected even though every other value matches the accepted case.
        assertFalse("not in the stack", written(8, "1008", 1, -1, "sip:127.0.0.1:5070", 200, 300).canPlaceCalls());
        // With an empty registrar the code -1 and expiry 0 are ignored and the account can carry
        // calls.
        assertTrue("no registrar", written(9, "1009", 1, 9, "", -1, 0).canPlaceCalls());
    }

    /** A state row as SipService writes it, read back from the provider. */
    private SipProfileState written(long id, String name, int active, long stackId, String registrar, int code, int expires) {
        ContentValues values = new ContentValues();
        values.put(SipProfileState.ACCOUNT_ID, id);
        values.put(SipProfileState.ACC_ID, "<sip:" + name + "@127.0.0.1>");
        values.put(SipProfileState.DISPLAY_NAME, name);
        values.put(SipProfileState.ACTIVE, active);
        values.put(SipProfileState.STACK_ID, stackId);
        values.put(SipProfileState.REG_URI, registrar);
        values.put(SipProfileState.ADDED_STATUS, 0);
        values.put(SipProfileState.STATUS_CODE, code);
        values.put(SipProfileState.STATUS_TEXT, "");
        values.put(SipProfileState.EXPIRES, expires);
        resolver.insert(SipProfile.ACCOUNT_STATUS_URI, values);
        // The query filters on ACCOUNT_ID so the state is built from the row just written,
        // whatever else the table holds.
        Cursor c = resolver.query(SipProfile.ACCOUNT_STATUS_URI, null, SipProfileState.ACCOUNT_ID + "=?", new String[]{"" + id}, null);
        try {
            // Fails the test when the insert stored nothing.
            assertTrue(c.moveToFirst());
            return new SipProfileState(c);
        } finally {
            c.close();
        }
    }
}
