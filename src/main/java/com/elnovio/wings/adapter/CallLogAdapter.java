/*
 * Adapter for CallsFragment's call list. The constructor keeps one MessageRecord per group: the
 * first entry of each non-empty list, in the map's iteration order. getView builds a fresh row for
 * it in one of two layouts chosen by filter, "ALL" or "MISSED". Rows show a name and time, and in
 * "ALL" also a typed status and indicator. Delete mode swaps the info area for a delete control.
 * Clicks pass the record's messageId back to the fragment to delete the call or to show its
 * details.
 */
package com.elnovio.wings.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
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
import com.elnovio.wings.ui.CallsFragment;
import com.elnovio.wings.utility.AppUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CallLogAdapter extends BaseAdapter {

    /**
     * Static, so each new adapter replaces the inflater shared by all instances with one from its
     * own fragment's activity.
     */
    private static LayoutInflater inflater;
    /**
     * A LinkedHashMap iterates in insertion order, so row order follows the order in which the
     * caller filled the map.
     */
    private final LinkedHashMap<String, ArrayList<MessageRecord>> groupedCalls;
    private ArrayList<MessageRecord> calls = new ArrayList<MessageRecord>();
    private CallsFragment fragment;
    private String filter = "";
    private boolean deleteMode = false;
    com.normetix.db.SipContactDb dbAdapter;

    /**
     * Create a calllogs adapter
     *
     * @param listCallLogs The call logs grouped by key
     * @param callsFragment The fragment showing the list
     */
    public CallLogAdapter(CallsFragment callsFragment, LinkedHashMap<String, ArrayList<MessageRecord>> listCallLogs, String filter, boolean deleteMode) {
        groupedCalls = listCallLogs;
        fragment = callsFragment;
        inflater = (LayoutInflater) callsFragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.filter = filter;
        this.deleteMode = deleteMode;
        dbAdapter = new com.normetix.db.SipContactDb(callsFragment.getActivity());
        // Empty groups produce no row, so positions index calls, not the map's entries.
        for (Map.Entry<String, ArrayList<MessageRecord>> entry : groupedCalls.entrySet()) {
            ArrayList<MessageRecord> value = entry.getValue();
            if (value.size() > 0) {
                calls.add(value.get(0));
            }
        }
    }

    @Override
    public int getCount() {
        return calls.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public final class CallRowHolder {
        ImageView indicatorView;
        TextView nameView;

        ImageView videoView;
        TextView statusView;
        TextView timeView;

        LinearLayout deleteView;
        LinearLayout userInfoView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new holder and a freshly inflated view are made on every call, and the passed
        // convertView is dropped, so rows are never recycled.
        final CallRowHolder holder = new CallRowHolder();
        convertView = null;
        final MessageRecord call;
        // filter must be non-null because equals is called on it. For a value other than "ALL" or
        // "MISSED", the method returns null without building a row.
        if (filter.equals("ALL")) {
            convertView = inflater.inflate(R.layout.phone_screen, null);
            holder.nameView = convertView.findViewById(R.id.call_user_name);
            holder.statusView = convertView.findViewById(R.id.call_status);
            holder.timeView = convertView.findViewById(R.id.calling_time);
            holder.indicatorView = convertView.findViewById(R.id.call_indicator);
            holder.deleteView = convertView.findViewById(R.id.deleteLog);
            holder.userInfoView = convertView.findViewById(R.id.userInfo);
            holder.videoView = convertView.findViewById(R.id.isvideo);

            call = calls.get(position);

            int callType = call.state;

            String savedName = "" + com.normetix.db.SipContactDb.getContactName(call.messageId, fragment.getActivity());

            // A blank saved name falls back to chatJid. If chatJid is null, it falls back to
            // messageId turned into a canonical SIP contact with its domain stripped.
            if (savedName.trim().length() == 0) {
                if (call.chatJid != null) {
                    holder.nameView.setText(call.chatJid);
                } else {
                    holder.nameView.setText(AppUtils.stripDomain(com.normetix.api.SipUriBuilder.getCanonicalSipContact(call.messageId, false)));
                }
            } else {
                holder.nameView.setText(savedName);
            }

            // Sets the generic label first. The three video types below overwrite this text.
            holder.statusView.setText(AppUtils.getCallTypeLabel(call.state, fragment.getActivity()));

            holder.timeView.setText(AppUtils.formatDateTime(call.timestamp));
            // Only these five types change the indicator and style. Any other type keeps the
            // layout's defaults, and outgoing video sets no text color.
            if (callType == AppConfig.CALL_MISSED) {
                holder.statusView.setTextColor(ColorStateList.valueOf(Color.RED));
                holder.indicatorView.setBackgroundResource(R.drawable.missed_icon);
            } else if (callType == AppConfig.CALL_INCOMING) {
                holder.statusView.setTextColor(Color.parseColor("#FF00A0EB"));
                holder.indicatorView.setBackgroundResource(R.drawable.incoming_icon);
            } else if (callType == AppConfig.VIDEO_CALL_MISSED) {
                holder.videoView.setVisibility(View.VISIBLE);
                holder.statusView.setText("Missed Video Call");
                holder.statusView.setTextColor(ColorStateList.valueOf(Color.RED));
                holder.indicatorView.setBackgroundResource(R.drawable.video_call_missed);
            } else if (callType == AppConfig.VIDEO_CALL_INCOMING) {
                holder.videoView.setVisibility(View.VISIBLE);
                holder.statusView.setText("Incoming Video Call");
                holder.statusView.setTextColor(Color.parseColor("#147799"));
                holder.indicatorView.setBackgroundResource(R.drawable.video_call_received);
            } else if (callType == AppConfig.VIDEO_CALL_OUTGOING) {
                holder.videoView.setVisibility(View.VISIBLE);
                holder.statusView.setText("Outgoing Video Call");
                holder.indicatorView.setBackgroundResource(R.drawable.video_call_diled);
            }
        } else if (filter.equals("MISSED")) {
            // The missed layout has no indicator view. Its name skips the saved-contact lookup,
            // and a missed video call only shows the video marker.
            convertView = inflater.inflate(R.layout.missed_screen, null);
            holder.nameView = convertView.findViewById(R.id.call_user_name);
            holder.statusView = convertView.findViewById(R.id.call_status);
            holder.timeView = convertView.findViewById(R.id.calling_time);
            holder.deleteView = convertView.findViewById(R.id.deleteLog);
            holder.userInfoView = convertView.findViewById(R.id.userInfo);
            holder.videoView = convertView.findViewById(R.id.isvideo);

            call = calls.get(position);

            if (call.chatJid != null) {
                holder.nameView.setText(call.chatJid);
            } else {
                holder.nameView.setText(AppUtils.stripDomain(com.normetix.api.SipUriBuilder.getCanonicalSipContact(call.messageId, false)));
            }
            if (call.state == AppConfig.VIDEO_CALL_MISSED) {
                holder.videoView.setVisibility(View.VISIBLE);
            }
            holder.timeView.setText(AppUtils.formatDateTime(call.timestamp));
        } else {
            return convertView;
        }

        // Delete mode shows the delete control and hides the info area, and normal mode does the
        // reverse. Both listeners are attached either way.
        if (deleteMode) {
            holder.deleteView.setVisibility(View.VISIBLE);
            holder.userInfoView.setVisibility(View.GONE);
        } else {
            holder.deleteView.setVisibility(View.GONE);
            holder.userInfoView.setVisibility(View.VISIBLE);
        }

        holder.deleteView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The record's messageId is the key the fragment uses to delete calls.
                String keyCall = call.messageId;
                fragment.deleteCalls(keyCall);
            }
        });

        holder.userInfoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes the name as shown, which is the saved name, chatJid or stripped contact,
                // together with the record's messageId.
                String name = holder.nameView.getText().toString();
                fragment.showCallDetail(name, call.messageId);
            }
        });

        return convertView;
    }
}
