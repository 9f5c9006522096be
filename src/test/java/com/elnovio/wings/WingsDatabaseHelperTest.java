/*
 * Exercises WingsDatabaseHelper against Robolectric's SQLite. An upgrade from schema 1 to 2 must
 * keep the seeded circle rows while emptying and recreating the other tables. Contact rows must be
 * found by their list of numbers, and a phone-book lookup must close its cursor. Each test builds
 * a fresh helper on the application context.
 */
package com.elnovio.wings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elnovio.wings.model.ContactRecord;
import com.elnovio.wings.ui.PhoneBook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** The app's own store: its schema upgrade, contact queries and phone-book lookups. */
@RunWith(RobolectricTestRunner.class)
public class WingsDatabaseHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A schema upgrade keeps the seeded circles and recreates the dropped tables, so values can be stored again. */
    @Test
    public void upgradeKeepsCirclesAndRecreatesTheOtherTables() {
        WingsDatabaseHelper store = new WingsDatabaseHelper(context);
        store.seedWingsCircles();
        store.putData("language", "en");
        // The upgrade is called directly on the writable database, so it runs whatever schema
        // version is stored.
        store.onUpgrade(store.getWritableDatabase(), 1, 2);

        // 28 is the row count seedWingsCircles leaves, and the upgrade must not reduce it.
        assertEquals(28, store.getCircleCount());
        // The value put before the upgrade is gone, and a missing value reads as an empty string.
        assertEquals("", store.getDataValue("language"));
        // Writing to all three tables afterwards shows that they were recreated and not only
        // emptied.
        store.putData("language", "hn");
        store.putSipAccount("1001", "pw");
        store.putCallInfo("c1", "1002");
        assertEquals("hn", store.getDataValue("language"));
        assertEquals("pw", store.getSipAccountValue("1001"));
        assertEquals("1002", store.getCallRemoteNumber("c1"));
    }

    /** A record's number list filters on the stored comma-joined numbers. */
    @Test
    public void contactQueryByNumbersFindsTheStoredContact() {
        WingsDatabaseHelper store = new WingsDatabaseHelper(context);
        ContactRecord asha = new ContactRecord();
        asha.contactId = "1";
        asha.displayName = "Asha Rao";
        asha.phoneNumbers = new ArrayList<>(Arrays.asList("+919800000001", "+919800000002"));
        store.applyContactAction("tbl_contact", WingsDatabaseHelper.actionInsert, asha);

        ContactRecord byNumbers = new ContactRecord();
        // The query record carries only the numbers, in the same order as stored.
        byNumbers.phoneNumbers = new ArrayList<>(Arrays.asList("+919800000001", "+919800000002"));
        ArrayList<ContactRecord> found = store.queryContacts(byNumbers);
        assertEquals(1, found.size());
        assertEquals("Asha Rao", found.get(0).displayName);
    }

    /** A phone-book lookup gives the contact's id and closes the phone book's cursor. */
    @Test
    public void phoneBookLookupClosesItsCursor() {
        PhoneBook phoneBook = PhoneBook.install();
        // The stored number has a leading +91 that the lookup below omits, so the match must
        // ignore that prefix.
        phoneBook.add("Asha Rao", "+919800000001");

        assertEquals("1", new WingsDatabaseHelper(context).findPhonebookContactId("9800000001"));
        // cursors holds those the fake phone book handed out; the first must be closed once the
        // lookup returns.
        assertTrue(phoneBook.cursors.get(0).isClosed());
    }
}
