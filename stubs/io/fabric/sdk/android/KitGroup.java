// Stand-in for the Fabric kit group interface (Crashlytics/Fabric SDK, not served): a kit that
// holds other kits. Written from its caller (com.crashlytics.android.Crashlytics).
package io.fabric.sdk.android;

import java.util.Collection;

public interface KitGroup {

    /** The kits this kit holds. */
    Collection<? extends Kit> getKits();
}
