package com.elnovio.wings.utility;

import com.elnovio.wings.model.MessageRecord;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/** Gson type token for a list of message records. */
public final class MessageListTypeToken extends TypeToken<ArrayList<MessageRecord>> {
    final AppPreferences appPreferences;

    /**
     * Subclassing keeps the ArrayList<MessageRecord> type argument visible to Gson at runtime.
     */
    public MessageListTypeToken(AppPreferences appPreferences) {
        this.appPreferences = appPreferences;
    }
}
