package com.normetix.ui.incall;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.elnovio.wings.R;
import com.elnovio.wings.adapter.ConferenceUsersAdapter;
import com.elnovio.wings.utility.AppPreferences;
import com.normetix.api.ISipService;
import com.normetix.api.SipCallSession;
import com.normetix.models.CallerInfo;
import com.normetix.utils.ExtraPlugins;
import com.normetix.utils.PrefsStore;
import com.normetix.utils.SipLog;

import java.util.ArrayList;
import java.util.Map;

public class InCallConferenceUsersListScreen extends FrameLayout implements View.OnClickListener {
// ------------------------------------------------------------------------
		// Constants
		// ------------------------------------------------------------------------

		private static float smallScale = 0.5F;
		private static float largeScale = 1.25F;
		private static float mediumScale = 0.75F;

		private static final Handler hiResHandler = new HiResHandler();

		/**
		 * This contains the conference call sessions
		 */
		public ArrayList<SipCallSession> conferenceSessions = new ArrayList<SipCallSession>();

		/**
		 * Message payload carrying the caller info whose photo uri is upgraded.
		 */
		private final class MessagePayload {
			CallerInfo callInfo;
		}

		private boolean isRemoteHold = false;

		private InCallActivity activity;

		LinearLayout backToConferenceButton;

		private static final class HiResHandler extends Handler {
			private HiResHandler() {
			}

			@Override
			public final void handleMessage(Message msg) {
				// Respond to the message
				final int msgId = msg.arg1;
				final MessagePayload payload;

				// Only arg1 0 is handled; other ids are ignored.
				switch (msgId) {
				case 0:
					payload = (MessagePayload) msg.obj;

					// Ask for the high resolution version of the photo
					if (payload.callInfo != null) {
						if (payload.callInfo.photoUri != null) {
							// The upgrade changes the CallerInfo in place, so any holder of that
							// object sees the hiRes=1 uri.
							payload.callInfo.photoUri = payload.callInfo.photoUri.buildUpon()
									.appendQueryParameter("hiRes", "1").build();
						}
					}
					break;
				}
			}
		}

		// ------------------------------------------------------------------------
		// Instance Data Members
		// ------------------------------------------------------------------------

		private Context context;

		private ListView conferenceList;

		AppPreferences resourceHelper;

		private SipCallSession currentCall;
		private CallEventListener triggerListener;
		public SipCallSession[] allSessions;
		public ISipService sipService;

		private PrefsStore settings;

		private int callState = -1;
		private int callMediaStatus = SipCallSession.MEDIA_ERROR;
		private boolean isIncoming = false;
		private boolean isLocalHold = false;
		private boolean isMuted = false;
		private boolean isSpeakerOn = false;
		private boolean canMerge = false;
		private boolean videoEnabled = false;
		private final Handler handler = new Handler();
		private boolean isRinging;
		private boolean isEncrypted;
		private Map<String, ExtraPlugins.PluginInfo> pluginHandlers;
		private String remoteNumber = "";


