/*
 * Holds one mutable static flag shared by the whole process; it starts true, and nothing here
 * synchronizes access to it.
 */
package com.normetix.api;

/**
 * Process-wide state of the SIP service as the app sets it.
 */
public final class SipServiceState {

    /** Cleared when the user exits the app, before the service is stopped. */
    public static boolean serviceEnabled = true;

    private SipServiceState() {
    }
}
