package com.normetix.ui.incall;

import com.normetix.api.SipCallSession;

/**
 * Receives call state updates and mute changes for a call.
 */
public interface CallEventListener {
	void onCallStateChanged(int callState, SipCallSession session);

	void onMuteChanged(boolean isMuted);
}
