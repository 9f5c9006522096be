package com.elnovio.wings.utility;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/** Gson type token for a list of strings. */
public final class StringListTypeToken extends TypeToken<ArrayList<String>> {
    final AppPreferences appPreferences;

    /**
     * Subclassing keeps the ArrayList<String> type argument visible to Gson at runtime.
     */
    public StringListTypeToken(AppPreferences appPreferences) {
        this.appPreferences = appPreferences;
    }
}
