package com.normetix.ui.incall;

import com.normetix.api.SipCallSession;

/**
 * Receives the actions the in-call views trigger for a call (hang up, answer, mute, ...) and mute changes.
 */
public interface CallEventListener {
	void onTrigger(int action, SipCallSession session);

	void onMuteChanged(boolean isMuted);
}
