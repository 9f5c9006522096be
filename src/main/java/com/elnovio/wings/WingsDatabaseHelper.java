/*
 * Keeps the app's contacts, messages, key-value data, SIP account values, call info and circle
 * list in one local SQLite database, with each table holding TEXT columns only. Each public method
 * opens the database, runs its statements, and closes it in a finally block; exceptions are
 * printed and a default such as an empty string, zero or an empty list is returned. Contact
 * queries build their WHERE clause and arguments from the non-null fields of a ContactRecord, and
 * number lookups fall back to the phone's contacts provider. getWingsCircles reads the rows that
 * seedWingsCircles inserts and also saves the list of proxy hosts to AppPreferences.
 */
package com.elnovio.wings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.elnovio.wings.constants.AppConfig;
import com.elnovio.wings.model.ContactEntry;
import com.elnovio.wings.model.ContactRecord;
import com.elnovio.wings.model.Message2;
import com.elnovio.wings.utility.AppPreferences;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 * A single SQLiteOpenHelper subclass serves every table, so every method shares one helper and its
 * open database connection.
 */
public final class WingsDatabaseHelper extends SQLiteOpenHelper {
    /**
     * The three action strings are matched in applyContactAction with ==, so callers pass these
     * fields themselves rather than equal strings built elsewhere.
     */
    public static String actionInsert = "action_insert";
    public static String actionUpdate = "action_update";
    public static String actionDelete = "action_delete";
    public static String logTag = "WINGS";
    public static String databasesName = "Databases";
    /**
     * Column names for the queries below; each must match the CREATE TABLE text in onCreate, which
     * spells the names out again.
     */
    private final String ctcIdColumn = "ctc_id";
    private final String ctcNameColumn = "ctc_name";
    private final String ctcAvatarColumn = "ctc_avatar";
    private final String ctcServerNumberColumn = "ctc_server_number";
    private final String ctcNumbersColumn = "ctc_numbers";
    private final String ctcDidColumn = "ctc_did";
    private final String ctcTenantColumn = "ctc_tenant";
    private final String spKeyColumn = "sp_key";
    private final String spValueColumn = "sp_value";
    private final String callIdColumn = "call_id";
    private final String callRemoteColumn = "call_remote";
    private final String dataKeyColumn = "data_key";
    private final String dataValueColumn = "data_value";
    private final String nCallIdColumn = "n_call_id";
    private final String nCallTypeColumn = "n_call_type";
    private final String nCallNameColumn = "n_call_name";
    private final String nCallDurationColumn = "n_call_duration";
    private final String nCallDateTimeColumn = "n_call_date_time";
    private final String nCallNumberColumn = "n_call_number";
    private final String nCallDateColumn = "n_call_date";
    private final String messageIdColumn = "message_id";
    private final String messageDirectionColumn = "message_direction";
    private final String messageToFromColumn = "message_to_from";
    private final String messageTypeColumn = "message_type";
    private final String messageBodyColumn = "message_body";
    private final String messageDateColumn = "message_date";
    private final String messageTimeColumn = "message_time";
    private final String messageTimeStampColumn = "message_time_stamp";
    private final String messageStatusColumn = "message_status";
    /**
     * Kept for the contacts provider lookup in findPhonebookContactId and for the preference
     * store.
     */
    public Context context;
    public AppPreferences prefs;

    public WingsDatabaseHelper(Context context) {
        // Version 1 of "wings.db"; onUpgrade runs only after this number is raised, and it then
        // wipes most tables.
        super(context, "wings.db", null, 1);
        this.context = context;
        prefs = AppPreferences.getInstance(context);
    }

