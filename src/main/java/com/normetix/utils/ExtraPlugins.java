/*
 * Discovers plugins by asking the package manager which activities, and then which services,
 * answer an action, with their meta-data included. Each match becomes a PluginInfo that keeps the
 * action, the component and its meta-data bundle. A PluginInfo can then build an explicit intent
 * for that one component and tell whether it must be started as a service or as an activity.
 * Results are keyed by the flattened component name in insertion order, activities first.
 */
package com.normetix.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plugins: the activities and services of installed packages that handle an action, with the
 * meta-data they declare.
 */
public final class ExtraPlugins {

    private ExtraPlugins() {
    }

    public static final class PluginInfo {
        private final String action;
        private final ComponentName component;
        /**
         * May be null when the component declares no meta-data; readInt guards against that.
         */
        private final Bundle metaData;
        private final boolean isService;

        PluginInfo(String action, ComponentInfo info, boolean isService) {
            this.action = action;
            this.component = new ComponentName(info.packageName, info.name);
            this.metaData = info.metaData;
            this.isService = isService;
        }

        /** An int of the plugin's meta-data, or defaultValue. */
        public int readInt(String key, int defaultValue) {
            if (metaData == null) {
                return defaultValue;
            }
            // Bundle.getInt returns defaultValue when the key is missing or holds a non-int value.
            return metaData.getInt(key, defaultValue);
        }

        /** An intent with the action, aimed at the plugin. */
        public Intent getIntent() {
            Intent it = new Intent(action);
            // Setting the component makes the intent explicit, so only this plugin receives it
            // rather than every handler of the action.
            it.setComponent(component);
            return it;
        }

        /** Whether the plugin is a service (else an activity). */
        public boolean isService() {
            return isService;
        }
    }

    /**
     * The plugins that handle the action, keyed by their component name.
     */
    public static Map<String, PluginInfo> getPlugins(Context context, String action) {
        // LinkedHashMap keeps discovery order, which CallHandlerPlugin relies on when it takes the
        // first match.
        Map<String, PluginInfo> plugins = new LinkedHashMap<String, PluginInfo>();
        PackageManager pm = context.getPackageManager();
        Intent it = new Intent(action);
        // GET_META_DATA is required; without it metaData is null and readInt always returns the
        // default.
        List<ResolveInfo> activities = pm.queryIntentActivities(it, PackageManager.GET_META_DATA);
        if (activities != null) {
            for (ResolveInfo ri : activities) {
                PluginInfo plugin = new PluginInfo(action, ri.activityInfo, false);
                plugins.put(plugin.component.flattenToString(), plugin);
            }
        }
        List<ResolveInfo> services = pm.queryIntentServices(it, PackageManager.GET_META_DATA);
        if (services != null) {
            for (ResolveInfo ri : services) {
                PluginInfo plugin = new PluginInfo(action, ri.serviceInfo, true);
                // A service whose flattened name equals an activity's replaces that entry but
                // keeps its earlier position in the map.
                plugins.put(plugin.component.flattenToString(), plugin);
            }
        }
        return plugins;
    }
}
