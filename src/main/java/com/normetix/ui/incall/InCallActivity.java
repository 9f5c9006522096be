/*
 * Runs the in-call screen around a bound SIP service. onCreate shows the answer controls,
 * registers for call-change broadcasts and binds the service. Once bound, the conference and
 * participant views are added and updateCalls pulls the call list into every view. Broadcasts and
 * new intents replace the tracked call and rerun updateCalls. Views report user actions through
 * onTrigger as integer codes, and picker screens return numbers to onActivityResult, which places
 * the extra call.
 */
package com.normetix.ui.incall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.elnovio.wings.ui.SpeedDialContactSelector;
import com.normetix.api.ISipService;
import com.normetix.api.SipCallSession;
import com.normetix.service.SipService;
import com.normetix.utils.KeyTones;

/**
 * In-call screen. SipService starts it for an outgoing or incoming call with the call under
 * "call_info" and tells it of each change of state by a broadcast. It shows the call card, the
 * participant list and the answer controls, and turns their event codes into service or audio
 * actions. It finishes when no call is left.
 */
public class InCallActivity extends Activity implements CallEventListener {

    /**
     * Toggle states shared with the views, so a rebuilt view shows them as they were. They are
     * reset when no call is left.
     */
    public static boolean isSpeakerOn = false;
    public static boolean isRecordingOn = false;
    public static boolean isDialpadOn = false;
    public static boolean isMuteOn = false;

