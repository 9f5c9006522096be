/*
 * Serves two SQLite tables through a content provider: account rows that persist, and
 * registration-state rows that last only for the process. URI_MATCHER maps each incoming uri to
 * one of four codes, and query, insert, update and delete switch on that code, throwing
 * IllegalArgumentException for any other uri. Insert also rejects the single-row uris, and update
 * and delete reject the per-account state uri. Every successful write notifies observers of the
 * uri it was given, and query cursors watch the uri they were asked for, so open cursors are told
 * about changes. The database opens lazily, and that first open is what empties the state table.
 */
package com.normetix.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.normetix.api.SipProfile;
import com.normetix.api.SipProfileState;

/**
 * The accounts (SipProfile.ACCOUNT_URI, SipProfile.ACCOUNT_ID_URI_BASE + id) and their registration states (SipProfile.ACCOUNT_STATUS_URI,
 * SipProfile.ACCOUNT_STATUS_ID_URI_BASE + the account's B). The states are written by the SIP service and last as long as
 * the process: they are cleared when the database is first opened.
 */
public class DBProvider extends ContentProvider {

    /**
     * Incoming uris must carry exactly this authority; any other authority gives NO_MATCH, and
     * every operation then throws.
     */
    public static final String AUTHORITY = "com.elnovio_wings.db";
    private static final String DATABASE_NAME = "com.elnovio_wings.accounts.db";
    private static final int DATABASE_VERSION = 1;

    public static final String ACCOUNTS_TABLE_NAME = "accounts";
    public static final String ACCOUNTS_STATUS_TABLE_NAME = "accounts_status";

    /** Every column of the accounts table. */
    public static final String[] ACCOUNT_FULL_PROJECTION = new String[] {
            SipProfile.FIELD_ID, SipProfile.FIELD_ACTIVE, SipProfile.FIELD_WIZARD,
            SipProfile.FIELD_DISPLAY_NAME, SipProfile.FIELD_ACC_ID, SipProfile.FIELD_REG_URI,
            SipProfile.FIELD_PROXY, SipProfile.FIELD_REALM, SipProfile.FIELD_USERNAME,
            SipProfile.FIELD_SCHEME, SipProfile.FIELD_DATATYPE, SipProfile.FIELD_DATA,
            SipProfile.FIELD_TRANSPORT, SipProfile.FIELD_USE_INSTANCE_ID, SipProfile.FIELD_INSTANCE_ID,
            SipProfile.FIELD_USE_OUTBOUND, SipProfile.FIELD_LABEL, SipProfile.FIELD_ROAMING,
            SipProfile.FIELD_SWAP_LOCAL, SipProfile.FIELD_SWAP_INTERNATIONAL, SipProfile.FIELD_INT_PROXY,
            SipProfile.FIELD_INT_SEC_PROXY, SipProfile.FIELD_LOCAL_PROXY, SipProfile.FIELD_LOCAL_SEC_PROXY,
            SipProfile.FIELD_PASSWORD_COPY, SipProfile.FIELD_SERVER, SipProfile.FIELD_RAW_PROXY
    };

