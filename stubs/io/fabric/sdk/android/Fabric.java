// Stand-in for the Fabric starter (Crashlytics/Fabric SDK, not served): with(Context, kits...) as
// Splash calls it. It records each kit, with the kits a group kit holds, and runs each
// kit's doInBackground() once; it sends nothing anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Fabric {

    private static final Map<String, Kit> kits = new LinkedHashMap<>();

    private Fabric() {
    }

    public static synchronized void with(Context context, Kit... started) {
        for (Kit kit : started) {
            start(kit);
        }
    }

    private static void start(Kit kit) {
        if (kits.containsKey(kit.getIdentifier())) {
            return;
        }
        kits.put(kit.getIdentifier(), kit);
        if (kit instanceof KitGroup) {
            for (Kit held : ((KitGroup) kit).getKits()) {
                start(held);
            }
        }
        kit.doInBackground();
    }
}
