/*
 * Shows one row for each distinct phone number of a contact, with message, audio-call and video
 * buttons, for a ContactDetailFragment. The constructor removes duplicate numbers; after that the
 * row order follows the HashSet and not the input. Message starts ChatWindow with a number
 * normalized to +91 form. Audio sends a permission-check broadcast with the raw number. When an
 * override number is non-empty, both actions use it in place of the tapped row's number.
 */
package com.elnovio.wings.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elnovio.wings.R;
import com.elnovio.wings.constants.AppConfig;
import com.elnovio.wings.ui.ChatWindow;
import com.elnovio.wings.ui.ContactDetailFragment;
import com.elnovio.wings.ui.TabsViewPagerFragmentActivity;
import com.elnovio.wings.utility.AppPreferences;
import com.elnovio.wings.utility.AppUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public final class ContactNumberAdapter extends BaseAdapter {

	private final ContactDetailFragment fragment;
	private AppPreferences prefs;
	private ArrayList<String> numbers = new ArrayList<String>();
	private String didNumber = "";
	private String tenant = "";
	/**
	 * An empty string means "use the row's own number"; any other value is used by every row's
	 * message and audio actions.
	 */
	private String override;
	private Context context;
	private LayoutInflater inflater;

	public ContactNumberAdapter(ContactDetailFragment fragment, ArrayList<String> allNumbers, String overridenNum, String didNumber, String tenant) {
		this.fragment = fragment;
		// Duplicate numbers collapse into one row, e.g. ["123", "123", "456"] gives two rows.
		Set<String> set = new HashSet<String>();
		set.addAll(allNumbers);
		this.didNumber = didNumber;
		this.tenant = tenant;
		numbers.clear();
		numbers.addAll(set);
		override = overridenNum;
		context = fragment.getActivity();
		prefs = AppPreferences.getInstance(context);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public final int getCount() {
		return numbers.size();
	}

	public final Object getItem(int pos) {
		return null;
	}

	public final long getItemId(int pos) {
		return 0;
	}

	public final View getView(final int pos, View row, ViewGroup parent) {
		final View convertView = inflater.inflate(R.layout.ui_add_contact_row, null);
		// A failure while binding is printed and the partly bound row is still returned, so the
		// list does not crash.
		try {
			TextView number = convertView.findViewById(R.id.number);
			LinearLayout audio = convertView.findViewById(R.id.audio);
			LinearLayout video = convertView.findViewById(R.id.video);
			LinearLayout message = convertView.findViewById(R.id.message);
			final String num = numbers.get(pos);
			number.setText(num);

			message.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent mIntent = new Intent(context, ChatWindow.class);
					// The chat partner is the normalized number, and the composing extra starts as
					// "no".
					mIntent.putExtra("name", normalizeNumber((override.length() == 0 ? num : override)));
					mIntent.putExtra(AppConfig.isComposingKey, "no");

					context.startActivity(mIntent);
				}
			});

			audio.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Only receivers holding CALL_PERMISSION get this broadcast. The number is
					// sent without normalizing, together with the "auc" permission name.
					Intent mIntent = new Intent("http://203.0.113.10:8080/GcmDiallerApi/GetUserPermissions");
					mIntent.putExtra("mobile", (override.length() == 0 ? num : override));
					mIntent.putExtra("permission_name", "auc");

					context.sendBroadcast(mIntent, TabsViewPagerFragmentActivity.CALL_PERMISSION);

				}
			});
			video.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Toast.makeText(context, "" +AppUtils.getLocalizedString(context,context.getString(R.string.string_under_development)), Toast.LENGTH_SHORT).show();
				}
			});

		} catch (Exception e) {
			e.printStackTrace();

		}

		return convertView;
	}

	// Prefixes the +91 country code to numbers of ten or more digits, dropping a leading zero
	private static String normalizeNumber(String num) {
		// A number already starting with "+" is returned unchanged, as is any number shorter than
		// ten characters. Examples: "09876543210" (11) loses the zero and gives "+919876543210".
		// "919876543210" (12, starting "91") loses the "91" and gives the same result. A ten-digit
		// "0123456789" gives "+91123456789".
		if (num.startsWith("+")) {
			return num;
		} else if (num.length() == 10) {
			if (num.startsWith("0")) {
				num = num.substring(1);
			}
			return "+91" + num;
		} else if (num.length() > 10) {
			if (num.startsWith("0")) {
				num = num.substring(1);
			} else if (num.length() == 12 && num.startsWith("91")) {
				num = num.substring(2);
			}
			return "+91" + num;
		}

		return num;

	}

}