    /**
     * Builds the WHERE text that queryContacts uses; it returns null when every field it checks is
     * null, and queryContacts then selects the whole table. For example, contactId "5" with
     * displayName "Ann" gives "ctc_id=? AND ctc_name=?". buildContactArgs must produce its values
     * in the same order and count as the placeholders here.
     */
    private static String buildContactWhere(ContactRecord contactObject) {
        String whereClause = null;
        try {
            // contactId, didNumber and tenant do not combine. Each one that is set replaces the
            // clause, so only the last non-null of them filters, on ctc_id, ctc_did or ctc_tenant.
            // The three fields after them are joined to it with AND.
            if (contactObject.contactId != null) {
                whereClause = "ctc_id=?";
            }
            if (contactObject.didNumber != null) {
                whereClause = "ctc_did=?";
            }
            if (contactObject.tenant != null) {
                whereClause = "ctc_tenant=?";
            }
            if (contactObject.displayName != null) {
                whereClause = appendAnd(whereClause) + "ctc_name=?";
            }
            if (contactObject.phoneNumbers != null) {
                whereClause = appendAnd(whereClause) + "ctc_numbers=?";
            }
            if (contactObject.serverNumber != null) {
                whereClause = appendAnd(whereClause) + "ctc_server_number=?";
            }
            return whereClause;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return whereClause;
    }

    /**
     * Mirrors buildContactWhere step for step: each of the first three fields clears the list
     * before adding, just as its clause replaces the earlier one, so the value count always equals
     * the placeholder count. With didNumber "100" and tenant "t1" both set, the clause is
     * "ctc_tenant=?" and the args are only ["t1"].
     */
    private static String[] buildContactArgs(ContactRecord contactObject) {
        ArrayList<String> args = new ArrayList<>();
        if (contactObject.contactId != null) {
            args.clear();
            args.add(String.valueOf(contactObject.contactId));
        }
        if (contactObject.didNumber != null) {
            args.clear();
            args.add(String.valueOf(contactObject.didNumber));
        }
        if (contactObject.tenant != null) {
            args.clear();
            args.add(String.valueOf(contactObject.tenant));
        }
        if (contactObject.displayName != null) {
            args.add(String.valueOf(contactObject.displayName));
        }
        if (contactObject.phoneNumbers != null) {
            // Joined with "," and no spaces, the same way applyContactAction stores ctc_numbers,
            // so the equality match only hits a row whose numbers were saved in the same order.
            args.add(TextUtils.join(",", contactObject.phoneNumbers));
        }
        if (contactObject.serverNumber != null) {
            args.add(String.valueOf(contactObject.serverNumber));
        }
        return args.toArray(new String[0]);
    }

    /**
     * Returns "" for a null clause so the first condition has no leading " AND "; with only
     * displayName set, the result is just "ctc_name=?".
     */
    private static String appendAnd(String clause) {
        try {
            if (clause != null) {
                return clause + " AND ";
            }
            return "";
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";

    }

    /**
     * Reads every circle row into ContactEntry objects and collects four proxy strings per row,
     * which are saved under AppConfig.webProxiesKey. The database is closed in the outer finally
     * whether reading or saving failed.
     */
    public final ArrayList<ContactEntry> getWingsCircles() {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<ContactEntry> wings_circles_list = new ArrayList<>();
        ArrayList<String> webProxies = new ArrayList<>();
        try {
            try {
                Cursor cursor = db.rawQuery("SELECT  * FROM tbl_wings_circle", null);
                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            String wc_circle = cursor.getString(cursor.getColumnIndex("wc_circle"));
                            String wc_host = cursor.getString(cursor.getColumnIndex("wc_host"));
                            String wc_ims_area_code = cursor.getString(cursor.getColumnIndex("wc_ims_area_code"));
                            String wc_ims_circle_zone = cursor.getString(cursor.getColumnIndex("wc_ims_circle_zone"));
                            String wc_p_national_o_p = cursor.getString(cursor.getColumnIndex("wc_p_national_o_p"));
                            String wc_s_national_o_p = cursor.getString(cursor.getColumnIndex("wc_s_national_o_p"));
                            // The international proxies are not read from their stored columns but
                            // made by prefixing "ir." to the national ones; for a national proxy
                            // "p:80", the entry holds "ir.p:80".
                            String wc_p_international_o_p = "ir." + wc_p_national_o_p;
                            String wc_s_international_o_p = "ir." + wc_s_national_o_p;
                            String wc_zone = cursor.getString(cursor.getColumnIndex("wc_zone"));
                            ContactEntry wingsCircleEntry = new ContactEntry(wc_zone, wc_circle, wc_ims_circle_zone, wc_ims_area_code, wc_host, wc_p_national_o_p, wc_s_national_o_p, wc_p_international_o_p, wc_s_international_o_p);
                            wings_circles_list.add(wingsCircleEntry);
                            // Added in the order primary national, secondary national, primary
                            // international, secondary international, so the saved list has four
                            // entries per row, including the first seeded row whose proxy fields
                            // are empty strings.
                            webProxies.add(wc_p_national_o_p);
                            webProxies.add(wc_s_national_o_p);
                            webProxies.add(wc_p_international_o_p);
                            webProxies.add(wc_s_international_o_p);
                        } while (cursor.moveToNext());
                    }
                }
                // Reached only when the query succeeded; if rawQuery throws, the catch below skips
                // this close.
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The proxies read so far are stored even when reading failed part way
            try {
                AppPreferences.getInstance(context);
                AppPreferences.putStringList(AppConfig.webProxiesKey, webProxies);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } finally {
            db.close();
        }
        return wings_circles_list;
    }

    /**
     * Counts all rows in tbl_wings_circle by reading the cursor's size; returns 0 when the table
     * is empty or the query fails.
     */
    public final int getCircleCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        int count = 0;
        try {
            Cursor cursor = db.rawQuery("SELECT  * FROM tbl_wings_circle", null);
            count = cursor.getCount();
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
        return count;
    }

    /**
     * Stores one value per SIP key: any row with that key is deleted first, then the new pair is
     * inserted, so getSipAccountValue finds a single row.
     */
    public final void putSipAccount(String sp_key, String sp_value) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(spKeyColumn, sp_key);
            values.put(spValueColumn, sp_value);
            db.execSQL("DELETE FROM tbl_sip_accounts WHERE " + spKeyColumn + "=?", new Object[]{sp_key});
            db.insert("tbl_sip_accounts", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
    }

    /**
     * Inserts a fixed list of circles into tbl_wings_circle. Nothing checks for rows already
     * there, so each call adds all entries again; wc_id is never set.
     */
    public final void seedWingsCircles() {
        ArrayList<ContactEntry> circles_list = new ArrayList<>();
        // The first entry has empty strings in every field except the circle text, and is inserted
        // like any other row.
        circles_list.add(new ContactEntry("", "SELECT CIRCLE", "", "", "", "", "", "", ""));
        circles_list.add(new ContactEntry("S", "Andhra Pradesh", "AP", "HYD", "realm01.example", "proxy01.example:80", "proxy02.example:80", "203.0.113.17:80", "203.0.113.141:80"));
        circles_list.add(new ContactEntry("E", "Assam", "AS", "CTD", "realm02.example", "proxy03.example:80", "proxy04.example:80", "203.0.113.33:80", "203.0.113.49:80"));
        circles_list.add(new ContactEntry("E", "A&N", "AN", "CTD", "realm03.example", "realm03.example:80", "realm03.example:80", "ir.realm03.example:80", "ir.realm03.example:80"));
        circles_list.add(new ContactEntry("E", "Bihar", "BR", "BBR", "realm04.example", "proxy04.example:80", "proxy03.example:80", "203.0.113.49:80", "203.0.113.33:80"));
        circles_list.add(new ContactEntry("W", "Chattisgarh", "CH", "PUNE", "realm05.example", "proxy05.example:80", "proxy06.example:80", "203.0.113.97:80", "203.0.113.113:80"));
        circles_list.add(new ContactEntry("S", "Chennai", "CN", "HYD", "realm06.example", "proxy01.example:80", "proxy02.example:80", "203.0.113.17:80", "203.0.113.141:80"));
        circles_list.add(new ContactEntry("W", "Gujarat", "GJ", "AHD", "realm07.example", "proxy06.example:80", "proxy05.example:80", "203.0.113.113:80", "203.0.113.97:80"));
        circles_list.add(new ContactEntry("N", "Haryana", "HA", "CHD", "realm08.example", "proxy07.example:80", "proxy08.example:80", "203.0.113.65:80", "203.0.113.81:80"));
        circles_list.add(new ContactEntry("N", "Himachal Pradesh", "HP", "CHD", "realm09.example", "proxy07.example:80", "proxy08.example:80", "203.0.113.65:80", "203.0.113.81:80"));
        circles_list.add(new ContactEntry("E", "Jharkhand", "JH", "BBR", "realm10.example", "proxy04.example:80", "proxy03.example:80", "203.0.113.49:80", "203.0.113.33:80"));
        circles_list.add(new ContactEntry("N", "J&K", "JK", "CHD", "realm11.example", "proxy07.example:80", "proxy08.example:80", "203.0.113.81:80", "203.0.113.65:80"));
        circles_list.add(new ContactEntry("S", "Karnataka", "KT", "BGL", "realm12.example", "proxy02.example:80", "proxy01.example:80", "203.0.113.141:80", "203.0.113.17:80"));
        circles_list.add(new ContactEntry("S", "Kerala", "KL", "BGL", "realm13.example", "proxy02.example:80", "proxy01.example:80", "203.0.113.141:80", "203.0.113.17:80"));
        circles_list.add(new ContactEntry("E", "Kolkata", "KO", "CTD", "realm14.example", "proxy03.example:80", "proxy04.example:80", "203.0.113.33:80", "203.0.113.49:80"));
        circles_list.add(new ContactEntry("W", "Madhya Pradesh", "MP", "AHD", "realm15.example", "proxy06.example:80", "proxy05.example:80", "203.0.113.113:80", "203.0.113.97:80"));
        circles_list.add(new ContactEntry("W", "Maharashtra", "MH", "PUNE", "realm16.example", "proxy05.example:80", "proxy06.example:80", "203.0.113.97:80", "203.0.113.113:80"));
        circles_list.add(new ContactEntry("E", "NE-1", "N1", "CTD", "realm17.example", "proxy03.example:80", "proxy04.example:80", "203.0.113.33:80", "203.0.113.49:80"));
        circles_list.add(new ContactEntry("E", "NE-2", "N2", "CTD", "realm18.example", "proxy03.example:80", "proxy04.example:80", "203.0.113.33:80", "203.0.113.49:80"));
        circles_list.add(new ContactEntry("E", "Orissa", "OR", "BBR", "realm19.example", "proxy04.example:80", "proxy03.example:80", "203.0.113.49:80", "203.0.113.33:80"));
        circles_list.add(new ContactEntry("N", "Punjab", "PB", "CHD", "realm20.example", "proxy07.example:80", "proxy08.example:80", "203.0.113.65:80", "203.0.113.81:80"));
        circles_list.add(new ContactEntry("N", "Rajasthan", "RJ", "LKW", "realm21.example", "proxy08.example:80", "proxy07.example:80", "203.0.113.81:80", "203.0.113.65:80"));
        circles_list.add(new ContactEntry("S", "Tamilnadu", "TN", "HYD", "realm22.example", "proxy01.example:80", "proxy02.example:80", "203.0.113.17:80", "203.0.113.141:80"));
        circles_list.add(new ContactEntry("S", "Telengana", "AP", "HYD", "realm01.example", "203.0.113.198:80", "203.0.113.142:80", "203.0.113.17:80", "203.0.113.141:80"));
        circles_list.add(new ContactEntry("N", "UP-East", "UE", "LKW", "realm23.example", "proxy08.example:80", "proxy07.example:80", "203.0.113.81:80", "203.0.113.65:80"));
        circles_list.add(new ContactEntry("N", "UP-West", "UW", "LKW", "realm24.example", "proxy08.example:80", "proxy07.example:80", "203.0.113.81:80", "203.0.113.65:80"));
        circles_list.add(new ContactEntry("N", "Uttarakhand", "UT", "LKW", "realm25.example", "proxy08.example:80", "proxy07.example:80", "203.0.113.81:80", "203.0.113.65:80"));
        circles_list.add(new ContactEntry("E", "West Bengal", "WB", "CTD", "realm26.example", "proxy03.example:80", "proxy04.example:80", "203.0.113.33:80", "203.0.113.49:80"));
        // Each entry opens and closes its own database, so a failed insert is printed and the loop
        // goes on to the next entry.
        for (ContactEntry we : circles_list) {
            SQLiteDatabase db = this.getWritableDatabase();
            try {
                ContentValues values = new ContentValues();
                values.put("wc_zone", we.zone);
                values.put("wc_circle", we.circle);
                values.put("wc_ims_area_code", we.imsAreaCode);
                values.put("wc_ims_circle_zone", we.imsCircleZone);
                values.put("wc_host", we.host);
                values.put("wc_p_national_o_p", we.pNationalOp);
                values.put("wc_s_national_o_p", we.sNationalOp);
                values.put("wc_p_international_o_p", we.pInternationalOp);
                values.put("wc_s_international_o_p", we.sInternationalOp);
                // Inserting Row
                db.insert("tbl_wings_circle", null, values);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                db.close();
            }
        }
    }

    /**
     * Key-value store over tbl_data; the delete before the insert keeps at most one row per key,
     * which getDataValue relies on.
     */
    public final void putData(String data_key, String data_value) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(dataKeyColumn, data_key);
            values.put(dataValueColumn, data_value);
            db.execSQL("DELETE FROM tbl_data WHERE " + dataKeyColumn + "=?", new Object[]{data_key});
            db.insert("tbl_data", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
    }

    /**
     * Returns the stored name of a contact whose number list contains the given number, or the
     * number itself when it is too short to search. A number longer than 10 characters is cut to
     * its last 10, so "+919876543210" becomes "9876543210"; only lengths 8 to 10 reach the query,
     * so the else branch returns numbers of 7 characters or fewer unchanged. A null input returns
     * "".
     */
    public final String lookupContactName(String mPhoneNumber) {
        String strGivenName = "";
        try {
            if (mPhoneNumber == null) return strGivenName;
            String cNum = mPhoneNumber;
            if (cNum.length() > 10) {
                cNum = StringUtils.right(mPhoneNumber, 10);
            }
            if (cNum.length() < 11 && cNum.length() > 7) {
                String contactByNumberQuery = "SELECT * FROM tbl_contact WHERE ctc_numbers LIKE ?";
                SQLiteDatabase dbH = this.getWritableDatabase();
                // LIKE with % on both sides matches the number anywhere inside the comma-joined
                // ctc_numbers text.
                Cursor c = dbH.rawQuery(contactByNumberQuery, new String[]{"%" + cNum + "%"});
                // Every matching row overwrites strGivenName, so the last row the cursor returns
                // supplies the name; with no match the result stays "".
                if (c != null && c.moveToFirst()) {
                    do {
                        try {
                            strGivenName = c.getString(c.getColumnIndex("ctc_name"));
                        } catch (Exception ex1) {
                            ex1.printStackTrace();
                        }
                    } while (c.moveToNext());
                }
                c.close();
                return strGivenName;
            } else {
                return cNum;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strGivenName;
    }

    /**
     * Handles only "tbl_contact"; any other table name matches no case and does nothing. A null
     * table name makes the switch throw, which the outer catch prints.
     */
    public final void applyContactAction(String tableName, String action, Object contactObject) {
        try {
            switch (tableName) {
                case "tbl_contact":
                    // Insert writes every contact column, but ctc_numbers is only filled, and the
                    // row only inserted, when the record has at least one phone number. A record
                    // with a null or empty list leaves the table unchanged, and no check stops two
                    // rows with the same ctc_id.
                    if (action == actionInsert) {
                        ContactRecord record = (ContactRecord) contactObject;
                        SQLiteDatabase db = this.getWritableDatabase();
                        try {
                            ContentValues values = new ContentValues();
                            values.put(ctcIdColumn, record.contactId);
                            values.put(ctcNameColumn, record.displayName);
                            values.put(ctcAvatarColumn, record.photoUri);
                            values.put(ctcServerNumberColumn, record.serverNumber);
                            values.put(ctcDidColumn, record.didNumber);
                            values.put(ctcTenantColumn, record.tenant);
                            String phoneNumbers = "";
                            if (record.phoneNumbers != null && record.phoneNumbers.size() > 0) {
                                // Numbers are stored as one comma-joined string; queryContacts
                                // splits them back on commas, with optional spaces around each
                                // comma.
                                phoneNumbers = TextUtils.join(",", record.phoneNumbers);
                                values.put(ctcNumbersColumn, phoneNumbers);
                            }
                            if (phoneNumbers.length() > 0) {
                                db.insert("tbl_contact", null, values);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            db.close();
                        }
                    } else if (action == actionUpdate) {
                        ContactRecord record = (ContactRecord) contactObject;
                        SQLiteDatabase db = this.getWritableDatabase();
                        try {
                            ContentValues values = new ContentValues();
                            values.put(ctcDidColumn, record.didNumber);
                            values.put(ctcTenantColumn, record.tenant);
                            values.put(ctcServerNumberColumn, record.serverNumber);
                            db.update("tbl_contact", values, ctcIdColumn + "=?", new String[]{String.valueOf(record.contactId)});
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            db.close();
                        }
                    } else if (action == actionDelete) {
                        ContactRecord record = (ContactRecord) contactObject;
                        SQLiteDatabase db = this.getWritableDatabase();
                        try {
                            db.execSQL("DELETE FROM tbl_contact WHERE " + ctcIdColumn + "=?", new Object[]{record.contactId});
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            db.close();
                        }
                    }
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes one message row from the given Message2; the record's own time stamp is not used.
     */
    public final void insertMessage(Message2 msg) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(messageIdColumn, msg.messageId);
            values.put(messageDirectionColumn, msg.direction);
            values.put(messageToFromColumn, msg.toFrom);
            values.put(messageTypeColumn, msg.type);
            values.put(messageBodyColumn, msg.body);
            values.put(messageDateColumn, msg.date);
            values.put(messageTimeColumn, msg.time);
            // The stored time stamp is the current time in milliseconds as a string, taken at
            // insert.
            values.put(messageTimeStampColumn, "" + System.currentTimeMillis());
            values.put(messageStatusColumn, msg.status);
            // Inserting Row
            db.insert("tbl_messages", null, values);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.close();
        }
    }

    /**
     * Tells whether a message with the same body, peer and direction is in the table with an id
     * within 4000 ms of now. With several matches, the last row read decides. An id that is not a
     * number throws in parseLong and the catch returns false.
     */
    public final boolean wasRecentlySent(String body, String direction, String from) {
        SQLiteDatabase db = this.getWritableDatabase();
        boolean ret = false;
        try {
            String selectQuery = "SELECT  * FROM tbl_messages WHERE message_body=?" +
                    " AND " + messageToFromColumn + "=?" + " AND " +
                    messageDirectionColumn + "=?" + " ORDER BY message_body";
            // The argument order is body, from, direction, matching the placeholder order in the
            // query, not the order of the method's parameters.
            Cursor cursor = db.rawQuery(selectQuery, new String[]{body, from, direction});
            String message_time_stamp = "";
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        message_time_stamp = cursor.getString(cursor.getColumnIndex(messageIdColumn));
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
            // The id of the last matching message is read as a time in milliseconds
            if (message_time_stamp.length() > 0) {
                long ts = Long.parseLong(message_time_stamp);
                long cts = System.currentTimeMillis();
                // For an id equal to now minus 2500 the difference is 2500, under 4000, so it
                // returns true; an id equal to now minus 5000 gives false.
                if (cts - ts < 4000) {
                    return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.close();
        }
        return ret;
    }

    /**
     * Sets the new status on every row matching the message's peer, direction and body, so
     * identical messages to the same peer all change together.
     */
    public final void updateMessageStatus(Message2 msg) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            String updateQuery = "UPDATE tbl_messages SET " + messageStatusColumn + "=?" +
                    " WHERE " + messageToFromColumn + "=?" +
                    " AND " + messageDirectionColumn + "=?" +
                    " AND " + messageBodyColumn + "=?";
            db.execSQL(updateQuery, new Object[]{msg.status, msg.toFrom, msg.direction, msg.body});
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.close();
        }
    }

    /**
     * Counts the rows whose status is the text '191'; COUNT(*) yields one row, so the loop reads a
     * single value.
     */
    public final int getPendingMessageCount() {
        SQLiteDatabase db = this.getWritableDatabase();
        int count = 0;
        try {
            String selectQuery = "SELECT  COUNT(*) FROM tbl_messages WHERE " +
                    messageStatusColumn + " ='191'";
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    count = cursor.getInt(0);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.close();
        }
        return count;
    }

    /**
     * Same count as getPendingMessageCount, limited to rows whose to/from value equals the given
     * address.
     */
    public final int getPendingCountForNumber(String sipAddress) {
        SQLiteDatabase db = this.getWritableDatabase();
        int count = 0;
        try {
            String selectQuery = "SELECT  COUNT(*) FROM tbl_messages WHERE " + messageStatusColumn + "='191'"
                    + " AND " + messageToFromColumn + "=?";
            Cursor cursor = db.rawQuery(selectQuery, new String[]{sipAddress});
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    count = cursor.getInt(0);
                } while (cursor.moveToNext());
            }

            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.close();
        }

        return count;
    }

    /**
     * With GROUP BY, the query returns one row per distinct to/from value, and getCount gives how
     * many such groups there are, not a message total. For example, three '191' messages from peer
     * A and one from peer B give two rows, so the result is "2". The count is returned as a
     * string, and "0" when nothing matches.
     */
    public final String getPendingConversationCount() {
        SQLiteDatabase db = this.getWritableDatabase();
        int count = 0;
        try {

            String selectQuery = "SELECT  COUNT(*) FROM tbl_messages WHERE " +
                    messageStatusColumn + " ='191' GROUP BY " + messageToFromColumn;
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    count = cursor.getCount();
                } while (cursor.moveToNext());
            }

            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.close();
        }
        return String.valueOf(count);
    }

    /**
     * Returns one message per peer among rows with status '191'. Because of GROUP BY, SQLite picks
     * which row's columns stand for each group; the query does not fix which message that is. A
     * row that fails to read is skipped silently.
     */
    public final ArrayList<Message2> getPendingMessages() {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<Message2> msgsList = new ArrayList<>();
        try {
            String selectQuery = "SELECT  * FROM tbl_messages WHERE " +
                    messageStatusColumn + " ='191'" + " GROUP BY " + messageToFromColumn;
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        try {
                            String message_id = cursor.getString(cursor.getColumnIndex(messageIdColumn));
                            String message_direction = cursor.getString(cursor.getColumnIndex(messageDirectionColumn));
                            String message_to_from = cursor.getString(cursor.getColumnIndex(messageToFromColumn));
                            String message_type = cursor.getString(cursor.getColumnIndex(messageTypeColumn));
                            String message_body = cursor.getString(cursor.getColumnIndex(messageBodyColumn));
                            String message_date = cursor.getString(cursor.getColumnIndex(messageDateColumn));
                            String message_time = cursor.getString(cursor.getColumnIndex(messageTimeColumn));
                            String message_time_stamp = cursor.getString(cursor.getColumnIndex(messageTimeStampColumn));
                            String message_status = cursor.getString(cursor.getColumnIndex(messageStatusColumn));
                            Message2 rowMessage = new Message2(message_id, message_direction, message_to_from, message_type, message_body, message_date, message_time, message_time_stamp, message_status);
                            msgsList.add(rowMessage);
                        } catch (Exception ex) {
                        }
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.close();
        }
        return msgsList;
    }

    /**
     * Returns the value stored under the key, or "" when none exists; if several rows shared the
     * key, the last one read would win.
     */
    public final String getDataValue(String dataKey) {
        SQLiteDatabase db = this.getWritableDatabase();
        String dataVal = "";
        try {
            String selectQuery = "SELECT  * FROM tbl_data WHERE " + dataKeyColumn + "=?";
            Cursor cursor = db.rawQuery(selectQuery, new String[]{dataKey});
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        dataVal = cursor.getString(cursor.getColumnIndex(dataValueColumn));
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.close();
        }
        return dataVal;
    }

    /**
     * Links a call id to its remote party; the delete first keeps one row per call id, so a second
     * call with the same id replaces the first.
     */
    public final void putCallInfo(String call_id, String call_remote) {

        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(callIdColumn, call_id);
            values.put(callRemoteColumn, call_remote);
            String deleteQuery = "DELETE FROM tbl_call_info WHERE " + callIdColumn + "=?";
            db.execSQL(deleteQuery, new Object[]{call_id});
            db.insert("tbl_call_info", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
    }

    /**
     * Looks up the remote party saved by putCallInfo, returning "" for an unknown call id.
     */
    public final String getCallRemoteNumber(String call_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        String call_remote_number = "";
        try {
            String selectQuery = "SELECT  * FROM tbl_call_info WHERE " + callIdColumn + "=?";
            Cursor cursor = db.rawQuery(selectQuery, new String[]{call_id});
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        call_remote_number = cursor.getString(cursor.getColumnIndex(callRemoteColumn));
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.close();
        }
        return call_remote_number;
    }

    /**
     * Reads the value that putSipAccount saved for the key, or "" when the key was never stored.
     */
    public final String getSipAccountValue(String spKey) {
        SQLiteDatabase db = this.getWritableDatabase();
        String dataVal = "";
        try {
            String selectQuery = "SELECT  * FROM tbl_sip_accounts WHERE " + spKeyColumn
                    + "=?";
            Cursor cursor = db.rawQuery(selectQuery, new String[]{spKey});
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        dataVal = cursor.getString(cursor.getColumnIndex(spValueColumn));
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.close();
        }
        return dataVal;
    }

    /**
     * Asks the phone's contacts provider for a contact matching the number and returns the _ID of
     * the first row. Returns null when nothing matches or when the query or a null cursor throws.
     */
    public final String findPhonebookContactId(String phoneNumber) {
        try {
            String[] projection = new String[]{ContactsContract.Data.DISPLAY_NAME,
                    ContactsContract.Contacts._ID};
            // PhoneLookup's filter URI matches the number by the provider's own phone-number
            // rules, not by the substring match used on tbl_contact.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            String ret_value = null;
            if (cursor.moveToFirst()) {
                ret_value = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            }
            cursor.close();
            return ret_value;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Scans every stored contact and keeps the id of the last row whose number list contains the
     * given number as a substring. With no match in tbl_contact, it falls back to
     * findPhonebookContactId, so the result can be a provider id, or null when that lookup also
     * finds nothing.
     */
    public final String findContactId(String mobileNumber) {
        SQLiteDatabase db = this.getWritableDatabase();
        String contact_id = "";
        try {
            String selectQuery = "SELECT  * FROM tbl_contact";
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        String ctc_numbers = cursor.getString(cursor.getColumnIndex(ctcNumbersColumn));
                        // Substring matching means a short input such as "123" matches any row
                        // whose numbers contain those digits.
                        if (ctc_numbers.contains(mobileNumber)) {
                            contact_id = cursor.getString(cursor.getColumnIndex(ctcIdColumn));
                        }
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
            // The fallback runs only for an empty result; if the loop throws, the catch skips it
            // and the method returns whatever was found before the error.
            if (contact_id != null && contact_id.length() == 0) {
                contact_id = findPhonebookContactId(mobileNumber);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.close();
        }
        return contact_id;
    }

    /**
     * Returns contacts matching the record's non-null fields, or all contacts when none are set.
     * Rows whose raw ctc_numbers text was already seen are dropped, so of two rows stored with
     * "111,222" only the first is returned.
     */
    public final ArrayList<ContactRecord> queryContacts(ContactRecord contactObject) {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<ContactRecord> recordsList = new ArrayList<>();
        try {
            String sqlQuery = "SELECT  * FROM tbl_contact";
            String queryString = buildContactWhere(contactObject);
            String[] queryArgs = null;
            if (queryString != null) {
                sqlQuery = "SELECT  * FROM tbl_contact WHERE " + queryString;
                queryArgs = buildContactArgs(contactObject);
            }
            // queryArgs stays null when there is no WHERE clause, which rawQuery accepts for a
            // query with no placeholders.
            Cursor cursor = db.rawQuery(sqlQuery, queryArgs);
            ArrayList<String> seenNumbers = new ArrayList<>();
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        try {
                            String ctc_id = cursor.getString(cursor.getColumnIndex(ctcIdColumn));
                            String ctc_name = cursor.getString(cursor.getColumnIndex(ctcNameColumn));
                            String ctc_avatar = cursor.getString(cursor.getColumnIndex(ctcAvatarColumn));
                            String ctc_server_number = cursor.getString(cursor.getColumnIndex(ctcServerNumberColumn));
                            String ctc_did = cursor.getString(cursor.getColumnIndex(ctcDidColumn));
                            String ctc_tenant = cursor.getString(cursor.getColumnIndex(ctcTenantColumn));
                            String ctc_numbers = cursor.getString(cursor.getColumnIndex(ctcNumbersColumn));
                            ContactRecord contactRow = new ContactRecord();
                            contactRow.contactId = ctc_id;
                            contactRow.displayName = ctc_name;
                            contactRow.photoUri = ctc_avatar;
                            contactRow.serverNumber = ctc_server_number;
                            contactRow.didNumber = ctc_did;
                            contactRow.tenant = ctc_tenant;
                            // Splits on commas with any spaces around them, so "111, 222,333"
                            // becomes ["111","222","333"]. A null ctc_numbers throws here and that
                            // row is skipped.
                            contactRow.phoneNumbers = new ArrayList<>(Arrays.asList(ctc_numbers.split("\\s*,\\s*")));
                            // Rows with an already seen number list are skipped
                            if (!seenNumbers.contains(ctc_numbers)) {
                                seenNumbers.add(ctc_numbers);
                                recordsList.add(contactRow);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
        return recordsList;
    }

    /**
     * Builds a ContactRecord for a number: findContactId gives the id, then queryContacts with
     * that id fills the rest from tbl_contact. When no id is found, the returned record has
     * contactId "" and its other fields as the ContactRecord constructor left them.
     */
    public final ContactRecord getContactForNumber(String mobileNumber) {
        ContactRecord ctcRecord = new ContactRecord();
        try {
            String contactId = findContactId(mobileNumber);
            ctcRecord.contactId = contactId;
            if (contactId == null || !(contactId.length() > 0)) {
                ctcRecord.contactId = "";
            } else {
                // Only contactId has been set on this record, so buildContactWhere filters on
                // ctc_id alone, unless the ContactRecord constructor fills other fields.
                ArrayList<ContactRecord> contactsList = this.queryContacts(ctcRecord);
                // If the id came from the phonebook and no stored row has it, the list is empty,
                // get(0) throws, and the catch returns the record holding only that id.
                ctcRecord = contactsList.get(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ctcRecord;
    }

    /**
     * Returns all messages with one peer, in the order SQLite yields them (there is no ORDER BY),
     * with a date marker placed before each run of rows sharing a date. Rows dated A, A, B give
     * [marker A, msg, msg, marker B, msg].
     */
    public final ArrayList<Message2> getMessagesFromNumber(String friendNumber) {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<Message2> msgsList = new ArrayList<>();
        try {
            String selectQuery = "SELECT  * FROM tbl_messages WHERE " + messageToFromColumn + "=?";
            Cursor cursor = db.rawQuery(selectQuery, new String[]{friendNumber});
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    String message_date_sec_pre = "";
                    do {
                        String message_id = cursor.getString(cursor.getColumnIndex(messageIdColumn));
                        String message_direction = cursor.getString(cursor.getColumnIndex(messageDirectionColumn));
                        String message_to_from = cursor.getString(cursor.getColumnIndex(messageToFromColumn));
                        String message_type = cursor.getString(cursor.getColumnIndex(messageTypeColumn));
                        String message_body = cursor.getString(cursor.getColumnIndex(messageBodyColumn));
                        String message_date = cursor.getString(cursor.getColumnIndex(messageDateColumn));
                        String message_time = cursor.getString(cursor.getColumnIndex(messageTimeColumn));
                        String message_time_stamp = cursor.getString(cursor.getColumnIndex(messageTimeStampColumn));
                        String message_status = cursor.getString(cursor.getColumnIndex(messageStatusColumn));
                        // The first row always gets a marker, because the previous date starts as
                        // "" and a stored date is compared against it.
                        if (!message_date_sec_pre.equals(message_date)) {
                            Message2 rowMessageDate = new Message2();
                            rowMessageDate.type = "d_sec";
                            // The marker's id joins the row's id with the current millis, giving
                            // it an id unlike the message that follows it; its body carries the
                            // date text.
                            rowMessageDate.messageId = message_id + System.currentTimeMillis();
                            rowMessageDate.body = message_date;
                            msgsList.add(rowMessageDate);
                            message_date_sec_pre = message_date;
                        }
                        Message2 rowMessage = new Message2(message_id, message_direction, message_to_from,
                                message_type, message_body, message_date, message_time, message_time_stamp,
                                message_status);
                        msgsList.add(rowMessage);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.close();
        }
        return msgsList;
    }

    /**
     * Returns one message per peer across the whole table for a conversation list; which row
     * represents each peer is left to SQLite's GROUP BY, since the query has no ordering or
     * aggregate to choose it.
     */
    public final ArrayList<Message2> getLatestMessages() {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<Message2> msgsList = new ArrayList<>();
        try {
            String selectQuery = "SELECT  * FROM tbl_messages GROUP BY " + messageToFromColumn;
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        String message_id = cursor.getString(cursor.getColumnIndex(messageIdColumn));
                        String message_direction = cursor.getString(cursor.getColumnIndex(messageDirectionColumn));
                        String message_to_from = cursor.getString(cursor.getColumnIndex(messageToFromColumn));
                        String message_type = cursor.getString(cursor.getColumnIndex(messageTypeColumn));
                        String message_body = cursor.getString(cursor.getColumnIndex(messageBodyColumn));
                        String message_date = cursor.getString(cursor.getColumnIndex(messageDateColumn));
                        String message_time = cursor.getString(cursor.getColumnIndex(messageTimeColumn));
                        String message_time_stamp = cursor.getString(cursor.getColumnIndex(messageTimeStampColumn));
                        String message_status = cursor.getString(cursor.getColumnIndex(messageStatusColumn));
                        Message2 rowMessage = new Message2(message_id, message_direction, message_to_from,
                                message_type, message_body, message_date, message_time, message_time_stamp,
                                message_status);
                        msgsList.add(rowMessage);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.close();
        }
        return msgsList;
    }

    /**
     * Creates seven tables with TEXT columns and no keys or constraints; tbl_wings_circle only when
     * it is missing, as after onUpgrade. The single row per key in
     * tbl_data, tbl_sip_accounts and tbl_call_info comes only from the delete-then-insert in the
     * put methods.
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
        try {
            String createContactTb = "CREATE TABLE " + "tbl_contact(ctc_id TEXT,ctc_name TEXT," +
                    "ctc_avatar TEXT,ctc_server_number TEXT,ctc_did TEXT,ctc_tenant TEXT,ctc_numbers TEXT)";
            String createMessagesTb = "CREATE TABLE " + "tbl_messages(message_id TEXT," +
                    "message_direction TEXT,message_to_from TEXT,message_type TEXT,message_body TEXT," +
                    "message_date TEXT,message_time TEXT,message_time_stamp TEXT,message_status TEXT)";
            String createNativeCallLogTb = "CREATE TABLE tbl_native_call_logs(n_call_id TEXT," +
                    "n_call_type TEXT,n_call_name TEXT,n_call_duration TEXT,n_call_date_time TEXT," +
                    "n_call_number TEXT,n_call_date TEXT)";
            String wingsCircleTn = "CREATE TABLE IF NOT EXISTS tbl_wings_circle(wc_id TEXT," +
                    "wc_zone TEXT,wc_circle TEXT,wc_ims_circle_zone TEXT,wc_ims_area_code TEXT,wc_host TEXT," +
                    "wc_p_national_o_p TEXT,wc_s_national_o_p TEXT," +
                    "wc_p_international_o_p TEXT,wc_s_international_o_p TEXT)";
            String createDataTb = "CREATE TABLE tbl_data(data_key TEXT,data_value TEXT)";
            String createSipAccountsTb = "CREATE TABLE tbl_sip_accounts(sp_key TEXT,sp_value TEXT)";
            String callInfoTb = "CREATE TABLE tbl_call_info(call_id TEXT,call_remote TEXT)";
            db.execSQL(createContactTb);
            db.execSQL(createMessagesTb);
            db.execSQL(createNativeCallLogTb);
            db.execSQL(wingsCircleTn);
            db.execSQL(createDataTb);
            db.execSQL(createSipAccountsTb);
            db.execSQL(callInfoTb);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Drops every table except tbl_wings_circle, then calls onCreate, which keeps that table, so
     * stored contacts, messages, data values, SIP values and call info are lost.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            db.execSQL("DROP TABLE IF EXISTS tbl_contact");
            db.execSQL("DROP TABLE IF EXISTS tbl_data");
            db.execSQL("DROP TABLE IF EXISTS tbl_sip_accounts");
            db.execSQL("DROP TABLE IF EXISTS tbl_call_info");
            db.execSQL("DROP TABLE IF EXISTS tbl_messages");
            db.execSQL("DROP TABLE IF EXISTS tbl_native_call_logs");
            onCreate(db);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
