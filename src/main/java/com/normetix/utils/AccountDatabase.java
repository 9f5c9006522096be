/*
 * Collects account values in memory by key, then writes named strings to a private
 * shared-preferences file through one editor. Callers put values with setValue and read them back
 * with getValue. Writing needs open() first, then any number of store() calls, then close(), which
 * commits them all at once. The in-memory values and the stored strings are separate: store()
 * never reads values, and nothing written is read back here.
 */
package com.normetix.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * The values of the account being saved, and the store where an account wizard keeps them.
 * The values are put first; the wizard then writes them between open() and close().
 */
public class AccountDatabase {

    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String PROXY = "proxy";
    public static final String SECONDARY_PROXY = "secondary_proxy";
    public static final String SERVER = "server";

    private static final String STORE_NAME = "com.elnovio_wings.account_wizard";

    private final Context context;
    /**
     * Filled only by setValue; a second put under the same key replaces the first, and nothing
     * here clears it.
     */
    private final HashMap<String, String> values = new HashMap<String, String>();
    /**
     * Non-null only between open() and close(); store() checks it to refuse writes outside that
     * window.
     */
    private SharedPreferences.Editor editor;

    public AccountDatabase(Context context) {
        this.context = context;
    }

    public void setValue(String key, String value) {
        values.put(key, value);
    }

    /** Opens the store for writing. */
    public void open() {
        // A second open() before close() replaces the editor, and puts made on the first one are
        // never committed by close().
        editor = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE).edit();
    }

    /** Writes what was stored since open() and closes the store. */
    public void close() {
        if (editor != null) {
            // commit() writes every put since open() in one step, on the calling thread.
            editor.commit();
            // Clearing the editor makes a second close() do nothing and makes store() throw until
            // open() is called again.
            editor = null;
        }
    }

    /** The value put under key, or null. */
    public String getValue(String key) {
        return values.get(key);
    }

    /**
     * Keeps the value under the store key; the store must be open.
     */
    public void store(String storeKey, String value) {
        if (editor == null) {
            throw new IllegalStateException("AccountDatabase is not open");
        }
        editor.putString(storeKey, value);
    }
}
