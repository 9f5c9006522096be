/*
 * Shows recent calls under the keypad, one row per grouped call log, using the first record of
 * each group. The constructor copies these first records into allContacts, and filter rebuilds the
 * visible contacts list from it as the user types. Each row shows the contact name, falling back
 * to the chat name or the stripped SIP address. A number that has no name gets an add-contact
 * button. Tapping a row copies its number into the fragment's dial field and digit counters.
 */
package com.elnovio.wings.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnovio.wings.R;
import com.elnovio.wings.constants.AppConfig;
import com.elnovio.wings.model.MessageRecord;
import com.elnovio.wings.ui.AddNewContactActivity;
import com.elnovio.wings.ui.NewKeypadFragmentView;
import com.elnovio.wings.utility.AppUtils;
import com.normetix.api.SipUriBuilder;
import com.normetix.db.SipContactDb;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class KeypadCallLogAdapter extends BaseAdapter {

	/**
	 * Public and changed in place by filter, so outside code that keeps a reference sees the
	 * filtered rows.
	 */
	public ArrayList<MessageRecord> contacts = new ArrayList<MessageRecord>();
	public ArrayList<MessageRecord> allContacts = new ArrayList<MessageRecord>();
	/**
	 * Insertion-ordered, so rows appear in the order the groups were built.
	 */
	private LinkedHashMap<String, ArrayList<MessageRecord>> groups;
	private NewKeypadFragmentView fragment;

	private String tag;

	SipContactDb dbHelper;
	private boolean loaded;

	/**
	 * Static, so every instance shares it and each new adapter replaces it with an inflater from
	 * its own fragment's activity.
	 */
	private static LayoutInflater inflater;

	public KeypadCallLogAdapter(NewKeypadFragmentView fragment, LinkedHashMap<String, ArrayList<MessageRecord>> groups, String tag) {

		this.groups = groups;
		this.fragment = fragment;
		inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.tag = tag;
		loaded = false;
		dbHelper = new SipContactDb(fragment.getActivity());
		// Show only the first record of each group
		for (Map.Entry<String, ArrayList<MessageRecord>> entry : groups.entrySet()) {
			ArrayList<MessageRecord> vals = entry.getValue();
			// Empty groups give no row.
			if (vals.size() > 0) {
				MessageRecord message = vals.get(0);
				this.contacts.add(message);
			}

		}

		// allContacts keeps every row; filter refills contacts, the rows shown, from it.
		allContacts.addAll(this.contacts);

	}

	/**
	 * Shows only the rows whose number or stored name contains text, e.g. "98" keeps
	 * "+919876543210". Empty text shows every row again.
	 */
	public final void filter(String text) {
		contacts.clear();
		for (MessageRecord msg : allContacts) {
			// Only the candidates are lower-cased, so the query must already be lower case to
			// match letters. Digits match as typed.
			if (("" + msg.messageId).toLowerCase().contains(text)
					|| (msg.chatJid != null && msg.chatJid.toLowerCase().contains(text))) {
				contacts.add(msg);
			}
		}
		// Needed so the list view drops the old rows and asks for the new count.
		notifyDataSetChanged();
	}

	public final class ViewHolder {

		TextView nameText;
		TextView statusText;
		TextView timeText;
		ImageView indicator;
		LinearLayout userInfo;
		LinearLayout addContact;
		ImageView videoIcon;
	}

	public final int getCount() {
		return contacts.size();
	}

	/**
	 * Unlike the other adapters here, this returns the visible record, so click handlers can use
	 * it.
	 */
	public final Object getItem(int pos) {
		return contacts.get(pos);
	}

	public final long getItemId(int pos) {
		return 0;
	}

	public final View getView(final int pos, View row, ViewGroup parent) {

		ViewHolder holder = new ViewHolder();

		// Each row is inflated fresh, so the video icon and add-contact visibility start from the
		// layout defaults.
		View convertView = inflater.inflate(R.layout.new_phone_screen, null);

		holder.nameText = convertView.findViewById(R.id.call_user_name);
		holder.statusText = convertView.findViewById(R.id.call_status);
		holder.timeText = convertView.findViewById(R.id.calling_time);
		holder.indicator = convertView.findViewById(R.id.call_indicator);
		holder.addContact = convertView.findViewById(R.id.add_contact);
		holder.userInfo = convertView.findViewById(R.id.userInfo);
		holder.videoIcon = convertView.findViewById(R.id.isvideo);

		final MessageRecord msg = contacts.get(pos);
		int state = msg.state;
		{

			// The name comes from the contact database first. If that is blank, the chat name is
			// used, and if that is missing, the SIP address of the number without its domain.
			String title = "" + SipContactDb.getContactName(msg.messageId, fragment.getActivity());
			if (title.trim().length() == 0) {
				if (msg.chatJid != null) {
					holder.nameText.setText(msg.chatJid);
					title = "" + msg.chatJid;
				} else {
					title = AppUtils.stripDomain(SipUriBuilder.getCanonicalSipContact(msg.messageId, false));
					holder.nameText.setText(title);
				}

			} else
				holder.nameText.setText(title);
			holder.timeText.setText(AppUtils.formatDateTime(msg.timestamp));
			holder.statusText.setText(msg.messageId);
			holder.statusText.setTextColor(Color.parseColor("#595959"));

			if (state == AppConfig.CALL_MISSED) {
				holder.indicator.setBackgroundResource(R.drawable.missed_icon);
			} else if (state == AppConfig.CALL_INCOMING) {
				holder.indicator.setBackgroundResource(R.drawable.incoming_icon);
			} else if (state == AppConfig.VIDEO_CALL_MISSED) {
				holder.videoIcon.setVisibility(View.VISIBLE);
				holder.indicator.setBackgroundResource(R.drawable.video_call_missed);

			} else if (state == AppConfig.VIDEO_CALL_INCOMING) {
				holder.videoIcon.setVisibility(View.VISIBLE);
				holder.indicator.setBackgroundResource(R.drawable.video_call_received);
			} else if (state == AppConfig.VIDEO_CALL_OUTGOING) {
				holder.videoIcon.setVisibility(View.VISIBLE);
				holder.indicator.setBackgroundResource(R.drawable.video_call_diled);
			}

			// A title that is all digits once spaces and "+" are removed has no saved name. For
			// example, "+91 98765 43210" becomes "919876543210", so the add-contact button shows
			// and the status line shows the localized "add to contacts" text in place of the
			// number.
			if (TextUtils.isDigitsOnly(title.trim().toLowerCase().replace(" ", "").replace("+", ""))) {
				holder.addContact.setVisibility(View.VISIBLE);
				holder.statusText.setText(AppUtils.getLocalizedString(fragment.getActivity(),fragment.getActivity().getString(R.string.string_add_to_contacts)));

			} else {
				holder.addContact.setVisibility(View.GONE);
			}

		}

		holder.addContact.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent addContactIntent = new Intent(fragment.getActivity(), AddNewContactActivity.class);
				
				// The add-contact screen gets the row's number with an empty name for the user to
				// fill in.
				addContactIntent.putExtra(AppConfig.ccNameKey, "");
				addContactIntent.putExtra(AppConfig.ccNumberKey, msg.messageId);
				fragment.getActivity().startActivity(addContactIntent);
			}
		});

		
		
		convertView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String number = msg.messageId;
				fragment.numberField.setText(number);
				// dialedText and digitCount are updated together with the field so later keypad
				// presses continue from this number.
				fragment.dialedText = number;
				fragment.digitCount = fragment.dialedText.length();
			}
		});

		return convertView;
	}

}
