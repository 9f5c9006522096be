/*
 * A ContentProvider under the contacts authority that keeps contacts in memory and answers the
 * app's three queries: the contact list, one contact's phone rows, and a lookup by phone number.
 * names and numbers share their keys, which nextId hands out in order to contacts added by tests
 * and to raw contacts the app inserts. Every add, remove or data insert notifies the contacts URI,
 * so observers in the app reload. Every query cursor except the empty fallback is also kept in
 * cursors.
 */
package com.elnovio.wings.ui;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's phone book for the tests (the contacts provider is part of the device, which the
 * tests stand in for): the contacts, the phone rows and the inserts the app makes.
 */
public class PhoneBook extends ContentProvider {

    /**
     * Display names by id. The LinkedHashMap keeps insertion order, which becomes the row order of
     * the contact list. An inserted raw contact has a null name until its name row arrives.
     */
    private final Map<Long, String> names = new LinkedHashMap<>();
    /**
     * Phone numbers by id, with the same keys as names; a contact with an empty list reports no
     * phone number.
     */
    private final Map<Long, List<String>> numbers = new LinkedHashMap<>();
    /**
     * One counter serves both add and raw_contacts inserts, so ids never collide; it starts at 1.
     */
    private long nextId = 1;
    /** The contact, phone and lookup cursors handed to the app, to see that it closes them. */
    public final List<Cursor> cursors = new ArrayList<>();

    /**
     * Builds and creates the provider under ContactsContract.AUTHORITY, so the app's resolver
     * calls on contact URIs are answered here.
     */
    public static PhoneBook install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        return Robolectric.buildContentProvider(PhoneBook.class).create(info).get();
    }

    /** A contact the user adds in the phone's own contacts app. */
    public void add(String name, String number) {
        long id = nextId++;
        names.put(id, name);
        numbers.put(id, new ArrayList<String>());
        numbers.get(id).add(number);
        // Notifies the contacts URI so the app sees the new contact the way it would see a device
        // change.
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }

    /** A contact the user deletes in the phone's own contacts app. */
    void remove(String name) {
        // Iterates over a copy of the key set, so entries can be removed during the loop. Every
        // contact with that name is removed, not only the first one.
        for (Long id : new ArrayList<>(names.keySet())) {
            if (name.equals(names.get(id))) {
                names.remove(id);
                numbers.remove(id);
            }
        }
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }

    /**
     * Returns the live number list of the first contact with that name, or null when no contact
     * has it.
     */
    List<String> numbersOf(String name) {
        for (Map.Entry<Long, String> entry : names.entrySet()) {
            if (name.equals(entry.getValue())) {
                return numbers.get(entry.getKey());
            }
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = uri.getPath();
        // Contact list: HAS_PHONE_NUMBER is 1 when the contact has any number and 0 otherwise;
        // photo_uri is always null.
        if (path.equals("/contacts")) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER, "photo_uri"});
            for (Map.Entry<Long, String> entry : names.entrySet()) {
                cursor.addRow(new Object[]{entry.getKey(), entry.getValue(), numbers.get(entry.getKey()).isEmpty() ? 0 : 1, null});
            }
            cursors.add(cursor);
            return cursor;
        }
        if (path.equals("/data/phones")) {
            MatrixCursor cursor = new MatrixCursor(new String[]{Phone._ID, Phone.CONTACT_ID, Phone.NUMBER});
            // selectionArgs must hold the contact id as its first entry; an id the map does not
            // hold gives an empty cursor.
            long id = Long.parseLong(selectionArgs[0]);
            for (String number : numbers.containsKey(id) ? numbers.get(id) : new ArrayList<String>()) {
                // The phone row reuses the contact id as its own _ID.
                cursor.addRow(new Object[]{id, id, number});
            }
            cursors.add(cursor);
            return cursor;
        }
        if (path.startsWith("/phone_lookup/")) {
            String[] columns = projection != null ? projection
                    : new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME};
            MatrixCursor cursor = new MatrixCursor(columns);
            // Only digits are compared: the lookup segment without its non-digits must be a suffix
            // of a stored number's digits. For example, "98000-00001" gives 9800000001, which
            // matches the stored "+919800000001" (digits 919800000001).
            String wanted = uri.getLastPathSegment().replaceAll("[^0-9]", "");
            for (Map.Entry<Long, List<String>> entry : numbers.entrySet()) {
                for (String number : entry.getValue()) {
                    // An empty digit string would be a suffix of every number; the isEmpty check
                    // keeps it from matching them all.
                    if (!wanted.isEmpty() && number.replaceAll("[^0-9]", "").endsWith(wanted)) {
                        Object[] row = new Object[columns.length];
                        for (int i = 0; i < columns.length; i++) {
                            // Only _ID and DISPLAY_NAME are filled; any other projected column is
                            // null.
                            row[i] = ContactsContract.PhoneLookup.DISPLAY_NAME.equals(columns[i]) ? names.get(entry.getKey())
                                    : ContactsContract.PhoneLookup._ID.equals(columns[i]) ? entry.getKey() : null;
                        }
                        cursor.addRow(row);
                    }
                }
            }
            cursors.add(cursor);
            return cursor;
        }
        // Any other path gets an empty cursor, which is not added to cursors.
        return new MatrixCursor(projection == null ? new String[]{"_id"} : projection);
    }

    /** Inserts of raw contacts and of their name and phone rows, as AppUtils.insertContact makes them. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // A raw contact insert only reserves an id, with a null name and no numbers, and notifies
        // nothing. The name and phone arrive later as data inserts keyed by RAW_CONTACT_ID.
        if (uri.getPath().equals("/raw_contacts")) {
            long id = nextId++;
            names.put(id, null);
            numbers.put(id, new ArrayList<String>());
            return ContentUris.withAppendedId(uri, id);
        }
        // Data rows must carry a RAW_CONTACT_ID returned by an earlier raw_contacts insert.
        long id = values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID);
        String mimeType = values.getAsString(ContactsContract.Data.MIMETYPE);
        if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
            names.put(id, values.getAsString(StructuredName.DISPLAY_NAME));
        } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
            numbers.get(id).add(values.getAsString(Phone.NUMBER));
        }
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates and deletes change nothing and report 0 rows.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
