/*
 * Shows or hides answer and decline controls for an incoming call and reports taps on them to a
 * registered listener. setCallState chooses visibility from the session's state.
 * setCallLockerVisibility inflates the control layout into this view the first time it runs, then
 * looks up and wires the buttons. onClick forwards decline as event 4 and answer as event 2,
 * together with the session last stored by setCallState.
 */
package com.normetix.ui.incall;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elnovio.wings.R;
import com.normetix.api.SipCallSession;

public class F5InCallAnswerControls extends RelativeLayout implements View.OnClickListener {

    private Context context;


    LinearLayout answerButton;

    LinearLayout declineButton;

    RelativeLayout incomingCallViews;

    /**
     * Set through setOnTriggerListener; while it is null, taps on the buttons are silently
     * dropped.
     */
    private CallEventListener listener;

    private SipCallSession callSession;

    public F5InCallAnswerControls(Context context) {
        this(context, null);
        this.context = context;
    }

    public F5InCallAnswerControls(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    public F5InCallAnswerControls(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    private void notifyListener(int event) {
        // Notify the listener we now caught something
        if (listener != null) {
            listener.onTrigger(event, callSession);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_decline:
                notifyListener(4);
                break;
            case R.id.ll_answer:
                notifyListener(2);
                break;
        }

    }

    private int lockerState;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        lockerState = 1;
    }

    public void setCallLockerVisibility(int visibility) {
        lockerState = visibility == VISIBLE ? 0 : 1;
        setVisibility(visibility);
        // The controls are inflated on the first call only; later calls reuse them.
        if (incomingCallViews == null) {
            LayoutInflater.from(context).inflate(R.layout.ui_call_incomming_items, this, true);
        }
        // These lookups and the listener wiring run on every call, so each visibility change
        // re-fetches the same views and registers this view as their click listener again.
        declineButton = findViewById(R.id.ll_decline);
        answerButton = findViewById(R.id.ll_answer);
        incomingCallViews = findViewById(R.id.incomingCallViews);

        declineButton.setOnClickListener(this);
        answerButton.setOnClickListener(this);
        incomingCallViews.setOnClickListener(this);


        if (visibility == VISIBLE) {
            incomingCallViews.setVisibility(VISIBLE);

        } else {
            incomingCallViews.setVisibility(GONE);
        }
    }

    public void setCallState(SipCallSession call) {
        callSession = call;
        // A null session means there is no call, so the controls are hidden and no state is
        // checked.
        if (callSession == null) {
            setCallLockerVisibility(GONE);
            return;
        }
        // Of the states listed here, only an incoming call shows the controls; any state not
        // listed falls through to the check below.
        switch (call.getCallState()) {
            case SipCallSession.STATE_NULL:
            case SipCallSession.STATE_CALLING:
            case SipCallSession.STATE_CONNECTING:
            case SipCallSession.STATE_CONFIRMED:
            case SipCallSession.STATE_DISCONNECTED:
                setCallLockerVisibility(GONE);
                return;
            case SipCallSession.STATE_INCOMING:
                setCallLockerVisibility(VISIBLE);
                return;
        }
        // Reached only for states not named in the switch, where the session's awaiting-answer
        // flag alone decides whether the controls show.
        if (call.isAwaitingAnswer())
            setCallLockerVisibility(VISIBLE);
        else
            setCallLockerVisibility(GONE);
    }

    public void setOnTriggerListener(CallEventListener l) {
        listener = l;
    }
}
