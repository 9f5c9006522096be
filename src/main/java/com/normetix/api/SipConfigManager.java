/*
 * Keeps all SIP settings in one private SharedPreferences file. The boolean getter supplies a
 * per-key default from getDefaultBoolean, so a key never written still has a defined value.
 * getCodecKey builds the codec keys that AudioCodecsFragment toggles.
 */
package com.normetix.api;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SIP preferences: one preferences file, read and written here and through
 * PreferencesProviderWrapper and PrefsStore.
 */
public final class SipConfigManager {

    /** Name of the SIP preferences file. */
    public static final String PREFS_NAME = "com.elnovio_wings.sip";

    /** Prefix of the on/off keys of the audio codecs (see getCodecKey). */
    private static final String CODEC_PREFIX = "codec_";

    private SipConfigManager() {
    }

    public static SharedPreferences getPreferences(Context ctx) {
        // MODE_PRIVATE limits the file to this app.
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void setPreferenceBooleanValue(Context ctx, String key, boolean value) {
        // commit() blocks the calling thread until the file is written.
        getPreferences(ctx).edit().putBoolean(key, value).commit();
    }

    /**
     * The stored value, else the default of the key.
     */
    public static boolean getPreferenceBooleanValue(Context ctx, String key) {
        return getPreferences(ctx).getBoolean(key, getDefaultBoolean(key));
    }

    /**
     * The on/off key of an audio codec in a band ("nb" or "wb"), e.g. codec_nb_PCMU.
     */
    public static String getCodecKey(String codec, String band) {
        // Joins band and codec without checks, so a band other than nb or wb simply yields another
        // key, which still defaults to true.
        return CODEC_PREFIX + band + "_" + codec;
    }

    /**
     * Default of a boolean SIP preference: audio codecs, the status-bar icon and the data
     * networks are on; anything else (video included) is off.
     */
    public static boolean getDefaultBoolean(String key) {
        // Checked first: any codec_ key is on by default, e.g. codec_wb_G722 gives true.
        if (key.startsWith(CODEC_PREFIX)) {
            return true;
        }
        if (key.equals("icon_in_status_bar") || key.equals("lock_wifi")) {
            return true;
        }
        // Prefix checks, so any key starting with one of these, such as use_wifi_ followed by
        // anything, defaults to true.
        if (key.startsWith("use_3g_") || key.startsWith("use_gprs_") || key.startsWith("use_edge_")
                || key.startsWith("use_wifi_") || key.startsWith("use_other_")) {
            return true;
        }
        // Any other key, a video key included, defaults to false.
        return false;
    }
}
