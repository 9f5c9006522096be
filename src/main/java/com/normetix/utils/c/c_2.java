package com.normetix.utils.c;

import android.content.Context;
import android.content.Intent;

/**
 * Keeps the SIP service running: after a restart request, a() starts the service, so the request
 * is not lost when the service was not running (a running one only gets the start again).
 */
public final class c_2 {

    private final Context context;

    private c_2(Context context) {
        this.context = context;
    }

    public static c_2 a(Context context) {
        return new c_2(context.getApplicationContext());
    }

    /** Starts the SIP service. */
    public void a() {
        Intent service = new Intent("com.elnovio_wings.service.SipService");
        service.setPackage(context.getPackageName());
        context.startService(service);
    }
}