    /**
     * The request codes equal the action codes that start the pickers (24 for the keypad, 14 for
     * contacts).
     */
    private static final int REQUEST_ADD_CALL = 24;
    private static final int REQUEST_CONTACT = 14;
    private static final String[] DIALPAD_KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "*",
            "0", "#"};

    /**
     * Null until the binding connects and again after it drops; updateCalls does nothing while it
     * is null.
     */
    private ISipService service;
    /**
     * The call this screen follows; broadcasts, new intents and updateCalls replace it with
     * fresher copies.
     */
    private SipCallSession callSession;
    private FrameLayout mainFrame;
    private InCallConference conferenceView;
    private InCallConferenceUsersListScreen usersListScreen;
    private F5InCallAnswerControls answerControls;
    private AudioManager audioManager;
    private KeyTones keyTones;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ISipService.Stub.asInterface(binder);
            conferenceView = new InCallConference(InCallActivity.this, service);
            usersListScreen = new InCallConferenceUsersListScreen(InCallActivity.this, service);
            conferenceView.setOnTriggerListener(InCallActivity.this);
            usersListScreen.setOnTriggerListener(InCallActivity.this);
            usersListScreen.setVisibility(View.GONE);
            // Index 0 and 1 put both views beneath the answer controls added in onCreate, so the
            // controls are drawn on top.
            mainFrame.addView(conferenceView, 0);
            mainFrame.addView(usersListScreen, 1);
            updateCalls();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    private final BroadcastReceiver callReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SipCallSession call = intent.getParcelableExtra(SipService.EXTRA_CALL_INFO);
            // A report is taken if nothing is tracked, if it concerns the tracked call (so its end
            // is recorded), or if it is still live. An ended report for some other call is ignored
            // so it cannot replace a live one.
            if (call != null && (callSession == null || call.getCallId() == callSession.getCallId()
                    || !call.isAfterEnded())) {
                callSession = call;
            }
            // Runs even for an ignored report, since the call list itself may have changed.
            updateCalls();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        callSession = getIntent().getParcelableExtra(SipService.EXTRA_CALL_INFO);

        mainFrame = new FrameLayout(this);
        answerControls = new F5InCallAnswerControls(this);
        answerControls.setOnTriggerListener(this);
        // Until the service connects, only the answer controls exist, fed from the launching
        // intent's call.
        answerControls.setCallState(callSession);
        mainFrame.addView(answerControls);
        setContentView(mainFrame);

        registerReceiver(callReceiver, new IntentFilter(SipService.ACTION_CALL_CHANGED));
        Intent sipServiceIntent = new Intent("com.elnovio_wings.service.SipService");
        sipServiceIntent.setPackage(getPackageName());
        bindService(sipServiceIntent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SipCallSession call = intent.getParcelableExtra(SipService.EXTRA_CALL_INFO);
        if (call != null) {
            callSession = call;
            updateCalls();
        }
    }

    /**
     * Reads the calls from the service, hands them to the views and shows the current call. The
     * current call is the one last reported while it is not ended, else the first call still going.
     */
    private void updateCalls() {
        if (service == null) {
            return;
        }
        SipCallSession[] calls;
        try {
            calls = service.getCalls();
        } catch (RemoteException e) {
            return;
        }
        SipCallSession current = null;
        for (SipCallSession call : calls) {
            // Swaps the tracked call for the service's newer copy with the same id.
            if (callSession != null && call.getCallId() == callSession.getCallId()) {
                callSession = call;
            }
            if (current == null && !call.isAfterEnded()) {
                current = call;
            }
        }
        // Also reached when the service returns an empty array.
        if (current == null) {
            // No call left: the toggles start afresh with the next call
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMicrophoneMute(false);
            isSpeakerOn = false;
            isRecordingOn = false;
            isDialpadOn = false;
            isMuteOn = false;
            finish();
            return;
        }
        // Once the tracked call has ended, the first live call takes over. For calls [ended 3,
        // live 5, live 7] with call 3 tracked, call 5 becomes current.
        if (callSession == null || callSession.isAfterEnded()) {
            callSession = current;
        }
        conferenceView.sessions = calls;
        usersListScreen.allSessions = calls;
        conferenceView.setCallState(callSession);
        usersListScreen.setCallState(callSession);
        answerControls.setCallState(callSession);
    }

    public void showConferenceDetails() {
        conferenceView.setVisibility(View.GONE);
        usersListScreen.setVisibility(View.VISIBLE);
    }

    public void backToConference() {
        usersListScreen.setVisibility(View.GONE);
        conferenceView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves the participant list; only from the conference view does it close the
        // screen.
        if (usersListScreen != null && usersListScreen.getVisibility() == View.VISIBLE) {
            backToConference();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onTrigger(int action, SipCallSession session) {
        // Codes from views without a session of their own act on the tracked call.
        if (session == null) {
            session = callSession;
        }
        try {
            switch (action) {
                case 1:
                case 4:
                    // Hang up, or decline an incoming call (the service refuses it)
                    service.hangup(session.getCallId(), 0);
                    break;
                case 2:
                    service.answer(session.getCallId(), 0);
                    break;
                case 5:
                case 6:
                    // Code 5 mutes and 6 unmutes, and the static flag follows, so redrawn views
                    // match the microphone.
                    audioManager.setMicrophoneMute(action == 5);
                    isMuteOn = action == 5;
                    break;
                case 9:
                case 10:
                    // Code 10 turns the speaker on and 9 off.
                    audioManager.setSpeakerphoneOn(action == 10);
                    isSpeakerOn = action == 10;
                    break;
                case 12:
                    // Merging takes the held call off hold, so every call is active again
                    service.reinvite(session.getCallId(), true);
                    break;
                case 14: {
                    Intent pickContact = new Intent(this, SpeedDialContactSelector.class);
                    pickContact.putExtra("isKeyPadOptionShouldShow", "true");
                    startActivityForResult(pickContact, REQUEST_CONTACT);
                    break;
                }
                case 17:
                case 18:
                    // Only the flag changes here: 17 sets it and 18 clears it.
                    isRecordingOn = action == 17;
                    break;
                case 19:
                    showDialpad();
                    break;
                case 24:
                    startActivityForResult(new Intent(this, PickupKeypadSipUri.class), REQUEST_ADD_CALL);
                    break;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMuteChanged(boolean isMuted) {
    }

    /**
     * Keys of a phone keypad; each tap plays the key's DTMF tone.
     */
    private void showDialpad() {
        // Created once on first use, reused by later dialpads and stopped in onDestroy.
        if (keyTones == null) {
            keyTones = new KeyTones(this, false);
            keyTones.start();
        }
        GridView keys = new GridView(this);
        keys.setNumColumns(3);
        keys.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, DIALPAD_KEYS));
        keys.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String key = DIALPAD_KEYS[position];
                // Maps a key to its tone index: "7" gives 7, "*" gives 10, "#" gives 11.
                keyTones.play(key.equals("*") ? 10 : key.equals("#") ? 11 : Integer.parseInt(key));
            }
        });
        new AlertDialog.Builder(this).setView(keys).show();
    }

    /**
     * A number picked from the contacts or typed on the keypad becomes a new call from the
     * returned account, the current call going on hold first. The contacts picker may instead ask
     * for the keypad.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is not checked, so results from the contacts picker and the keypad take the
        // same path.
        if (resultCode != RESULT_OK || data == null || service == null) {
            return;
        }
        String number = data.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        // The contacts picker can return this marker instead of a number; the keypad is then
        // opened, and its result arrives here again.
        if ("PleaseRedirectMeToWingsKeypad".equals(number)) {
            startActivityForResult(new Intent(this, PickupKeypadSipUri.class), REQUEST_ADD_CALL);
            return;
        }
        if (number == null || number.length() == 0) {
            return;
        }
        // "id" is a Long that may be null, or an empty String from the contacts picker
        Object accountId = data.getExtras().get("id");
        // A Long id of 3 gives account 3. An empty String or missing id falls back to the tracked
        // call's account, or to -1 when there is no call.
        long accId = accountId instanceof Long ? (Long) accountId
                : callSession != null ? callSession.accId : -1;
        try {
            // Holding the active call first keeps two calls from being active at once; a call
            // already held locally is left alone.
            if (callSession != null && callSession.isActive() && !callSession.isLocalHeld()) {
                service.reinvite(callSession.getCallId(), false);
            }
            service.makeCallWithOptions(number, (int) accId, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Both calls sit in one try so a failed unregister or unbind still lets the key tones stop
        // and super.onDestroy run.
        try {
            unregisterReceiver(callReceiver);
            unbindService(connection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (keyTones != null) {
            keyTones.stop();
        }
        super.onDestroy();
    }
}
