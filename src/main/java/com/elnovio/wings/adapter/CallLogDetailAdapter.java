/*
 * Binds one call-log history row per MessageRecord in a shared list, showing the record's date,
 * time and a call-type label for a CallLogDetailFragment. The count comes straight from the list
 * passed in, so changes the caller makes to that list show up the next time the list view asks for
 * rows. Each getView call builds a new row and picks the indicator icon, label text and color from
 * the record's state. Video states also reveal a video icon and replace the label with fixed
 * English text.
 */
package com.elnovio.wings.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnovio.wings.R;
import com.elnovio.wings.constants.AppConfig;
import com.elnovio.wings.model.MessageRecord;
import com.elnovio.wings.ui.CallLogDetailFragment;
import com.elnovio.wings.utility.AppPreferences;
import com.elnovio.wings.utility.AppUtils;

import java.util.ArrayList;

public final class CallLogDetailAdapter extends BaseAdapter {

	/**
	 * Held by reference, not copied; getCount and getView both read it, so the caller must not
	 * shrink it while rows are being drawn.
	 */
	ArrayList<MessageRecord> logs;
	private final CallLogDetailFragment fragment;
	private AppPreferences prefs;

	private Context context;
	private LayoutInflater inflater;

	public CallLogDetailAdapter(CallLogDetailFragment fragment, ArrayList<MessageRecord> logs) {
		this.fragment = fragment;
		this.logs = logs;
		// Taken from the fragment's activity at construction, so the fragment must already be
		// attached; otherwise getActivity returns null and the inflater lookup below fails.
		context = fragment.getActivity();
		prefs = AppPreferences.getInstance(context);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public final class ViewHolder {

		TextView nameText;
		TextView statusText;
		TextView timeText;
		LinearLayout deleteLog;
		ImageView indicator, videoIcon;
		ImageView profileIcon;
	}

	public final int getCount() {
		return logs.size();
	}

	public final Object getItem(int pos) {
		return null;
	}

	public final long getItemId(int pos) {
		return 0;
	}

	public final View getView(final int pos, View row, ViewGroup parent) {

		ViewHolder holder = new ViewHolder();

		// A new row is inflated on every call and the recycled row argument is not used, so no
		// state carries over between rows.
		View convertView = inflater.inflate(R.layout.ui_call_log_detail_item, null);

		holder.nameText = convertView.findViewById(R.id.call_user_name);
		holder.statusText = convertView.findViewById(R.id.call_status);
		holder.timeText = convertView.findViewById(R.id.calling_time);
		holder.indicator = convertView.findViewById(R.id.call_indicator);
		holder.deleteLog = convertView.findViewById(R.id.deleteLog);
		holder.videoIcon = convertView.findViewById(R.id.isvideo);
		holder.profileIcon = convertView.findViewById(R.id.iv_profile);
		// The profile icon is hidden on every row regardless of the record.
		holder.profileIcon.setVisibility(View.GONE);

		MessageRecord msg = logs.get(pos);
		int state = msg.state;

		{

			// The name field holds the date and the time field the time, both taken from the same
			// timestamp.
			holder.statusText.setText(AppUtils.getCallTypeLabel(msg.state,fragment.getActivity()));
			holder.nameText.setText(AppUtils.formatDate(msg.timestamp));
			holder.timeText.setText(AppUtils.formatTime(msg.timestamp));

			// States that match no branch, such as outgoing audio, keep the label from AppUtils
			// with the layout's own color and indicator. Outgoing video changes the label but not
			// its color.
			if (state == AppConfig.CALL_MISSED) {
				holder.statusText.setTextColor(Color.RED);
				holder.indicator.setBackgroundResource(R.drawable.missed_icon);
			} else if (state == AppConfig.CALL_INCOMING) {
				holder.statusText.setTextColor(Color.parseColor("#00A0EB"));
				holder.indicator.setBackgroundResource(R.drawable.incoming_icon);
			} else if (state == AppConfig.VIDEO_CALL_MISSED) {
				holder.videoIcon.setVisibility(View.VISIBLE);
				holder.statusText.setText("Missed Video Call");
				holder.statusText.setTextColor(Color.RED);
				holder.indicator.setBackgroundResource(R.drawable.video_call_missed);
			} else if (state == AppConfig.VIDEO_CALL_INCOMING) {
				holder.videoIcon.setVisibility(View.VISIBLE);
				holder.statusText.setText("Incoming Video Call");
				holder.statusText.setTextColor(Color.parseColor("#147799"));
				holder.indicator.setBackgroundResource(R.drawable.video_call_received);
			} else if (state == AppConfig.VIDEO_CALL_OUTGOING) {
				holder.videoIcon.setVisibility(View.VISIBLE);
				holder.statusText.setText("Outgoing Video Call");
				holder.indicator.setBackgroundResource(R.drawable.video_call_diled);
			}

		}

		return convertView;
	}

}
