/*
 * Reads a boolean SIP preference through SipConfigManager, which supplies the default itself;
 * unlike PreferencesProviderWrapper, callers pass no default.
 */
package com.normetix.utils;

import android.content.Context;

import com.normetix.api.SipConfigManager;

/**
 * Reads the SIP preferences (the file of SipConfigManager), with their defaults.
 */
public class PrefsStore {

    private final Context context;

    public PrefsStore(Context context) {
        this.context = context;
    }

    public boolean getPreferenceBooleanValue(String key) {
        return SipConfigManager.getPreferenceBooleanValue(context, key);
    }
}
