/*
 * Starts the SIP service by its action name, limited to this app's package, using only the
 * application context.
 */
package com.normetix.utils;

import android.content.Context;
import android.content.Intent;

/**
 * Keeps the SIP service running: after a restart request, start() starts the service, so the request
 * is not lost when the service was not running (a running one only gets the start again).
 */
public final class SipServiceStarter {

    private final Context context;

    private SipServiceStarter(Context context) {
        this.context = context;
    }

    public static SipServiceStarter from(Context context) {
        // Keeping the application context rather than the given one avoids holding an activity
        // after it has finished.
        return new SipServiceStarter(context.getApplicationContext());
    }

    /** Starts the SIP service. */
    public void start() {
        Intent service = new Intent("com.elnovio_wings.service.SipService");
        // setPackage makes the intent resolve only within this app; the platform rejects implicit
        // service intents that name no package.
        service.setPackage(context.getPackageName());
        context.startService(service);
    }
}
