/*
 * Reads one boolean from the preferences object that SipConfigManager returns for the context. The
 * default comes from the caller, not from SipConfigManager, and the file is asked again on every
 * call.
 */
package com.normetix.utils;

import android.content.Context;

import com.normetix.api.SipConfigManager;

/**
 * Reads the SIP preferences (the file of SipConfigManager).
 */
public class PreferencesProviderWrapper {

    private final Context context;

    public PreferencesProviderWrapper(Context context) {
        this.context = context;
    }

    /**
     * The stored value of a boolean SIP preference, else defaultValue.
     */
    public boolean getPreferenceBooleanValue(String key, boolean defaultValue) {
        return SipConfigManager.getPreferences(context).getBoolean(key, defaultValue);
    }
}
