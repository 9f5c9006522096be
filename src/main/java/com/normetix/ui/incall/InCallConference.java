/*
 * Drives the in-call screen for a conference call as a compound FrameLayout. The constructor
 * inflates the layout, binds the controls, and restores the toggle icons from static flags on
 * InCallActivity. setCallState is the main entry and is called with each session update. It
 * refreshes the contact label, status text, timer, optional video renderer, participant count and
 * merge/add-call choice, then stores last-seen session fields so notifyPlugins can skip repeats.
 * Taps are turned into numeric actions for the CallEventListener, or into direct ISipService calls
 * for merge and end. onLayout schedules a padding adjuster that keeps the content's aspect ratio
 * within fixed bounds.
 */
package com.normetix.ui.incall;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnovio.wings.R;
import com.elnovio.wings.utility.AppPreferences;
import com.elnovio.wings.utility.AppUtils;
import com.normetix.api.ISipService;
import com.normetix.api.SipCallSession;
import com.normetix.api.SipProfile;
import com.normetix.api.SipUriBuilder;
import com.normetix.models.CallerInfo;
import com.normetix.service.SipService;
import com.normetix.utils.ExtraPlugins;
import com.normetix.utils.PrefsStore;
import com.normetix.utils.SipLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.webrtc.videoengine.ViERenderer;

/**
 * Compound view class that shows the in-call UI of a conference call.
 */
public class InCallConference extends FrameLayout implements View.OnClickListener {

    /**
     * Call event listener. Allows to get event on the incoming call ui
     */
    private CallEventListener triggerListener;
    /**
     * The associated call object
     */
    private SipCallSession callSession;
    /**
     * The video renderer view
     */
    private SurfaceView videoRenderer;

    /**
     * Read once from the use_video preference in the constructor. When false, setCallState skips
     * all renderer setup and videoActive stays false.
     */
    private boolean useVideo = false;
    /**
     * Call snapshot taken in the constructor, which is the only place in this class that assigns
     * it. updateMergeButton and the participant count in setCallState read this array, not a fresh
     * list. It is an empty array when the service call fails, so those loops simply do nothing.
     */
    public SipCallSession[] sessions;
    /**
     * Cast from the constructor's context, so constructing this view from any other kind of
     * Context throws ClassCastException.
     */
    private InCallActivity activity;
    /**
     * Last contact string shown. It starts empty, so the first non-null contact from setCallState
     * counts as a change and triggers the name lookup.
     */
    String remoteContact = "";

    /**
     * Rebuilt by setCallState with one session per distinct remoteContact, and cleared when the
     * end button is tapped.
     */
    public ArrayList<SipCallSession> conferenceSessions = new ArrayList<SipCallSession>();

    /**
     * Width-to-height bounds used by sizeAdjuster: below NARROW_RATIO it pads top and bottom,
     * above WIDE_RATIO it pads left and right. TALL_RATIO is only compared there.
     */
    private static float NARROW_RATIO = 0.5f;
    private static float WIDE_RATIO = 1.25f;
    private static float TALL_RATIO = 0.75f;
	/**
	 * Static, so every instance shares it. The no-argument Handler constructor binds it to the
	 * Looper of the thread that first initialises this class, so that thread must have a Looper.
	 */
	static final Handler imageHandler = new InCallHandler();
	Chronometer elapsedTimer;
	ImageView speakerIcon;
	ImageView muteIcon;
	private ImageView dialpadIcon;
	TextView contactNameText;
	TextView callStatusText;
	
	private ViewGroup secureBar;
	private ViewGroup endCallBar;

	private TextView speakerLabel;
	private TextView holdLabel;
	private TextView muteLabel;
	private TextView dialpadLabel;
	private TextView addCallLabel;
	private TextView contactLabel;
	private LinearLayout speakerButton;
	private LinearLayout muteButton;

	private LinearLayout contactsButton;
	private LinearLayout dialpadButton;
	private LinearLayout addCallButton;

	private LinearLayout mergeCallButton;
	private TextView infoButton;
	private LinearLayout componentView;
	private LinearLayout recordingButton;
	private TextView recordingLabel;
	private ImageView recordingIcon;

	private Context context;
	
	private ISipService callService;
	
	AppPreferences utilityManager;

    /**
     * Plugins answering the HANDLE_CALL_PLUGIN action, fetched once in the constructor and
     * filtered per call in notifyPlugins.
     */
    private Map<String, ExtraPlugins.PluginInfo> pluginHandlers;

    // Track last call events (to not send twice)
    private int lastCallState = -1;
    /**
     * MEDIA_ERROR here and -1 above act as baselines. setCallState(null) restores the same values,
     * so the next session is compared against a fresh start rather than the previous call.
     */
    private int lastMediaType = SipCallSession.MEDIA_ERROR;
    private boolean lastVideoState = false;
    private boolean lastActiveState = false;
    private boolean lastOnHold = false;
    private boolean lastMediaHasVideo = false;
    private boolean lastConfirmed = false;
    private boolean lastEarlyMedia = false;


