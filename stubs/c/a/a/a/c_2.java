// Stand-in for the Fabric starter (Crashlytics/Fabric SDK, not served): a(Context, kits...) as
// Splash:173 calls it. It records each kit, with the kits a group kit holds, and runs each
// kit's d() once; it sends nothing anywhere.
package c.a.a.a;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public final class c_2 {

    private static final Map<String, i> kits = new LinkedHashMap<>();

    private c_2() {
    }

    public static synchronized void a(Context context, i... started) {
        for (i kit : started) {
            start(kit);
        }
    }

    private static void start(i kit) {
        if (kits.containsKey(kit.b())) {
            return;
        }
        kits.put(kit.b(), kit);
        if (kit instanceof j) {
            for (i held : ((j) kit).c()) {
                start(held);
            }
        }
        kit.d();
    }
}
