// Stand-in for the Fabric kit base class (Crashlytics/Fabric SDK, not served): a kit that
// Fabric.with starts. Written from its callers (com.crashlytics.android.Crashlytics and Fabric).
package io.fabric.sdk.android;

public abstract class Kit {

    /** The kit's version. */
    public abstract String getVersion();

    /** The kit's identifier. */
    public abstract String getIdentifier();

    /** The kit's start-up work, run once by Fabric.with. */
    protected abstract Object doInBackground();
}
