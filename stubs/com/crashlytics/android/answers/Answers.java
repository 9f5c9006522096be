// Stand-in for a kit held by the Crashlytics kit (Crashlytics/Fabric SDK, not served): a no-arg
// kit that com.crashlytics.android.Crashlytics creates. It does no work.
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {

    @Override
    public String getVersion() {
        return "0";
    }

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android:crashlytics-answers";
    }

    @Override
    protected Object doInBackground() {
        return null;
    }
}
