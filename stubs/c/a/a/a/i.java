// Stand-in for the Fabric kit base class (Crashlytics/Fabric SDK, not served): a kit that
// c_2.a starts. Written from its callers (com.crashlytics.android.Crashlytics and c_2).
package c.a.a.a;

public abstract class i {

    /** The kit's version. */
    public abstract String a();

    /** The kit's identifier. */
    public abstract String b();

    /** The kit's start-up work, run once by c_2.a. */
    protected abstract Object d();
}
