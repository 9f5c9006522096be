/*
 * Lists the calls the app makes on the SIP service. The nested Stub is the base of the service's
 * binder, and asInterface turns the IBinder a client receives back into this interface by a plain
 * cast.
 */
package com.normetix.api;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * What the app asks of the SIP service once it is bound. The service runs in the app's own
 * process, so the binder is the service's Stub itself and no marshalling takes place.
 */
public interface ISipService {

    /** The calls the service knows of, ended ones included until their screen lets them go. */
    SipCallSession[] getCalls() throws RemoteException;

    /** Calls callee (a number or a SIP uri) from account accId; opt_call_video in options asks for video. */
    void makeCallWithOptions(String callee, int accId, Bundle options) throws RemoteException;

    /** Answers an incoming call with the given status code (0 = 200 OK). */
    void answer(int callId, int status) throws RemoteException;

    /** Ends a call: CANCEL before it is answered, BYE after, a refusal (status, 0 = 603) for an incoming one. */
    void hangup(int callId, int status) throws RemoteException;

    /** Re-invites a call: unhold true takes it off hold, false puts it on hold. */
    void reinvite(int callId, boolean unhold) throws RemoteException;

    /** Sends a text message to "to" from account accId. */
    void sendMessage(String body, String to, long accId) throws RemoteException;

    /** Makes sure the SIP stack is up and the accounts registered before a call is placed. */
    void ensureRegistered() throws RemoteException;

    /** The next outgoing call to this uri is placed by a call handler plugin, not by the service. */
    void skipNextOutgoingCall(String remoteUri) throws RemoteException;

    /**
     * The binder object that stands for this service.
     */
    IBinder asBinder();

    abstract class Stub extends Binder implements ISipService {

        /**
         * Works only on the binder object itself: null, or any binder that does not implement
         * ISipService such as one from another process, gives null, so callers must check the
         * result.
         */
        public static ISipService asInterface(IBinder obj) {
            if (obj instanceof ISipService) {
                return (ISipService) obj;
            }
            return null;
        }

        /**
         * A Stub is its own binder.
         */
        public IBinder asBinder() {
            return this;
        }
    }
}