    /**
     * Set only inside the useVideo branch of setCallState. Read by sizeAdjuster and reported
     * through onMuteChanged.
     */
    private boolean videoActive = false;

    private PrefsStore preferences;

    /**
     * Construct the card view
     *
     * @param context
     */
    public InCallConference(Context context, ISipService service) {
        // A null AttributeSet is passed because the view is built only in code, never from XML.
        super(context, null);
        activity = (InCallActivity) context;
        this.context = context;
        // attachToRoot is true, so the layout's children become children of this view and the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.ui_call_conference, this, true);

        callService = service;
        this.context    = context;
        try {
            // If the call list cannot be fetched, sessions is left empty. updateMergeButton() and
            // setCallState() both read it.
            sessions = service.getCalls();
        } catch (RemoteException e1) {
            e1.printStackTrace();
            sessions = new SipCallSession[0];
        }

        preferences = new PrefsStore(context);
        // Read once here. Changing the preference during a call does not affect this instance.
        useVideo = preferences.getPreferenceBooleanValue("use_video");

        // Initialize call timer
        elapsedTimer = findViewById(R.id.elapsedTime);
        callStatusText = findViewById(R.id.call_status_text);
        secureBar = findViewById(R.id.call_secure_bar);
        endCallBar = findViewById(R.id.end_call_bar);
        // Initialize caller info
        contactNameText = findViewById(R.id.contact_name_display_name);
        speakerIcon = findViewById(R.id.Speaker);
        muteIcon = findViewById(R.id.Mute);
        dialpadIcon = findViewById(R.id.iv_dtmf);

        speakerLabel    = findViewById(R.id.tv_speaker);
        holdLabel       = findViewById(R.id.tv_hold_unhold);
        muteLabel       = findViewById(R.id.tv_mute_unmute);
        dialpadLabel    = findViewById(R.id.tv_dialPad);
        addCallLabel    = findViewById(R.id.tv_add_call);
        contactLabel    = findViewById(R.id.tv_contact);

        speakerButton   = findViewById(R.id.viewSpeaker);
        muteButton      = findViewById(R.id.viewMute);
        contactsButton = findViewById(R.id.viewContacts);
        addCallButton = findViewById(R.id.viewAddCall);
        dialpadButton   = findViewById(R.id.viewDialpad);
        mergeCallButton   = findViewById(R.id.viewMergeCall);
        infoButton   = findViewById(R.id.info_button);
        muteLabel    = findViewById(R.id.tv_mute_unmute);
        recordingButton = findViewById(R.id.llCallRecording);
        recordingIcon      = findViewById(R.id.ivCallRecording);
        recordingLabel     = findViewById(R.id.tvCallRecording);

        // All controls share onClick, which dispatches on the clicked view's id.
        recordingButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);
        mergeCallButton.setOnClickListener(this);
        speakerButton.setOnClickListener(this);
        muteButton.setOnClickListener(this);
        muteIcon.setOnClickListener(this);
        contactsButton.setOnClickListener(this);
        addCallButton.setOnClickListener(this);
        dialpadButton.setOnClickListener(this);
        contactNameText.setOnClickListener(this);
        // Hidden by setCallState while an incoming call is unanswered or after the call ends.
        componentView = findViewById(R.id.componentView);


        utilityManager = AppPreferences.getInstance(getContext());

        findViewById(R.id.endButton).setOnClickListener(this);
        // Runs before the first layout, when getWidth() is 0, so refreshLayout falls back to the
        // display width. It also sets the initial merge/add-call visibility from the session
        // snapshot.
        refreshLayout();
        updateMergeButton();

        // Labels are passed through AppUtils.getLocalizedString rather than set straight from
        // resources.
        speakerLabel.setText(AppUtils.getLocalizedString(
                context, context.getString(R.string.string_loud_speaker)));
        muteLabel.setText(AppUtils.getLocalizedString(
                context, context.getString(R.string.string_mute)));
        dialpadLabel.setText(AppUtils.getLocalizedString(
                context, context.getString(R.string.string_dialpad)));
        addCallLabel.setText(AppUtils.getLocalizedString(
                context, context.getString(R.string.string_add_call)));
        contactLabel.setText(AppUtils.getLocalizedString(
                context, context.getString(R.string.string_contact)));
        recordingLabel.setText(AppUtils.getLocalizedString(
                context, context.getString(R.string.string_call_recording)));