		public InCallConferenceUsersListScreen(Context context, ISipService service) {
			super(context, null);
			activity = (InCallActivity) context;
			this.context = context;
			LayoutInflater.from(context).inflate(R.layout.ui_call_conference_list_screen, this, true);
			this.sipService = service;
			this.context = context;
			try {
				// If this call throws, allSessions stays null.
				allSessions = sipService.getCalls();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			settings = new PrefsStore(context);

			videoEnabled = settings.getPreferenceBooleanValue("use_video");

			conferenceList = findViewById(R.id.conference_call);

			backToConferenceButton = this.findViewById(R.id.backToConference);

			resourceHelper = AppPreferences.getInstance(getContext());
			
			backToConferenceButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					activity.backToConference();
				}
			});
			
			// The plugins found for this action are kept in pluginHandlers.
			pluginHandlers = ExtraPlugins.getPlugins(context, "com.elnovio_wings.sipcall.action.HANDLE_CALL_PLUGIN");
		}

		/**
		 * Nothing happens when no listener is set.
		 */
		private void fireTrigger(int whichAction) {
			if (triggerListener != null) {
				triggerListener.onTrigger(whichAction, currentCall);
			}
		}

		/**
		 * Handles a click on the end button: hangs up every call of the conference, or acts on the current call.
		 */
		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.endButton:
				Object mutex = new Object();
				int countCalls = 0;
				conferenceSessions.clear();
				SipCallSession[] retval = new SipCallSession[0];

				// If the service is absent or getCalls fails, countCalls stays 0 and the
				// single-call branch below runs.
				if (sipService != null) {
					try {
						synchronized (mutex) {
							retval = sipService.getCalls();
							countCalls = retval.length;
						}
					} catch (RemoteException e) {
						SipLog.e("InCallCard", "Not able to retrieve calls");
					}

				}

				// With more than one call, every call not yet ended gets action 1. Otherwise only
				// the current call is acted on, if one is set: action 4 while it is ongoing but not
				// yet confirmed, action 1 if it has not ended.
				if (countCalls > 1) {
					for (int i = 0; i < retval.length; i++) {
						final SipCallSession call = retval[i];
						if (!call.isAfterEnded()) {
							if (triggerListener != null) {
								triggerListener.onTrigger(1, call);
							}
						}
					}

				} else if (currentCall != null && currentCall.isOngoing() && currentCall.isBeforeConfirmed()) {
					fireTrigger(4);
				} else if (currentCall != null && !currentCall.isAfterEnded()) {
					fireTrigger(1);
				}
			}
		}

		/**
		 * Sets the current call and refreshes the list of conference participants.
		 * 
		 * @param session
		 *            The current call, or null to reset the state
		 */
		public synchronized void setCallState(SipCallSession session) {
			currentCall = session;

			// A null session resets every flag to its default and returns without touching the
			// participant list.
			if (currentCall == null) {
				callState = -1;
				callMediaStatus = SipCallSession.MEDIA_ERROR;
				isIncoming = false;
				isLocalHold = false;
				isMuted = false;
				isSpeakerOn = false;
				isRinging = false;
				isEncrypted = false;
				return;
			} else {
				SipLog.d("InCallCard", "Set call state : " + currentCall.getCallState());
				callState = currentCall.getCallState();
				callMediaStatus = currentCall.getMediaStatus();
				isIncoming = currentCall.isIncoming();
				isLocalHold = currentCall.isLocalHeld();
				isMuted = currentCall.isMuted();
				isSpeakerOn = currentCall.isSpeakerOn();
				isRinging = currentCall.isRinging();
				isEncrypted = currentCall.isEncrypted();

				if (triggerListener != null) {
					triggerListener.onMuteChanged(isMuted);
				}

			}

			

			try {
				// allSessions is read in the constructor and set again by the caller before each
				// call, so the list shows the calls going on now. Once shown, the list is rebuilt
				// also when a single call is left. If the read failed, allSessions is null and
				// the catch below absorbs the error.
				if(allSessions.length > 1 || !conferenceSessions.isEmpty()) {
					// The list is cleared before the loop, so an exception part way through leaves
					// it only partly rebuilt.
					conferenceSessions.clear();
					ArrayList<String> userID = new ArrayList<String>();
					for (SipCallSession sipCall : allSessions) {
						// Calls are deduplicated by remoteContact, and the first session seen for
						// each contact is kept. For example, two sessions to the same contact plus
						// one to another give two rows.
						if(!userID.contains(sipCall.remoteContact)) {
							userID.add(sipCall.remoteContact);
							SipLog.d("InCallCard", "call.getRemoteContact() "+sipCall.remoteContact);
							conferenceSessions.add(sipCall);
						}
					}

					conferenceList.setVisibility(View.VISIBLE);

					ConferenceUsersAdapter adapter = new ConferenceUsersAdapter(InCallConferenceUsersListScreen.this, conferenceSessions);
					// Assign adapter to ListView
					conferenceList.setAdapter(adapter);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Set the listener notified of call actions triggered from this screen.
		 * 
		 * @param listener
		 *            Listener receiving the triggered actions.
		 */
		public void setOnTriggerListener(CallEventListener listener) {
			triggerListener = listener;
		}

	}
