/*
 * Stores app settings and collections in one private Android SharedPreferences file, and mirrors
 * some writes to the app's database helper when a context is known. getInstance must run first: it
 * creates the single instance and sets the static prefs, editor and context that every putter and
 * getter reads, so calling them earlier hits null fields. Collections are saved as Gson JSON
 * strings under a key and read back with a matching TypeToken. A missing key reads as an empty
 * collection rather than null.
 */
package com.elnovio.wings.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.elnovio.wings.WingsDatabaseHelper;
import com.elnovio.wings.model.KeyValue;
import com.elnovio.wings.model.MessageRecord;
import com.normetix.api.SipProfile;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class contains methods, which are used to store or 
 * fetch data from Android Shared Preferences space where 
 * data is stored in the form of Key-Value pairs.
 */
public final class AppPreferences {
    /**
     * Set once by the first getInstance call and kept from then on, even when a later call passes
     * another context.
     */
    public static SharedPreferences prefs;

    /**
     * One editor is shared by every put method, and each put ends with commit, which writes
     * synchronously.
     */
    public static SharedPreferences.Editor editor;

    public static AppPreferences instance = null;

    private AppPreferences() {
    }

    /**
     * While this is null the put methods skip the database mirror and write only to preferences.
     */
    static Context appContext;

    /**
     * Lazy setup without synchronization. Only the first context passed is kept, and later calls
     * return the same instance without touching the fields.
     */
    public static AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences();
            prefs = context.getSharedPreferences("com.elnovio_wings.adv",
                    Context.MODE_PRIVATE);
            editor = prefs.edit();
            appContext = context;
        }
        return instance;
    }

    public static String getString(String key) {
        // A missing key returns "", so callers cannot tell it apart from a stored empty value.
        return prefs.getString(key, "");
    }

    /**
     * The database write comes before the preferences write here, while putProfileMap and
     * putProfileList write preferences first.
     */
    public static void putString(String key, String value) {
        if (appContext != null) {
            WingsDatabaseHelper dbHelper = new WingsDatabaseHelper(appContext);
            dbHelper.putData(key, value);
        }
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Written only to preferences, with no database mirror, and read back by getStringArrayList.
     */
    public static void putStringList(String key, ArrayList<String> data) {
        Gson gson = new Gson();
        String json = gson.toJson(data);
        editor.putString(key, json);
        editor.apply();
        editor.commit();
    }

    /**
     * Like putProfileList and putString, this also hands the same JSON to the database helper when
     * a context is known; the call-log and contact writers do not.
     */
    public static void putProfileMap(String key, HashMap<String, SipProfile> data) {
        Gson gson = new Gson();
        String json = gson.toJson(data);
        editor.putString(key, json);
        editor.apply();
        editor.commit();
        if (appContext != null) {
            WingsDatabaseHelper dbHelper = new WingsDatabaseHelper(appContext);
            dbHelper.putData(key, json);
        }
    }

    public static void putCallLogs(String key,
            ArrayList<MessageRecord> data) {
        Gson gson = new Gson();
        String json = gson.toJson(data);
        editor.putString(key, json);
        editor.apply();
        editor.commit();
    }

    public static void putContactMap(String key, HashMap<Integer, KeyValue> data) {
        Gson gson = new Gson();
        String json = gson.toJson(data);
        editor.putString(key, json);
        editor.apply();
        editor.commit();
    }

    /**
     * Same JSON goes to preferences and then, when a context is known, to the database under the
     * same key.
     */
    public static void putProfileList(String key, ArrayList<SipProfile> data) {
        Gson gson = new Gson();
        String json = gson.toJson(data);
        editor.putString(key, json);
        editor.apply();
        editor.commit();
        if (appContext != null) {
            WingsDatabaseHelper dbHelper = new WingsDatabaseHelper(appContext);
            dbHelper.putData(key, json);
        }
    }

    /**
     * A missing key gives a new empty list. Otherwise the JSON is parsed as a list of SipProfile.
     */
    public ArrayList<SipProfile> getProfileList(String key) {
        ArrayList<SipProfile> profiles = null;
        String savedList = prefs.getString(key, "");
        if (savedList.equals("")) {
            profiles = new ArrayList<SipProfile>();
            return profiles;
        }
        Gson gson = new Gson();
        // The anonymous subclass keeps the generic type at runtime, which Gson needs to build
        // SipProfile elements rather than plain maps.
        Type type = new TypeToken<ArrayList<SipProfile>>() {
        }.getType();
        profiles = gson.fromJson(savedList, type);
        return profiles;
    }

    /**
     * Reads a list stored by putStringList. A missing key yields an empty list rather than null.
     */
    public ArrayList<String> getStringArrayList(String key) {
        String savedList = prefs.getString(key, "");
        if (savedList.equals("")) {
            return new ArrayList<String>();
        }
        return new Gson().fromJson(savedList, new StringListTypeToken(this).getType());
    }

    /**
     * Collects the v field of each stored profile in list order. A missing key yields an empty
     * list.
     */
    public ArrayList<String> getProfileNames(String key) {
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<SipProfile> profilesList = getProfileList(key);
        for (int i = 0; i < profilesList.size(); i++) {
            names.add(profilesList.get(i).v);
        }
        return names;
    }

    /**
     * Reads the map written by putProfileMap. A missing key gives a new empty map.
     */
    public HashMap<String, SipProfile> getProfileMap(String key) {
        HashMap<String, SipProfile> profiles = null;
        String savedList = prefs.getString(key, "");
        if (savedList.equals("")) {
            profiles = new HashMap<String, SipProfile>();
            return profiles;
        }
        Gson gson = new Gson();
        Type type = new TypeToken<HashMap<String, SipProfile>>() {
        }.getType();
        profiles = gson.fromJson(savedList, type);
        return profiles;
    }

    /**
     * Gson writes Integer map keys as JSON strings, and the type token turns them back into
     * Integer keys, so key "5" is read back as 5.
     */
    public HashMap<Integer, KeyValue> getContactMap(String key) {
        HashMap<Integer, KeyValue> contacts = null;
        String savedList = prefs.getString(key, "");
        if (savedList.equals("")) {
            contacts = new HashMap<Integer, KeyValue>();
            return contacts;
        }
        Gson gson = new Gson();
        Type type = new TypeToken<HashMap<Integer, KeyValue>>() {
        }.getType();
        contacts = gson.fromJson(savedList, type);
        return contacts;
    }
}