        // Toggle states come from static InCallActivity flags, so a recreated view shows what the
        // previous one showed. onClick writes these same flags back on every toggle.
        if(InCallActivity.isSpeakerOn) {
            speakerOn=true;
            speakerIcon.setImageResource(R.drawable.speaker_on);
        } else {
            speakerOn=false;
            speakerIcon.setImageResource(R.drawable.speaker_off);
        }

        if(InCallActivity.isRecordingOn) {
            recordingOn=true;
            recordingIcon.setImageResource(R.drawable.ic_recording_on);
        } else {
            recordingOn=false;
            recordingIcon.setImageResource(R.drawable.ic_recording_off);
        }

        if(InCallActivity.isDialpadOn) {
            dialpadOn=true;
            dialpadIcon.setImageResource(R.drawable.keypad_selected);
        } else {
            dialpadOn=false;
            dialpadIcon.setImageResource(R.drawable.keypad_deselected);
        }

        if(InCallActivity.isMuteOn) {
            muteOn=true;
            muteIcon.setImageResource(R.drawable.mute);
        } else {
            muteOn=false;
            muteIcon.setImageResource(R.drawable.unmute);
        }

        // Retrieve list of plugins for handling call
        pluginHandlers = ExtraPlugins.getPlugins(context, "com.elnovio_wings.sipcall.action.HANDLE_CALL_PLUGIN");

    }


    /**
     * Reports the action with the current callSession, which stays null until setCallState first
     * receives a session. Does nothing without a listener.
     */
    private void sendCallAction(int action) {
        if (triggerListener != null) {
            triggerListener.onTrigger(action, callSession);
        }
    }


    /**
     * Same as sendCallAction, but for an explicit session, as used by the merge and end-all loops
     * that act on several calls.
     */
    private void sendSessionAction(int action, SipCallSession session) {
        if (triggerListener != null) {
            triggerListener.onTrigger(action, session);
        }
    }
    



    /**
     * Returns early when the view is already in the requested state. Without this, each repeated
     * setCallState would restart the one-second fade. A view that is INVISIBLE with show false
     * does not match either check, so it still fades to GONE.
     */
    private void setViewVisible(View v, boolean show) {
    	if (v.getVisibility() == View.VISIBLE && show == true) {
        	return;
        }
    	if (v.getVisibility() == View.GONE&& show == false) {
        	return;
        }
    	// The visibility change takes effect at once; the animation only affects how the change is
    	// drawn over one second.
    	Animation fade = AnimationUtils.loadAnimation(getContext(), show ? android.R.anim.fade_in : android.R.anim.fade_out);
    	fade.setDuration(1000);
    	v.startAnimation(fade);
    	v.setVisibility(show ? View.VISIBLE : View.GONE);
    }
    
    // Update elapsed time counter
    private void updateCallTimer(SipCallSession currentCallSession, Chronometer elapsedTimer,
            TextView durationTextView) {


        // With no session, the timer is stopped but left visible, so it keeps showing its last
        // value. Both callers in this class pass a newly created TextView that is not in the
        // layout.
        if(currentCallSession == null) {
            elapsedTimer.stop();
            elapsedTimer.setVisibility(VISIBLE);
            durationTextView.setVisibility(INVISIBLE);
            return;
        }

        // Chronometer displays elapsedRealtime minus its base, so the connect start must be on
        // that clock for the elapsed time to read correctly.
        elapsedTimer.setBase(currentCallSession.getConnectStart());

        List<String> securityMessages = null;
        // The security text is built from two sources. Transport levels TO_SERVER and FULL each
        // add their own string, secure media adds the session's media info, and the parts are
        // joined with CRLF.
        int secure = currentCallSession.getTransportSecureLevel();
        boolean displaySecurity = (currentCallSession.isMediaSecure() || secure > 0);


        if (displaySecurity) {
            securityMessages = new ArrayList<String>();
            if (secure == SipCallSession.TRANSPORT_SECURE_TO_SERVER) {
                securityMessages.add(getContext().getString(R.string.transport_secure_to_server));
            } else if (secure == SipCallSession.TRANSPORT_SECURE_FULL) {
                securityMessages.add(getContext().getString(R.string.transport_secure_full));
            }
            

            if (currentCallSession.isMediaSecure()) {
                securityMessages.add(currentCallSession.getMediaSecureInfo());
            }
            String securityMessage = TextUtils.join("\r\n", securityMessages);
        }

        // Setup states use INVISIBLE, which keeps the timer's space in the layout. States not
        // listed here leave the timer unchanged.
        switch (currentCallSession.getCallState()) {
            case SipCallSession.STATE_NULL:
            case SipCallSession.STATE_DISCONNECTED:
                elapsedTimer.stop();
                elapsedTimer.setVisibility(VISIBLE);
                durationTextView.setVisibility(INVISIBLE);
                break;
            case SipCallSession.STATE_CALLING:
            case SipCallSession.STATE_INCOMING:
            case SipCallSession.STATE_EARLY:
            case SipCallSession.STATE_CONNECTING:
                elapsedTimer.setVisibility(View.INVISIBLE);
                break;
            case SipCallSession.STATE_CONFIRMED:
            	SipLog.v("InCallCard", "we start the timer now ");
                boolean isLocalHold = currentCallSession.isLocalHeld();
                // Chronometer.stop only halts display updates and keeps the base. After unhold,
                // start() therefore shows the total time since connect, including the time spent
                // on hold.
                if (isLocalHold) {
                    // TODO - Perhaps we should display "Hold" (in the
                    // same grey rectangle) instead of the timer?
                    elapsedTimer.stop();
                    elapsedTimer.setVisibility(View.GONE);
                } else {
                    elapsedTimer.start();
                    elapsedTimer.setVisibility(View.VISIBLE);
                    durationTextView.setVisibility(INVISIBLE);
                }
                break;
        }
    }

    /**
     * Reads the constructor's snapshot. For example, with two sessions where one is active and
     * locally held, merge is shown and add-call is hidden. With an empty snapshot, add-call is
     * shown.
     */
    private void updateMergeButton() {
        boolean hasHeld = false;
        for (int i=0; i < sessions.length; i++) {
            SipCallSession subCall = sessions[i];
            // Merge replaces add-call when any active session has media status 2 or 0.
            if (subCall.isActive() && (subCall.getMediaStatus() == SipCallSession.MEDIA_LOCAL_HOLD || subCall.getMediaStatus() == SipCallSession.MEDIA_NONE)
                    ) {
                hasHeld = true;
            }
        }

        if (hasHeld) {
            mergeCallButton.setVisibility(View.VISIBLE);
            addCallButton.setVisibility(View.GONE);
        } else {
            mergeCallButton.setVisibility(View.GONE);
            addCallButton.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Called from the constructor and from sizeAdjuster after each padding change. The width
     * fallback covers the case where the view has not been measured yet.
     */
    private void refreshLayout() {
        int width = getWidth();
        if(width <= 0) {
            width = getDefaultWidth();
        }
        updateMergeButton();
    }

    private int getDefaultWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    // Notify call plugins about the current call state
    private void notifyPlugins() {
        // Find if something has changed since last time, else skip
        if (lastCallState != callSession.getCallState() ||
                lastMediaType != callSession.getMediaStatus() ||
                lastActiveState != callSession.isActiveState() ||
                lastVideoState != callSession.isVideoActive() ||
                lastOnHold != callSession.isLocalHeld() ||
                lastMediaHasVideo != callSession.mediaHasVideo() ||
                lastConfirmed != callSession.isConfirmed() ||
                lastEarlyMedia != callSession.hasEarlyMedia()){

            // Fine, there is one, just ignore
        }else {
            SipLog.d("InCallCard", "Nothing changed, ignore this update");
            return;
        }

        // Derived flags. is_outgoing is true only for a call that has not ended, is not yet
        // confirmed, and is not incoming. mediaState stays -1 while media is active.
        boolean is_incoming = false;
        if (callSession.isBeforeConfirmed()) {
            is_incoming = callSession.isIncoming();
        }

        boolean is_outgoing = false;
        if (!callSession.isAfterEnded() && callSession.isBeforeConfirmed() && !callSession.isIncoming()) {
            is_outgoing = callSession.isBeforeConfirmed();
        }
        boolean is_ringing = false;
        if (!callSession.isAfterEnded()) {
            is_ringing = callSession.isBeforeConfirmed();
        }
        boolean is_active = callSession.isActive();
        int mediaState = -1;
        if (callSession.getMediaStatus() != SipCallSession.MEDIA_ACTIVE) {
            mediaState = callSession.getMediaStatus();
        }
        boolean is_ended = false;
        if (callSession.isConfirmed()) {
            is_ended = callSession.isAfterEnded();
        }

        // Each plugin can narrow what it receives. The call state must lie within
        // MIN_STATE..MAX_STATE, which defaults to EARLY..CONFIRMED. CALL_WAY is a bitmask in which
        // bit 1 allows incoming and bit 2 allows outgoing calls. For example, CALL_WAY 2 skips an
        // incoming call, since 2&1 is 0, and passes an outgoing one.
        for (ExtraPlugins.PluginInfo pluginInfo : pluginHandlers.values()) {

            // Check if we should notify it or not
            int minState = pluginInfo.readInt("com.elnovio_wings.sipcall.MIN_STATE", SipCallSession.STATE_EARLY);
            int maxState = pluginInfo.readInt("com.elnovio_wings.sipcall.MAX_STATE", SipCallSession.STATE_CONFIRMED);
            int callWay = pluginInfo.readInt("com.elnovio_wings.sipcall.CALL_WAY", 3);
            SipLog.d("InCallCard", "Can add plugin ? " + minState + ", " + maxState + ", " + callWay);
            if(callSession.getCallState() < minState ||
                    callSession.getCallState() > maxState) {
                continue;
            }

            if(callSession.isIncoming() && (callWay & 1) == 0) {
                continue;
            }

            if(!callSession.isIncoming() && (callWay & 2) == 0) {
                continue;
            }


            // The plugin's intent gets a new SipCallSession built from the current one as its
            // call_info extra.
            Intent it = pluginInfo.getIntent();
            it.putExtra("call_info", new SipCallSession(callSession));
        }


    }



    @Override
    public void onClick(View v) {
        // Each branch turns a tap into a listener action or a service call. Toggles also mirror
        // their state into static InCallActivity flags.
        switch (v.getId()) {
        	case R.id.info_button: {
        		activity.showConferenceDetails();
            	break;
        	}

        	case R.id.viewMergeCall: {
                try{
                    if(callService != null){
                        // Fetches a fresh call list instead of the constructor snapshot, so calls
                        // added since construction can be merged. Action 12 is sent for each
                        // active session whose media is on local hold.
                        SipCallSession[] sessions = this.callService != null ? this.callService.getCalls() : null;
                        if (sessions != null) {
                            for (SipCallSession subCall : sessions) {
                                if(subCall.isActive() && (subCall.getMediaStatus() == SipCallSession.MEDIA_LOCAL_HOLD)) {
                                   sendSessionAction(12, subCall);
                                }
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            }

            case R.id.viewContacts: {
                sendCallAction(14);
                break;
            }

            case R.id.viewAddCall: {
                sendCallAction(24);
                break;
            }

            case R.id.viewDialpad: {
                sendCallAction(19);
                dialpadOn = true;
                dialpadIcon.setImageResource(R.drawable.keypad_selected);
                InCallActivity.isDialpadOn = true;
                // This Handler is created on the UI thread during the click. After 1000 ms it
                // resets the icon and flag, so the selected keypad icon is only brief tap
                // feedback.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        dialpadOn = false;
                        dialpadIcon.setImageResource(R.drawable.keypad_deselected);
                        InCallActivity.isDialpadOn = false;
                    }
                },1000);
                break;
            }

        	case R.id.viewSpeaker: {
                // Action 9 is sent when turning the speaker off and 10 when turning it on. The
                // icon, local flag and static flag are then flipped together.
                if(speakerOn) {
                    sendCallAction(9);
                    speakerOn=false;
                    speakerIcon.setImageResource(R.drawable.speaker_off);
                    InCallActivity.isSpeakerOn = false;
                } else {
                    sendCallAction(10);
                    speakerOn=true;
                    speakerIcon.setImageResource(R.drawable.speaker_on);
                    InCallActivity.isSpeakerOn = true;
                }
        		break;
        	}

        	// Only the icon's id is handled here. Action 6 is sent when unmuting and 5 when
        	// muting. The label then names the next action, so a muted call shows the unmute text.
        	case R.id.Mute: {
                if(muteOn) {
                    sendCallAction(6);
                    muteOn=false;
                    InCallActivity.isMuteOn=false;
                    muteIcon.setImageResource(R.drawable.unmute);
                    muteLabel.setText(AppUtils.getLocalizedString(
                            context, context.getString(R.string.string_mute)));
                } else {
                    sendCallAction(5);
                    muteOn=true;
                    InCallActivity.isMuteOn=true;
                    muteIcon.setImageResource(R.drawable.mute);
                    muteLabel.setText(AppUtils.getLocalizedString(
                            context, context.getString(R.string.string_unmute)));
                }
        		break;
        	}


            case R.id.contact_name_display_name:{
                activity.showConferenceDetails();
                break;
            }


            case R.id.endButton: {
                // The call list is fetched fresh. size stays 0 if the service is null or the fetch
                // throws, which drops through to the single-call handling.
                final Object lock = new Object();
                conferenceSessions.clear();
                SipCallSession[] sessionsCopy = new SipCallSession[0];
                int size = 0;
                if(callService != null) {
                    try {
                        synchronized (lock) {
                            sessionsCopy = callService.getCalls();
                            size = sessionsCopy.length;
                        }
                    } catch (RemoteException e) {
                        SipLog.e("InCallCard", "Not able to retrieve calls");
                    }
                }
                // With several calls, a session in a setup state or disconnected is looked for.
                // Example: for [A confirmed, B confirmed and locally held, C calling], lastSession
                // becomes C. C's id is hung up, then B, if active, is re-invited with true, and A
                // is untouched. When nothing matches, for example two confirmed calls, each
                // session that has not ended gets action 1.
                if(size > 1){
                    SipCallSession lastSession = sessionsCopy[sessionsCopy.length-1];

                    // Check for ACTIVE ongoing call here.  if any call is ongoing then that called will be end first.
                    for (int i=0;i<sessionsCopy.length;i++){
                        System.out.println(">>>><<<< Remote Name : "+sessionsCopy[i].remoteContact+
                                "    |     Status : "+sessionsCopy[i].getCallState());
                        // Starts from the last session and moves to any session in state 1, 3, 4
                        // or 6.
                        if(sessionsCopy[i].getCallState() == SipCallSession.STATE_CALLING ||
                                sessionsCopy[i].getCallState() == SipCallSession.STATE_EARLY  || sessionsCopy[i].getCallState() == SipCallSession.STATE_DISCONNECTED  ||
                                sessionsCopy[i].getCallState() == SipCallSession.STATE_CONNECTING) {
                            lastSession = sessionsCopy[i];
                        }
                    }

                    if(lastSession.getCallState() == SipCallSession.STATE_CALLING  ||
                            lastSession.getCallState() == SipCallSession.STATE_EARLY  || lastSession.getCallState() == SipCallSession.STATE_DISCONNECTED  ||
                            lastSession.getCallState() == SipCallSession.STATE_CONNECTING) {

                        try {
                            ArrayList<Integer> calls = new ArrayList<Integer>();
                            for(int i=0;i<sessionsCopy.length;i++) {
                                // Each session in state 1, 3, 4 or 6 is collected once, and the
                                // hang-up loop below ends them all.
                                if(sessionsCopy[i].getCallState() == SipCallSession.STATE_CALLING  ||
                                        sessionsCopy[i].getCallState() == SipCallSession.STATE_EARLY  || sessionsCopy[i].getCallState() == SipCallSession.STATE_DISCONNECTED  ||
                                        sessionsCopy[i].getCallState() == SipCallSession.STATE_CONNECTING) {
                                    // Call ids are deduplicated so each matching call gets only
                                    // one hangup request.
                                    if(!calls.contains(sessionsCopy[i].getCallId())) {
                                        calls.add(sessionsCopy[i].getCallId());
                                    }
                                }
                            }

                            for (int i=0;i<calls.size();i++){
                                callService.hangup(calls.get(i), 0);
                            }

                            for (SipCallSession sipCall : sessionsCopy) {
                                if (sipCall.isActive()) {
                                    if(sipCall.isLocalHeld()) {
                                        callService.reinvite(sipCall.getCallId(), true);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else{
                        for (SipCallSession subCall : sessionsCopy) {
                            if (!subCall.isAfterEnded()) {
                                sendSessionAction(1, subCall);
                            }
                        }
                    }
                    // Returns here so the single-call branch below does not also act on
                    // callSession.
                    return;

                }

                // An incoming call that is not yet confirmed gets action 4. Any other call gets
                // action 1, unless it has already ended. Without a call set, nothing is sent.
                if (callSession != null && callSession.isBeforeConfirmed() && callSession.isIncoming()) {
                    // This is an INCOMING call.
                    sendCallAction(4);
                } else if (callSession != null && !callSession.isAfterEnded()) {
                    sendCallAction(1);
                }

                break;
            }

            case R.id.llCallRecording: {
                // Action 18 is sent when stopping recording and 17 when starting it. The icon and
                // both flags follow.
                if(recordingOn) {
                    sendCallAction(18);
                    recordingIcon.setImageResource(R.drawable.ic_recording_off);
                    InCallActivity.isRecordingOn = false;
                    recordingOn = false;
                } else {
                    sendCallAction(17);
                    recordingIcon.setImageResource(R.drawable.ic_recording_on);
                    InCallActivity.isRecordingOn = true;
                    recordingOn = true;
                }
                break;
            }

        }
    }
    

    /**
     * Toggle states. Java runs these initialisers before the constructor body, so the
     * constructor's assignments from InCallActivity flags take precedence.
     */
    private boolean speakerOn = false;
    private boolean muteOn = false;
    private boolean recordingOn = false;
    private boolean dialpadOn = false;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Runs the adjuster 100 ms later, after this layout pass has finished, so getWidth and
        // getHeight report the new size.
        if(changed) {
            // We change padding to keep inside size the same ratio and not background
            uiHandler.postDelayed(sizeAdjuster, 100);
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Affect a call state to the call card UI
     *
     * @param call the current call object
     */
    synchronized public void setCallState(SipCallSession call) {
        // synchronized on this view, so overlapping updates from different threads are applied one
        // at a time. A null session stops the timer and resets the change-tracking baseline.
        callSession = call;
         if( callSession == null ) {
            updateCallTimer(call, elapsedTimer, new TextView(getContext()));
            // Track last call events (to not send twice)
            lastCallState = -1;
            lastMediaType = SipCallSession.MEDIA_ERROR;
            lastVideoState = false;
            lastActiveState = false;
            lastOnHold = false;
            lastMediaHasVideo = false;
            lastConfirmed = false;
            lastEarlyMedia = false;
            return;
        }
        
     
        SipLog.d("InCallCard", "Set call state : " + callSession.getCallState());

        String currentContact = callSession.remoteContact;
        SipUriBuilder.ParsedUri remoteContactUri;
        // The contact is compared case-insensitively. The label and background lookup are redone
        // only when the contact changes, so repeated updates for the same call do not start new
        // threads.
        if ((currentContact != null && !currentContact.equalsIgnoreCase(remoteContact))) {
            remoteContact = currentContact;
            remoteContactUri = SipUriBuilder.parseSipContact(remoteContact);
            SipUriBuilder.getCanonicalSipContact(currentContact);
            StringBuffer cName = new StringBuffer();
            // An accId of -1 means no account, giving a "SIP : " prefix. Otherwise acc.v, when
            // non-null, is inserted, as in "SIP/" + acc.v + " : ". For example, with no account
            // and a parsed display name "Front desk", the label reads "SIP : Front desk".
            if(callSession.accId != -1) {
                SipProfile acc =  SipProfile.getAccount(getContext(), callSession.accId, new String[] {
                        "id",
                        "display_name", });
                if (acc.v != null) {
                    cName.append("SIP/").append(acc.v).append(" : ");
                }
            } else {
                cName.append("SIP").append(" : ");
            }

            cName.append(remoteContactUri.displayName);
            contactNameText.setText(cName);
            // The contact lookup runs off the UI thread. A result is handed to the shared static
            // imageHandler only when a matching contact exists.
            new Thread() {
                @Override
                public void run() {
                    CallerInfo callerInfo = CallerInfo.getCallerInfoFromSipUri(getContext(), remoteContact);
                    if (callerInfo != null && callerInfo.contactExists) {
                        PendingMessage msg = new PendingMessage(InCallConference.this, callerInfo);
                        imageHandler.sendMessage(imageHandler.obtainMessage(0, msg));
                    }
                }
            }.start();
        }
        
        if(lastCallState == callSession.getCallState()) {
            callSession.getMediaStatus();
        }
        // Status text follows this priority: ended, then held (local or remote), then not yet
        // confirmed (incoming or calling). A confirmed call that is not held gets -1, which fades
        // the status label out.
        int callStateTextResId = -1;
        if (callSession.isAfterEnded()) {
            callStateTextResId = R.string.call_state_disconnected;
        } else if (callSession.isLocalHeld() || callSession.isRemoteHeld()) {
            callStateTextResId = R.string.on_hold;
        } else if (callSession.isBeforeConfirmed()) {
            if (callSession.isIncoming()) {
                callStateTextResId = R.string.call_state_incoming;
            } else {
                callStateTextResId = R.string.call_state_calling;
            }
        }
        // Call controls and the end bar are hidden while an incoming call is unanswered or after
        // the call has ended.
        if((callSession.isBeforeConfirmed() && callSession.isIncoming()) || callSession.isAfterEnded()) {
            componentView.setVisibility(INVISIBLE);
            endCallBar.setVisibility(INVISIBLE);
        }else {
            componentView.setVisibility(VISIBLE);
            endCallBar.setVisibility(VISIBLE);
        }
        if (callStateTextResId != -1) {
        	callStatusText.setText(callStateTextResId);
        	setViewVisible(callStatusText, true);
        } else {
        	setViewVisible(callStatusText, false);
        }

        // Notify phone plugins about call media updates
        notifyPlugins();
        
        updateCallTimer(call, elapsedTimer, new TextView(getContext()));
        
        // Track last call events (to not send twice)
        lastCallState = callSession.getCallState();
        lastMediaType = callSession.getMediaStatus();
        lastVideoState = callSession.isVideoActive();
        lastActiveState = callSession.isActiveState();
        lastOnHold = callSession.isLocalHeld();
        lastMediaHasVideo = callSession.mediaHasVideo();
        lastConfirmed = callSession.isConfirmed();
        lastEarlyMedia = callSession.hasEarlyMedia();

        // Handle video
        if (useVideo) {
            // The renderer is created once, at index 0 so it sits behind the other children. It
            // fills the container down to the action bar and is registered with SipService for
            // this call id. Later updates only refresh videoActive.
            if(callSession.getCallId() >= 0 && lastMediaHasVideo){
                if(videoRenderer == null) {
                    videoRenderer = ViERenderer.CreateRenderer(getContext(), true);
                    RelativeLayout inflaterLayout = findViewById(R.id.call_card_container);
                    RelativeLayout.LayoutParams params = new  RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                    params.addRule(RelativeLayout.ALIGN_LEFT, RelativeLayout.TRUE);
                            params.addRule(RelativeLayout.ALIGN_RIGHT, RelativeLayout.TRUE);
                    params.addRule(RelativeLayout.ALIGN_TOP, RelativeLayout.TRUE);
                    params.addRule(RelativeLayout.ABOVE, R.id.call_action_bar);
                    videoRenderer.setLayoutParams(params);
                    inflaterLayout.addView(videoRenderer, 0);
                    SipLog.d("InCallCard", "Render window added");
                    SipService.setVideoWindow(callSession.getCallId(), videoRenderer, false);
    
                    View endContainer = findViewById(R.id.end_call_bar);
                    ViewGroup.LayoutParams ecParams = endContainer.getLayoutParams();
                    ecParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    endContainer.setLayoutParams(ecParams);
                }
                
                videoActive=true;
            } else {
                videoActive=false;
            }
            
        }
        
        if(triggerListener != null) {
            // The listener receives true only when video is both enabled in preferences and active
            // for this call.
            triggerListener.onMuteChanged(videoActive && useVideo);
        }

        // Show the number of distinct conference participants
        try {
            // Counts distinct remote contacts in the snapshot. For example, contacts a, b, a give
            // "2 PEOPLE". With one session or fewer, the single-contact label set above is kept.
            if(sessions.length > 1) {

                conferenceSessions.clear();
                ArrayList<String> contactList = new ArrayList<String>();
                for (SipCallSession confCall : sessions) {

                    if(!contactList.contains(confCall.remoteContact)) {
                        contactList.add(confCall.remoteContact);
                        SipLog.d("InCallCard", "call.getRemoteContact() "+ confCall.remoteContact);
                        conferenceSessions.add(confCall);
                    }
                }
                contactNameText.setText(conferenceSessions.size()+" PEOPLE");
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        updateMergeButton();

    }

    /**
     * Set the trigger to user interactions.
     *
     * @param listener the callback object
     */
    public void setOnTriggerListener(CallEventListener listener) {
        triggerListener = listener;
    }
    private final Handler uiHandler = new Handler();
    /**
     * Keeps the content between NARROW_RATIO and WIDE_RATIO by padding. For example, w=400 and
     * h=1000 give ratio 0.4, so side = floor((1000-800)/2) = 100 on top and bottom, leaving
     * 400x800. w=1600 and h=1000 give 1.6, so side = floor((1600-1250)/2) = 175 on left and right.
     */
    private final Runnable sizeAdjuster = new Runnable() {
        @Override
        public void run() {
            float w = InCallConference.this.getWidth();
            float h = InCallConference.this.getHeight();
            // Returns when the view has not been measured yet; this also keeps the ratio from
            // dividing by zero.
            if(h <= 0 || w <= 0) {
                return;
            }
            float ratio =  w / h;
            SipLog.d("InCallCard", "Current ratio is " + ratio);
            if(ratio < NARROW_RATIO) {
                int side = (int) Math.floor( (h - (w / NARROW_RATIO)) / 2);
                InCallConference.this.setPadding(0, side, 0, side);
            }else if(ratio > WIDE_RATIO) {
                int side = (int) Math.floor( (w - (h * WIDE_RATIO)) / 2);
                InCallConference.this.setPadding(side, 0, side, 0);
            }else {
                InCallConference.this.setPadding(0, 0, 0, 0);
            }
            View endContainer = findViewById(R.id.end_call_bar);
            ViewGroup.LayoutParams ecParams = endContainer.getLayoutParams();
            if(ratio < TALL_RATIO) {
                if(videoActive) {
                }else {
                }
            }
            // The end bar is reset to wrap its content on every pass, then merge/add-call
            // visibility is refreshed.
            ecParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            endContainer.setLayoutParams(ecParams);
            refreshLayout();
        }
    };
    
    /**
     * Carries the card and the resolved caller info from the lookup thread to imageHandler.
     */
    final class PendingMessage {

        InCallConference card;
        CallerInfo callerInfo;

        PendingMessage(InCallConference card, CallerInfo callerInfo){
            this.callerInfo = callerInfo;
            this.card = card;
        }

    }
    
    /**
     * A static nested class, so the shared handler holds no implicit reference to any one card.
     * obtainMessage(0, msg) sets what to 0 and leaves arg1 at 0, so case 0 below is reached. That
     * case adds a hiRes=1 query parameter to the photo URI.
     */
    private static final class InCallHandler extends Handler {
        @Override
        public final void handleMessage(Message msg) {

            switch (msg.arg1) {
                case 0:
                    PendingMessage pendingMsg = (PendingMessage) msg.obj;
                
                    if (pendingMsg.callerInfo != null && pendingMsg.callerInfo.photoUri != null) {
                        pendingMsg.callerInfo.photoUri = pendingMsg.callerInfo.photoUri.buildUpon().appendQueryParameter("hiRes", "1").build();
                    }
                    break;
            }
            
            
        }
    }

}
