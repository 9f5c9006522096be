/*
 * Keeps a private SQLite call log, separate from the account provider, and looks up contact names
 * in the system phone book. One instance owns the helper, and the database opens on first use.
 * addCallLog writes a row, and getCallLogsByNumber reads every row back as MessageRecord lists
 * grouped by number. getContactName reduces a SIP contact to its user part with SipUriBuilder and
 * then queries ContactsContract's phone lookup.
 */
package com.normetix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.elnovio.wings.model.MessageRecord;
import com.normetix.api.SipUriBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The call log (table calllogs) and name look-ups in the phone book.
 */
public class SipContactDb {

    private static final String DATABASE_NAME = "com.elnovio_wings.calllogs.db";
    private static final int DATABASE_VERSION = 1;

    public static final String CALLLOGS_TABLE_NAME = "calllogs";
    public static final String FIELD_ID = "_id";
    public static final String FIELD_NUMBER = "number";
    public static final String FIELD_NAME = "name";
    /** 1 incoming, 2 outgoing, 3 missed, 6 video incoming, 8 video outgoing, 7 video missed. */
    public static final String FIELD_TYPE = "type";
    /** Start of the call, in milliseconds since the epoch. */
    public static final String FIELD_DATE = "date";
    /** Length of the call in seconds. */
    public static final String FIELD_DURATION = "duration";

    /**
     * Public, so code outside this class can query the same database directly.
     */
    public final SQLiteOpenHelper openHelper;

    private static final class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + CALLLOGS_TABLE_NAME + " ("
                    + FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + FIELD_NUMBER + " TEXT,"
                    + FIELD_NAME + " TEXT,"
                    + FIELD_TYPE + " INTEGER,"
                    + FIELD_DATE + " INTEGER,"
                    + FIELD_DURATION + " INTEGER"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public SipContactDb(Context context) {
        // Uses the application context, so a long-lived instance holds no reference to the
        // caller's context.
        openHelper = new DatabaseHelper(context.getApplicationContext());
    }

    /**
     * Stores a call that has ended; returns the row id.
     */
    public long addCallLog(String number, String name, int type, long timestamp, long duration) {
        ContentValues values = new ContentValues();
        values.put(FIELD_NUMBER, number);
        values.put(FIELD_NAME, name);
        values.put(FIELD_TYPE, type);
        values.put(FIELD_DATE, timestamp);
        values.put(FIELD_DURATION, duration);
        // insert returns -1 on failure instead of throwing.
        return openHelper.getWritableDatabase().insert(CALLLOGS_TABLE_NAME, null, values);
    }

    public int getCallLogCount() {
        // COUNT(*) always yields one row, so the 0 fallback covers only a cursor that cannot move
        // to its first row.
        Cursor c = openHelper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + CALLLOGS_TABLE_NAME, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    public void deleteCallLog(String id) {
        // The id is bound as text, but the integer key's affinity makes the comparison numeric, so
        // "42" deletes row 42. An id that matches no row deletes nothing.
        openHelper.getWritableDatabase().delete(CALLLOGS_TABLE_NAME, FIELD_ID + "=?", new String[] {id});
    }

    /**
     * The calls grouped by number, newest first (both the groups and the calls of a group). A
     * record holds the number in messageId, the row id in body, the call type in state, the start
     * in timestamp, the length in deliveredAt and the stored name, if any, in chatJid.
     */
    public LinkedHashMap<String, ArrayList<MessageRecord>> getCallLogsByNumber() {
        LinkedHashMap<String, ArrayList<MessageRecord>> calls = new LinkedHashMap<String, ArrayList<MessageRecord>>();
        Cursor c = openHelper.getReadableDatabase().query(CALLLOGS_TABLE_NAME,
                new String[] {FIELD_ID, FIELD_NUMBER, FIELD_NAME, FIELD_TYPE, FIELD_DATE, FIELD_DURATION},
                null, null, null, null, FIELD_DATE + " DESC, " + FIELD_ID + " DESC");
        try {
            while (c.moveToNext()) {
                MessageRecord record = new MessageRecord();
                record.body = String.valueOf(c.getLong(0));
                record.messageId = c.getString(1);
                String name = c.getString(2);
                // An empty stored name becomes null, so a null chatJid always means no name.
                record.chatJid = TextUtils.isEmpty(name) ? null : name;
                record.state = c.getInt(3);
                record.timestamp = c.getLong(4);
                record.deliveredAt = c.getLong(5);
                // The LinkedHashMap keeps numbers in first-seen order. Because rows arrive newest
                // first, each group takes the place of its latest call. For example, rows A at
                // 10:05, B at 10:03 and A at 10:01 give A:[10:05, 10:01] followed by B:[10:03].
                // Rows with a null number are grouped under the null key.
                ArrayList<MessageRecord> group = calls.get(record.messageId);
                if (group == null) {
                    group = new ArrayList<MessageRecord>();
                    calls.put(record.messageId, group);
                }
                group.add(record);
            }
        } finally {
            c.close();
        }
        return calls;
    }

    /**
     * The phone-book name of a number (a SIP uri is reduced to its user part), or "" when the
     * phone book has none or can't be read.
     */
    public static String getContactName(String number, Context context) {
        if (TextUtils.isEmpty(number)) {
            return "";
        }
        // sip:100@pbx is reduced to "100", and a plain number passes through as its own user part.
        String user = SipUriBuilder.parseSipContact(number).userName;
        if (TextUtils.isEmpty(user)) {
            return "";
        }
        // Escaping the user keeps characters such as '#' or '/' from changing the lookup path.
        Uri lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(user));
        Cursor c = null;
        try {
            c = context.getContentResolver().query(lookup,
                    new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            // When several contacts share the number, only the first row's name is used.
            if (c != null && c.moveToFirst()) {
                String name = c.getString(0);
                return name == null ? "" : name;
            }
        } catch (RuntimeException e) {
            // No contacts permission or no contacts provider: no name
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return "";
    }
}
