/*
 * A plain snapshot of one call. The public fields are filled directly, the copy constructor and
 * the Parcel pair duplicate them, and the is and has methods answer the screen's questions by
 * combining callState, mediaStatus and the flags. Several answers mix a flag with a status code,
 * so the derived methods can disagree with a single raw field.
 */
package com.normetix.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The state of one call as the SIP service sees it, handed to the in-call screen.
 */
public class SipCallSession implements Parcelable {

    // Call states
    public static final int STATE_NULL = 0;
    public static final int STATE_CALLING = 1;
    public static final int STATE_INCOMING = 2;
    public static final int STATE_EARLY = 3;
    public static final int STATE_CONNECTING = 4;
    public static final int STATE_CONFIRMED = 5;
    public static final int STATE_DISCONNECTED = 6;

    // Media status
    public static final int MEDIA_NONE = 0;
    public static final int MEDIA_ACTIVE = 1;
    public static final int MEDIA_LOCAL_HOLD = 2;
    public static final int MEDIA_REMOTE_HOLD = 3;
    public static final int MEDIA_ERROR = 4;

    // Transport security levels
    public static final int TRANSPORT_SECURE_NONE = 0;
    public static final int TRANSPORT_SECURE_TO_SERVER = 1;
    public static final int TRANSPORT_SECURE_FULL = 2;

    /**
     * A new session starts with this id and STATE_NULL, which isAfterEnded() counts as ended.
     */
    public static final int INVALID_CALL_ID = -1;

    public int callId = INVALID_CALL_ID;
    public int callState = STATE_NULL;
    public int mediaStatus = MEDIA_NONE;
    public String remoteContact;
    public long accId = -1;
    public boolean isIncoming;
    public boolean mediaHasVideo;
    public boolean videoActive;
    public boolean mediaSecure;
    /**
     * Starts empty rather than null, but a copied or parcelled session carries whatever the source
     * held, null included.
     */
    public String mediaSecureInfo = "";
    public int transportSecure = TRANSPORT_SECURE_NONE;
    public boolean mediaActive;
    public boolean muted;
    public boolean speakerOn;
    public boolean remoteHeld;
    public long connectStart;

    public SipCallSession() {
    }

    /**
     * Field-by-field copy with strings shared, since they are immutable; a field added to the
     * class must be added here too or copies lose it.
     */
    public SipCallSession(SipCallSession s) {
        callId = s.callId;
        callState = s.callState;
        mediaStatus = s.mediaStatus;
        remoteContact = s.remoteContact;
        accId = s.accId;
        isIncoming = s.isIncoming;
        mediaHasVideo = s.mediaHasVideo;
        videoActive = s.videoActive;
        mediaSecure = s.mediaSecure;
        mediaSecureInfo = s.mediaSecureInfo;
        transportSecure = s.transportSecure;
        mediaActive = s.mediaActive;
        muted = s.muted;
        speakerOn = s.speakerOn;
        remoteHeld = s.remoteHeld;
        connectStart = s.connectStart;
    }

    /**
     * Reads in exactly the order writeToParcel writes; a field added, removed or moved in one must
     * change in the other, or every later value comes from the wrong slot.
     */
    protected SipCallSession(Parcel in) {
        callId = in.readInt();
        callState = in.readInt();
        mediaStatus = in.readInt();
        remoteContact = in.readString();
        accId = in.readLong();
        isIncoming = in.readInt() == 1;
        mediaHasVideo = in.readInt() == 1;
        videoActive = in.readInt() == 1;
        mediaSecure = in.readInt() == 1;
        mediaSecureInfo = in.readString();
        transportSecure = in.readInt();
        mediaActive = in.readInt() == 1;
        muted = in.readInt() == 1;
        speakerOn = in.readInt() == 1;
        remoteHeld = in.readInt() == 1;
        connectStart = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(callId);
        dest.writeInt(callState);
        dest.writeInt(mediaStatus);
        dest.writeString(remoteContact);
        dest.writeLong(accId);
        // Booleans travel as 1 or 0; the reader treats anything but 1 as false.
        dest.writeInt(isIncoming ? 1 : 0);
        dest.writeInt(mediaHasVideo ? 1 : 0);
        dest.writeInt(videoActive ? 1 : 0);
        dest.writeInt(mediaSecure ? 1 : 0);
        dest.writeString(mediaSecureInfo);
        dest.writeInt(transportSecure);
        dest.writeInt(mediaActive ? 1 : 0);
        dest.writeInt(muted ? 1 : 0);
        dest.writeInt(speakerOn ? 1 : 0);
        dest.writeInt(remoteHeld ? 1 : 0);
        dest.writeLong(connectStart);
    }

