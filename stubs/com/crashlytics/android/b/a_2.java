// Stand-in for a kit held by the Crashlytics kit (Crashlytics/Fabric SDK, not served): a no-arg
// kit that com.crashlytics.android.Crashlytics creates. It does no work.
package com.crashlytics.android.b;

import c.a.a.a.i;

public class a_2 extends i {

    @Override
    public String a() {
        return "0";
    }

    @Override
    public String b() {
        return "com.crashlytics.sdk.android:crashlytics-beta";
    }

    @Override
    protected Object d() {
        return null;
    }
}
