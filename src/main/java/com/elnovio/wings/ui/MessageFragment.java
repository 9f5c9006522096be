/*
 * Shows the latest conversations from the database helper as a list, or an empty-state view when
 * there are none, and opens ChatWindow either for a tapped conversation or for composing a new
 * message. onCreateView inflates the layout and binds the views, then calls loadConversations.
 * That method replaces the conversations list, switches visibility and installs a fresh
 * MessageListAdapter and click listener. Each row's badge count comes from the fragment's
 * conversationStore, so the adapter depends on loadConversations having set that field first.
 */
package com.elnovio.wings.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elnovio.wings.R;
import com.elnovio.wings.WingsDatabaseHelper;
import com.elnovio.wings.constants.AppConfig;
import com.elnovio.wings.model.Message2;
import com.elnovio.wings.utility.AppUtils;
import com.elnovio.wings.viewlistners.RootFragment;

import java.util.ArrayList;
import java.util.Calendar;

public class MessageFragment extends RootFragment {

    View rootView;
	TextView headerView;
	ListView messageList;
	LinearLayout emptyView;
	ImageView composeButton;

	WingsDatabaseHelper conversationStore;
	ArrayList<Message2> conversations = new ArrayList<Message2>();

	/**
	 * Builds a new helper on each call and replaces the conversations field with its latest
	 * messages, so calling it again refreshes the screen. The views must already be bound by
	 * onCreateView.
	 */
	public final void loadConversations() {

		conversationStore = new WingsDatabaseHelper(getActivity());
		conversations = conversationStore.getLatestMessages();

		// The list is shown only when there is at least one conversation and both views are bound;
		// every other case falls to the empty state.
		if (conversations.size() > 0 && emptyView != null && messageList != null) {
			emptyView.setVisibility(View.GONE);
			messageList.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.VISIBLE);
			messageList.setVisibility(View.GONE);
		}

		// The adapter and the click listener both read the same list, so a row's position indexes
		// the same conversation in each.
		MessageListAdapter adapter = new MessageListAdapter(conversations);
		messageList.setAdapter(adapter);
		messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position indexes the conversations field, and the conversation's toFrom
				// value is passed to ChatWindow as the "name" extra.
				Message2 conversation = conversations.get(position);
				String phNumber = conversation.toFrom;
				Intent intent = new Intent(getActivity(), ChatWindow.class);
				intent.putExtra("name", phNumber);
				// "no" marks an existing conversation, as opposed to the "yes" sent by the compose
				// button.
				intent.putExtra(AppConfig.isComposingKey, "no");
				startActivity(intent);
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
		rootView = inflater.inflate(R.layout.message_fragment, parent, false);
		// The status bar colour is applied only on Lollipop and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			String statusBarColor = getResources().getString(R.string.status_bar_color);
			AppUtils.setStatusBarColor(getActivity(), statusBarColor);
		}

		headerView = rootView.findViewById(R.id.tv_header);
		messageList = rootView.findViewById(R.id.recent_message_list);
		emptyView = rootView.findViewById(R.id.message_list_empty);
		composeButton = rootView.findViewById(R.id.compose_new_message);

		headerView.setText(AppUtils.getLocalizedString(getActivity(), getString(R.string.string_tab_message)));

		// Load failures are printed and swallowed, so the view is still returned and the compose
		// button still gets its listener.
		try {
			loadConversations();
		} catch (Exception e) {
			e.printStackTrace();
		}
		composeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), ChatWindow.class);
				// An empty name together with the "yes" composing flag opens ChatWindow without a
				// recipient.
				intent.putExtra("name", "");
				intent.putExtra(AppConfig.isComposingKey, "yes");
				startActivity(intent);
			}
		});
		return rootView;
	}

	public final class MessageListAdapter extends BaseAdapter {

		/**
		 * Read once from the calendar when the adapter is built, not per row.
		 */
		private int currentHour;

		private ArrayList<Message2> conversations = new ArrayList<Message2>();
		private LayoutInflater inflater;

		public MessageListAdapter(ArrayList<Message2> conversations) {
			super();
			this.inflater = null;
			this.conversations = conversations;
			// The inflater comes from the hosting activity, so the adapter must be built while the
			// fragment is attached.
			inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		}

		@Override
		public int getCount() {
			return conversations.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row is inflated on every call and convertView is not reused; the holder is
			// filled locally and not stored on the row.
			ViewHolder holder = new ViewHolder();
			int pendingMessageCount = 0;
			convertView = inflater.inflate(R.layout.recent_list_item, null);
			try {
				Message2 conversation = conversations.get(position);
				holder.fromView = convertView.findViewById(R.id.message_through);
				holder.bodyView = convertView.findViewById(R.id.message_body);
				holder.timeView = convertView.findViewById(R.id.message_time);
				holder.badgeView = convertView.findViewById(R.id.badge_count);

				String name = AppUtils.formatNumber(getActivity(), conversation.toFrom);
				holder.fromView.setText(name);
				holder.bodyView.setText(conversation.body);
				String dateTime = conversation.date + " " + conversation.time;
				holder.timeView.setText(dateTime);

				// If the pending-count lookup fails or the store is unset, the count stays 0 and
				// the badge is hidden.
				try {
					if (conversationStore != null) {
						pendingMessageCount = conversationStore.getPendingCountForNumber(conversation.toFrom);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The badge appears only for a positive count. INVISIBLE keeps its space in the
				// row layout, so rows stay aligned.
				if (pendingMessageCount > 0) {
					holder.badgeView.setVisibility(View.VISIBLE);
					holder.badgeView.setText(String.valueOf(pendingMessageCount));
				} else {
					holder.badgeView.setVisibility(View.INVISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}

		public final class ViewHolder {
			TextView fromView;
			TextView bodyView;
			TextView timeView;
			TextView badgeView;
		}

	}

}