    /**
     * 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Parcel and Intent extras rebuild single sessions and arrays of them.
     */
    public static final Creator<SipCallSession> CREATOR = new Creator<SipCallSession>() {
        @Override
        public SipCallSession createFromParcel(Parcel in) {
            return new SipCallSession(in);
        }

        @Override
        public SipCallSession[] newArray(int size) {
            return new SipCallSession[size];
        }
    };

    public int getCallId() {
        return callId;
    }

    public int getCallState() {
        return callState;
    }

    public int getMediaStatus() {
        return mediaStatus;
    }

    /** SystemClock.elapsedRealtime() when the call was answered, the base of the call timer. */
    public long getConnectStart() {
        return connectStart;
    }

    public int getTransportSecureLevel() {
        return transportSecure;
    }

    public boolean isMediaSecure() {
        return mediaSecure;
    }

    public String getMediaSecureInfo() {
        return mediaSecureInfo;
    }

    public boolean isIncoming() {
        return isIncoming;
    }

    public boolean isLocalHeld() {
        return mediaStatus == MEDIA_LOCAL_HOLD;
    }

    /**
     * Either the separate remoteHeld flag or a REMOTE_HOLD media status is enough on its own.
     */
    public boolean isRemoteHeld() {
        return remoteHeld || mediaStatus == MEDIA_REMOTE_HOLD;
    }

    /** Media is flowing or held: the call is up. */
    public boolean isActive() {
        return mediaStatus == MEDIA_ACTIVE || mediaStatus == MEDIA_LOCAL_HOLD
                || mediaStatus == MEDIA_REMOTE_HOLD;
    }

    /**
     * Reads the mediaActive flag, unlike isActive(), which looks at mediaStatus.
     */
    public boolean isActiveState() {
        return mediaActive;
    }

    public boolean isVideoActive() {
        return videoActive;
    }

    public boolean mediaHasVideo() {
        return mediaHasVideo;
    }

    public boolean isConfirmed() {
        return callState == STATE_CONFIRMED;
    }

    public boolean hasEarlyMedia() {
        return callState == STATE_EARLY && mediaActive;
    }

    /** Not answered yet: calling, incoming, early or connecting. */
    public boolean isBeforeConfirmed() {
        return callState == STATE_CALLING || callState == STATE_INCOMING
                || callState == STATE_EARLY || callState == STATE_CONNECTING;
    }

    /**
     * STATE_NULL counts as ended, so a session straight from the no-argument constructor is not
     * ongoing.
     */
    public boolean isAfterEnded() {
        return callState == STATE_DISCONNECTED || callState == STATE_NULL;
    }

    /** An incoming call waiting for the user to answer or decline. */
    public boolean isAwaitingAnswer() {
        // An incoming call still in STATE_EARLY awaits an answer; an outgoing call never does.
        return isIncoming && (callState == STATE_INCOMING || callState == STATE_EARLY);
    }

    /**
     * Every state that is not ended counts, CALLING before the far end answers included.
     */
    public boolean isOngoing() {
        return !isAfterEnded();
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isSpeakerOn() {
        return speakerOn;
    }

    public boolean isRinging() {
        // Same as isBeforeConfirmed(), so an outgoing call still in CALLING also counts as
        // ringing.
        return isBeforeConfirmed();
    }

    public boolean isEncrypted() {
        // Secure media or any transport level above NONE is enough; TRANSPORT_SECURE_TO_SERVER
        // alone makes this true.
        return mediaSecure || transportSecure > 0;
    }
}
