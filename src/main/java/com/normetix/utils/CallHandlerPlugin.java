/*
 * Turns an account id into a ready-to-fire call through an installed plugin. loadFrom asks
 * ExtraPlugins for every component that handles the call action, takes the first whose declared
 * account-id meta-data equals the given id, and aims its intent at the number. The result is left
 * in the public pendingIntent and callNumber fields, and the listener is called only when a match
 * was found. With no match, both fields keep their earlier values.
 */
package com.normetix.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Map;

/**
 * A call placed by a call-handler plugin instead of the SIP service. Such a plugin declares, in
 * its meta-data, the account id (below -1) that selects it.
 */
public class CallHandlerPlugin {

    public static final String ACTION_HANDLE_CALL = "com.elnovio_wings.sipcall.action.HANDLE_CALL_PLUGIN";
    /** Meta-data key of the plugin's account id. */
    public static final String META_ACCOUNT_ID = "com.elnovio_wings.sipcall.ACCOUNT_ID";

    public interface OnLoadListener {
        void onLoad(CallHandlerPlugin plugin);
    }

    private final Context context;
    /** Starts the plugin's call. */
    public PendingIntent pendingIntent;
    /** The number the plugin calls. */
    public String callNumber;

    public CallHandlerPlugin(Context context) {
        this.context = context;
    }

    /**
     * Finds the plugin of the account id and prepares its call to number; the listener is told
     * when a plugin was found.
     */
    public void loadFrom(Long accountId, String number, OnLoadListener listener) {
        Map<String, ExtraPlugins.PluginInfo> plugins = ExtraPlugins.getPlugins(context, ACTION_HANDLE_CALL);
        for (ExtraPlugins.PluginInfo plugin : plugins.values()) {
            // A plugin without the meta-data reads as -1, so it never matches an id below -1; for
            // example, id -2 matches only a plugin declaring -2. accountId is unboxed here, so a
            // null id throws.
            if (plugin.readInt(META_ACCOUNT_ID, -1) != accountId.intValue()) {
                continue;
            }
            Intent it = plugin.getIntent();
            // The number travels both as a tel: URI and as the phone-number extra.
            it.setData(Uri.fromParts("tel", number, null));
            it.putExtra(Intent.EXTRA_PHONE_NUMBER, number);
            if (plugin.isService()) {
                // Request code 0 with FLAG_UPDATE_CURRENT reuses the PendingIntent for an intent
                // with the same action, component and data, replacing its extras.
                pendingIntent = PendingIntent.getService(context, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                // Starting an activity from a non-activity context needs a new task.
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                pendingIntent = PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            callNumber = number;
            if (listener != null) {
                listener.onLoad(this);
            }
            // Only the first matching plugin, in ExtraPlugins' order, is used.
            return;
        }
    }
}