    /**
     * Match codes returned by URI_MATCHER. They differ from UriMatcher.NO_MATCH (-1), which falls
     * through to the default branches.
     */
    private static final int ACCOUNTS = 1;
    private static final int ACCOUNTS_ID = 2;
    private static final int ACCOUNTS_STATUS = 3;
    private static final int ACCOUNTS_STATUS_ACC = 4;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, ACCOUNTS_TABLE_NAME, ACCOUNTS);
        // '#' accepts only digits, so a non-numeric account id is unmatched and the call throws.
        URI_MATCHER.addURI(AUTHORITY, ACCOUNTS_TABLE_NAME + "/#", ACCOUNTS_ID);
        URI_MATCHER.addURI(AUTHORITY, ACCOUNTS_STATUS_TABLE_NAME, ACCOUNTS_STATUS);
        // '*' accepts any single path segment, so the text id after the table name is taken whole;
        // an id whose encoded form still contains '/' spans several segments and does not match.
        URI_MATCHER.addURI(AUTHORITY, ACCOUNTS_STATUS_TABLE_NAME + "/*", ACCOUNTS_STATUS_ACC);
    }

    /**
     * Built in onCreate; the database itself opens on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    private DatabaseHelper mOpenHelper;

    private static final class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + ACCOUNTS_TABLE_NAME + " ("
                    + SipProfile.FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + SipProfile.FIELD_ACTIVE + " INTEGER,"
                    + SipProfile.FIELD_WIZARD + " TEXT,"
                    + SipProfile.FIELD_DISPLAY_NAME + " TEXT,"
                    + SipProfile.FIELD_ACC_ID + " TEXT,"
                    + SipProfile.FIELD_REG_URI + " TEXT,"
                    + SipProfile.FIELD_PROXY + " TEXT,"
                    + SipProfile.FIELD_REALM + " TEXT,"
                    + SipProfile.FIELD_USERNAME + " TEXT,"
                    + SipProfile.FIELD_SCHEME + " TEXT,"
                    + SipProfile.FIELD_DATATYPE + " INTEGER,"
                    + SipProfile.FIELD_DATA + " TEXT,"
                    + SipProfile.FIELD_TRANSPORT + " INTEGER,"
                    + SipProfile.FIELD_USE_INSTANCE_ID + " INTEGER,"
                    + SipProfile.FIELD_INSTANCE_ID + " TEXT,"
                    + SipProfile.FIELD_USE_OUTBOUND + " TEXT,"
                    + SipProfile.FIELD_LABEL + " TEXT,"
                    + SipProfile.FIELD_ROAMING + " TEXT,"
                    + SipProfile.FIELD_SWAP_LOCAL + " TEXT,"
                    + SipProfile.FIELD_SWAP_INTERNATIONAL + " TEXT,"
                    + SipProfile.FIELD_INT_PROXY + " TEXT,"
                    + SipProfile.FIELD_INT_SEC_PROXY + " TEXT,"
                    + SipProfile.FIELD_LOCAL_PROXY + " TEXT,"
                    + SipProfile.FIELD_LOCAL_SEC_PROXY + " TEXT,"
                    + SipProfile.FIELD_PASSWORD_COPY + " TEXT,"
                    + SipProfile.FIELD_SERVER + " TEXT,"
                    + SipProfile.FIELD_RAW_PROXY + " TEXT"
                    + ");");
            // ACCOUNT_ID is a plain INTEGER PRIMARY KEY without autoincrement, so the writer
            // supplies the account's row id. That is what lets CONFLICT_REPLACE in insert collapse
            // repeated states of one account into one row. The column defaults match
            // SipProfileState's field defaults, so columns left out of an insert read back as not
            // added, no status and not registered.
            db.execSQL("CREATE TABLE " + ACCOUNTS_STATUS_TABLE_NAME + " ("
                    + SipProfileState.ACCOUNT_ID + " INTEGER PRIMARY KEY,"
                    + SipProfileState.ACC_ID + " TEXT,"
                    + SipProfileState.DISPLAY_NAME + " TEXT,"
                    + SipProfileState.ACTIVE + " INTEGER,"
                    + SipProfileState.STACK_ID + " INTEGER DEFAULT -1,"
                    + SipProfileState.REG_URI + " TEXT,"
                    + SipProfileState.ADDED_STATUS + " INTEGER DEFAULT -1,"
                    + SipProfileState.STATUS_CODE + " INTEGER DEFAULT -1,"
                    + SipProfileState.STATUS_TEXT + " TEXT,"
                    + SipProfileState.EXPIRES + " INTEGER DEFAULT 0"
                    + ");");
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            // States of an earlier process are stale.
            if (!db.isReadOnly()) {
                db.delete(ACCOUNTS_STATUS_TABLE_NAME, null, null);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; there is no disk access during provider start-up.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case ACCOUNTS:
                return "vnd.android.cursor.dir/vnd.elnovio_wings.account";
            case ACCOUNTS_ID:
                return "vnd.android.cursor.item/vnd.elnovio_wings.account";
            case ACCOUNTS_STATUS:
                return "vnd.android.cursor.dir/vnd.elnovio_wings.account_status";
            case ACCOUNTS_STATUS_ACC:
                return "vnd.android.cursor.item/vnd.elnovio_wings.account_status";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c;
        switch (URI_MATCHER.match(uri)) {
            case ACCOUNTS:
                // When the caller gives no sort order, rows come back in row id order, so the
                // order is stable.
                c = db.query(ACCOUNTS_TABLE_NAME, projection, selection, selectionArgs, null, null,
                        TextUtils.isEmpty(sortOrder) ? SipProfile.FIELD_ID + " ASC" : sortOrder);
                break;
            case ACCOUNTS_ID:
                // The id from the path is the whole filter here; any selection the caller passes
                // is ignored.
                c = db.query(ACCOUNTS_TABLE_NAME, projection, SipProfile.FIELD_ID + "=?",
                        new String[] {uri.getLastPathSegment()}, null, null, null);
                break;
            case ACCOUNTS_STATUS:
                c = db.query(ACCOUNTS_STATUS_TABLE_NAME, projection, selection, selectionArgs, null, null,
                        TextUtils.isEmpty(sortOrder) ? SipProfileState.ACCOUNT_ID + " ASC" : sortOrder);
                break;
            case ACCOUNTS_STATUS_ACC:
                // The caller appends B as it is, so both its raw and its decoded form are matched.
                String raw = uri.getEncodedPath().substring(ACCOUNTS_STATUS_TABLE_NAME.length() + 2);
                c = db.query(ACCOUNTS_STATUS_TABLE_NAME, projection,
                        SipProfileState.ACC_ID + "=? OR " + SipProfileState.ACC_ID + "=?",
                        new String[] {raw, uri.getLastPathSegment()}, null, null, null);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // The cursor is tied to the uri that was asked for, so the notifyChange calls in insert,
        // update and delete can reach it.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        Uri result;
        switch (URI_MATCHER.match(uri)) {
            case ACCOUNTS:
                long rowId = db.insert(ACCOUNTS_TABLE_NAME, null, values);
                // A failed insert returns -1, which gives a null result and also skips the
                // notification below.
                result = rowId < 0 ? null : ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, rowId);
                break;
            case ACCOUNTS_STATUS:
                // One state per account: a new state of the same account replaces the old one.
                long stateId = db.insertWithOnConflict(ACCOUNTS_STATUS_TABLE_NAME, null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                String accId = values.getAsString(SipProfileState.ACC_ID);
                if (stateId < 0) {
                    result = null;
                } else if (accId == null) {
                    result = SipProfile.ACCOUNT_STATUS_URI;
                } else {
                    // appendEncodedPath adds the id as given, without escaping it, which fits the
                    // raw-form match in query.
                    result = SipProfile.ACCOUNT_STATUS_ID_URI_BASE.buildUpon().appendEncodedPath(accId).build();
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (result != null) {
            // Notifies the uri the caller used, not the returned row uri.
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        // There is no branch for one account's state uri, so a single state is changed through the
        // table uri with a selection, or by inserting it again.
        switch (URI_MATCHER.match(uri)) {
            case ACCOUNTS:
                count = db.update(ACCOUNTS_TABLE_NAME, values, selection, selectionArgs);
                break;
            case ACCOUNTS_ID:
                count = db.update(ACCOUNTS_TABLE_NAME, values, SipProfile.FIELD_ID + "=?",
                        new String[] {uri.getLastPathSegment()});
                break;
            case ACCOUNTS_STATUS:
                count = db.update(ACCOUNTS_STATUS_TABLE_NAME, values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Notifies even when no row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch (URI_MATCHER.match(uri)) {
            case ACCOUNTS:
                count = db.delete(ACCOUNTS_TABLE_NAME, selection, selectionArgs);
                break;
            case ACCOUNTS_ID:
                String[] id = new String[] {uri.getLastPathSegment()};
                count = db.delete(ACCOUNTS_TABLE_NAME, SipProfile.FIELD_ID + "=?", id);
                // The state of a deleted account goes with it.
                db.delete(ACCOUNTS_STATUS_TABLE_NAME, SipProfileState.ACCOUNT_ID + "=?", id);
                break;
            case ACCOUNTS_STATUS:
                count = db.delete(ACCOUNTS_STATUS_TABLE_NAME, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
