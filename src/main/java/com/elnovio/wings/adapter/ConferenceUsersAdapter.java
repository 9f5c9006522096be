/*
 * Lists the SIP calls in a conference, one row per SipCallSession, showing the remote contact, a
 * hold state and an end-call control. Rows are built for InCallConferenceUsersListScreen, and that
 * screen's sipService is used to hang up a call. The adapter reads the list it is given on each
 * call and keeps no copy, so the caller controls what is shown.
 */
package com.elnovio.wings.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnovio.wings.R;
import com.normetix.api.SipCallSession;
import com.normetix.api.SipUriBuilder;
import com.normetix.ui.incall.InCallConferenceUsersListScreen;

import java.util.ArrayList;

public final class ConferenceUsersAdapter extends BaseAdapter {

	private final InCallConferenceUsersListScreen screen;
	private final ArrayList<SipCallSession> calls;
	private Context context;
	private LayoutInflater inflater;
	
	public ConferenceUsersAdapter(InCallConferenceUsersListScreen screen, ArrayList<SipCallSession> calls) {
		this.screen = screen;
		this.calls = calls;
		context = screen.getContext();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public final int getCount() {
		return calls.size();
	}

	public final Object getItem(int pos) {
		return null;
	}

	public final long getItemId(int pos) {
		return 0;
	}

	public final View getView(final int pos, View row, ViewGroup parent) {
		// Each call inflates a new row, so the hold icon and status text start from the layout
		// defaults every time.
		View convertView = inflater.inflate(R.layout.ui_conference_calling_user, null);

		TextView name = convertView.findViewById(R.id.username);
		TextView status = convertView.findViewById(R.id.callStatusText);
		convertView.findViewById(R.id.elapsedTime);
		RelativeLayout holdCallView = convertView.findViewById(R.id.holdCallView);
		RelativeLayout dropCall = convertView.findViewById(R.id.end_call_bar);
		ImageView holdCall = convertView.findViewById(R.id.ivHoldCall);
		
		
		name.setText(SipUriBuilder.getDisplayedSimpleContact(calls.get(pos).remoteContact));
		
		// The unhold icon is the default and is replaced only by the on-hold case below.
		int imgId=R.drawable.ic_unhold; 
		
		SipCallSession session = calls.get(pos);
		// A call counts as on hold only when it is held locally and its media status is MEDIA_LOCAL_HOLD.
		// Otherwise the layout's status text stays and the unhold icon shows.
		if (session.isLocalHeld() && session.getMediaStatus() == SipCallSession.MEDIA_LOCAL_HOLD) {
			status.setText("On Hold");
			imgId = R.drawable.ic_hold;
		}
		
		holdCall.setImageResource(imgId);
		
		holdCallView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		
		// The call is looked up by position at click time, not at bind time, so if the list
		// changed in between this ends whichever call now sits at pos.
		dropCall.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SipCallSession call = calls.get(pos);
				try {
					// With no service bound the tap does nothing. Hangup uses code 0, and any
					// exception from the service is printed and swallowed so the row stays usable.
					if (screen.sipService != null) {
						screen.sipService.hangup(call.getCallId(), 0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		return convertView;
	}

}
