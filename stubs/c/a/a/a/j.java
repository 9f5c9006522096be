// Stand-in for the Fabric kit group interface (Crashlytics/Fabric SDK, not served): a kit that
// holds other kits. Written from its caller (com.crashlytics.android.Crashlytics).
package c.a.a.a;

import java.util.Collection;

public interface j {

    /** The kits this kit holds. */
    Collection<? extends i> c();
}
