// Stand-in for a kit held by the Crashlytics kit (Crashlytics/Fabric SDK, not served): a no-arg
// kit that com.crashlytics.android.Crashlytics creates. It does no work.
package com.crashlytics.android.a;

import c.a.a.a.i;

public class b_2 extends i {

    @Override
    public String a() {
        return "0";
    }

    @Override
    public String b() {
        return "com.crashlytics.sdk.android:crashlytics-answers";
    }

    @Override
    protected Object d() {
        return null;
    }
}
