/*
 * Shows the call log as a list of groups keyed by number, with an All view and a Missed view that
 * the tabs switch between. allCalls holds each number's records in insertion order, and a Missed
 * tab click rebuilds missedCalls from it using the first record's state. selectedFilter records
 * which of the two maps the adapter, item clicks, showCallDetail and refreshList use. The public
 * deleteCalls and showCallDetail take a number key into these maps. Deletions and Clear All remove
 * rows from the database and the maps, then hand allCalls to mainFragment.updateCallHistory.
 */
package com.elnovio.wings.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnovio.wings.R;
import com.elnovio.wings.adapter.CallLogAdapter;
import com.elnovio.wings.constants.AppConfig;
import com.elnovio.wings.model.MessageRecord;
import com.elnovio.wings.utility.AppPreferences;
import com.elnovio.wings.utility.AppUtils;
import com.elnovio.wings.viewlistners.RootFragment;
import com.normetix.db.SipContactDb;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class CallsFragment extends RootFragment implements View.OnClickListener {

	private static int defaultCount = 100;
	ListView callsListView;
	private TextView allTab;
	private TextView missedTab;
	private TextView clearAllText;
	private TextView headerText;
	private TextView editText;

	/**
	 * Keyed by number. The item click handler maps a list position to the entry at the same index
	 * in this map's iteration order, so that order must match the adapter's rows.
	 */
	LinkedHashMap<String, ArrayList<MessageRecord>> allCalls = new LinkedHashMap<String, ArrayList<MessageRecord>>();
	/**
	 * Subset of allCalls, rebuilt on each Missed tab click. Its values are the same list objects
	 * held in allCalls, not copies.
	 */
	LinkedHashMap<String, ArrayList<MessageRecord>> missedCalls = new LinkedHashMap<String, ArrayList<MessageRecord>>();

	SipContactDb dbHelper;
	CallLogAdapter adapter;

	/**
	 * Empty until showAllCalls runs from onCreateView, then "ALL" or "MISSED". Comparisons use
	 * equalsIgnoreCase, so refreshList treats "ALL" as All and any other value, including empty,
	 * as Missed.
	 */
	String selectedFilter = "";
	ImageView noCallsImage;
	/**
	 * Toggled by the edit button and reset to false whenever a tab is chosen.
	 */
	boolean editMode = false;
	LinearLayout editContainer;
	AppPreferences appSession;
	/**
	 * Host fragment that receives the updated history after deletions. It is null until set by the
	 * one-argument constructor or by onCreateView.
	 */
	BaseFragment mainFragment;

	public CallsFragment() {
	}

	public CallsFragment(BaseFragment fragment) {
		mainFragment = fragment;
	}

	RelativeLayout clearAllLayout;
	RelativeLayout editButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.call_fragment, container,
				false);

		// The status bar colour is applied only on Lollipop and later; older versions skip it.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

			AppUtils.setStatusBarColor(getActivity(), getResources()
					.getString(R.string.status_bar_color));
		}

		dbHelper = new SipContactDb(getActivity());
		// A page that the system made again (after a rotation) came through the empty constructor.
		if (mainFragment == null)
			mainFragment = ((TabsViewPagerFragmentActivity) getActivity()).baseFragment;
		appSession = AppPreferences.getInstance(getActivity());
		editContainer = rootView.findViewById(R.id.ll_edit);
		callsListView = rootView.findViewById(R.id.call_listView);
		allTab = rootView.findViewById(R.id.tv_all);
		missedTab = rootView.findViewById(R.id.tv_missed);
		headerText = rootView
				.findViewById(R.id.tv_call_logs_header);
		clearAllText = rootView.findViewById(R.id.tv_clear_all);
		editText = rootView.findViewById(R.id.tv_edit);
		clearAllLayout = rootView.findViewById(R.id.clearAll);
		editButton = rootView.findViewById(R.id.edit);
		allTab.setOnClickListener(this);
		missedTab.setOnClickListener(this);
		editContainer.setOnClickListener(this);
		clearAllLayout.setOnClickListener(this);
		editButton.setOnClickListener(this);

		noCallsImage = rootView.findViewById(R.id.tv_no_calls);
		allTab.setSelected(true);
		missedTab.setSelected(false);

		// Publishes the stored call-log row count to BaseFragment.lastCallInfoCount. A database
		// failure is only printed, and the view still opens.
		try {
			BaseFragment.lastCallInfoCount = dbHelper.getCallLogCount();
		} catch (Exception e) {
			e.printStackTrace();
		}
		callsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		BaseFragment.isActive = false;

		// Sets the empty-state views from allCalls. Any exception in this block is swallowed.
		try {
			if (allCalls.size() == 0) {
				noCallsImage.setVisibility(View.VISIBLE);
				callsListView.setVisibility(View.GONE);
				clearAllLayout.setVisibility(View.GONE);
				editButton.setVisibility(View.GONE);
			} else {
				noCallsImage.setVisibility(View.GONE);
				callsListView.setVisibility(View.VISIBLE);
				clearAllLayout.setVisibility(View.VISIBLE);
				editButton.setVisibility(View.VISIBLE);
			}
			// Rebuilds the adapter only when the field still holds one from an earlier
			// onCreateView and there are calls to show.
			if (adapter != null && allCalls.size() > 0) {
				adapter = new CallLogAdapter(this, allCalls, "ALL", false);
				callsListView.setAdapter(adapter);
			}
		} catch (Exception e) {

		}

		// Leaves the fragment on the All tab with edit mode off and the item click listener
		// installed. It repeats the empty-state check above, so the final visibility comes from
		// here.
		showAllCalls();
		// Each label is localized through AppUtils and padded with three spaces on both sides.
		headerText.setText("   "
				+ AppUtils.getLocalizedString(getActivity(),
						getString(R.string.string_tab_call_logs)) + "   ");
		allTab.setText("   "
				+ AppUtils.getLocalizedString(getActivity(),
						getString(R.string.string_all)) + "   ");
		missedTab.setText("   "
				+ AppUtils.getLocalizedString(getActivity(),
						getString(R.string.string_missed)) + "   ");
		clearAllText.setText(AppUtils
				.getLocalizedString(getActivity(),
						getString(R.string.string_clear_all)));
		editText.setText(AppUtils.getLocalizedString(getActivity(),
				getString(R.string.string_edit)));

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws the existing rows without rebuilding the adapter. Both fields are null if no
		// view has been created yet.
		if (callsListView != null && adapter != null)
			try {
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	/**
	 * Rebuilds the adapter for the current filter with the given edit flag. It only turns the
	 * empty-state views on when the map is empty and never turns them off. For example, after the
	 * last group is deleted, the empty image shows and the edit and clear buttons hide.
	 */
	private void refreshList(boolean edit) {
		if (selectedFilter.equalsIgnoreCase("All")) {
			adapter = new CallLogAdapter(this, allCalls, "ALL", edit);
			callsListView.setAdapter(adapter);
			if (allCalls.size() == 0) {
				noCallsImage.setVisibility(View.VISIBLE);
				clearAllLayout.setVisibility(View.GONE);
				editButton.setVisibility(View.GONE);
			}
		} else {
			adapter = new CallLogAdapter(this, missedCalls, "MISSED", edit);
			callsListView.setAdapter(adapter);
			if (missedCalls.size() == 0) {
				noCallsImage.setVisibility(View.VISIBLE);
				clearAllLayout.setVisibility(View.GONE);
				editButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Installed again each time a tab replaces the adapter. It reads selectedFilter and the maps
	 * when a click happens, not when the listener is installed.
	 */
	private void setItemClickListener() {
		callsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// row counts entries until it reaches the clicked row. Only the first record of the
				// matching group is used.
				int row = 0;
				LinkedHashMap<String, ArrayList<MessageRecord>> selectedCalls = allCalls;
				if (selectedFilter.equalsIgnoreCase("MISSED")) {
					selectedCalls = missedCalls;
				}
				for (Map.Entry<String, ArrayList<MessageRecord>> entry : selectedCalls
						.entrySet()) {
					if (row == position) {
						ArrayList<MessageRecord> values = entry.getValue();
						if (values.size() > 0) {
							MessageRecord callLog = values.get(0);
							String number = callLog.messageId;
							int statusCode = callLog.state;
							// An empty number sends nothing.
							if (number.length() != 0) {
								// The permission name depends on the first record's state: any of
								// the three video states gives "vc", and every other state gives
								// "auc".
								String module = "auc";
								if (statusCode == AppConfig.VIDEO_CALL_INCOMING
										|| statusCode == AppConfig.VIDEO_CALL_MISSED
										|| statusCode == AppConfig.VIDEO_CALL_OUTGOING) {
									module = "vc";
								}
								// Sent as a broadcast that only receivers holding
								// TabsViewPagerFragmentActivity.CALL_PERMISSION get. The number
								// and permission name travel as extras.
								Intent permissionIntent = new Intent(
										"http://203.0.113.10:8080/GcmDiallerApi/GetUserPermissions");
								permissionIntent.putExtra("mobile", number);
								permissionIntent.putExtra("permission_name", module);
								getActivity().sendBroadcast(permissionIntent,
										TabsViewPagerFragmentActivity.CALL_PERMISSION);
							}
						}
					}
					// Incremented after the check, so position 0 matches the first entry. The loop
					// continues after a match, but no later entry can match.
					row = row + 1;
				}
			}
		});
	}

	/**
	 * The number must be a key of allCalls. Otherwise get returns null and list.size() throws a
	 * NullPointerException. Each record's body is used as the database id. mainFragment is set by
	 * the one-argument constructor or, for a page made again by the system, in onCreateView.
	 */
	public final void deleteCalls(String number) {
		String id;
		ArrayList<MessageRecord> list = allCalls.get(number);

		for (int i = 0; i < list.size(); i++) {
			id = list.get(i).body;
			dbHelper.deleteCallLog(id);
		}
		// Removing the key from both maps keeps missedCalls a subset of allCalls.
		// refreshList(true) then redraws with edit mode still on.
		allCalls.remove(number);
		missedCalls.remove(number);
		refreshList(true);
		// The host receives the same allCalls map object, so its later changes here are visible
		// there too.
		mainFragment.updateCallHistory(allCalls);
	}

	/**
	 * Passes the chosen group to CallLogDetailFragment through AppPreferences rather than fragment
	 * arguments. The name, number and record list are written under AppConfig keys before the
	 * detail fragment is shown.
	 */
	public final void showCallDetail(String username, String number) {

		ArrayList<MessageRecord> contacts = new ArrayList<MessageRecord>();

		LinkedHashMap<String, ArrayList<MessageRecord>> selectedCalls = allCalls;
		if (selectedFilter.equalsIgnoreCase("All")) {
			selectedCalls = allCalls;
		} else {
			selectedCalls = missedCalls;
		}

		// contacts is null if number is not a key of the map for the current filter.
		contacts = selectedCalls.get(number);

		AppPreferences.getInstance(getActivity());

		AppPreferences.putString(AppConfig.ccNameKey, username);
		AppPreferences.putString(AppConfig.ccNumberKey, number);
		AppPreferences.putCallLogs(AppConfig.ccLogsKey, contacts);

		CallLogDetailFragment callLogFragment = new CallLogDetailFragment();
		FragmentTransaction fragmentTransaction = getChildFragmentManager()
				.beginTransaction();
		// Added to the child back stack, so Back removes the detail fragment and shows the list
		// again.
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction
				.replace(R.id.fragment_mainLayout, callLogFragment).commit();

	}

	/**
	 * Every view is null-checked, so this public method runs without failing before onCreateView
	 * has found the views; it then only sets the filter and edit state.
	 */
	public final void showAllCalls() {
		if (allTab != null) {
			allTab.setSelected(true);
			allTab.setTextColor(Color.parseColor("#147799"));
		}
		if (missedTab != null) {
			missedTab.setSelected(false);
			missedTab.setTextColor(Color.parseColor("#FFFFFF"));
		}
		if (callsListView != null) {
			adapter = new CallLogAdapter(this, allCalls, "ALL", false);
			callsListView.setAdapter(adapter);
			setItemClickListener();
		}

		// With no groups, the list and the edit and clear buttons hide and the empty image shows;
		// otherwise the reverse.
		if (allCalls.size() == 0) {
			if (noCallsImage != null)
				noCallsImage.setVisibility(View.VISIBLE);
			if (callsListView != null)
				callsListView.setVisibility(View.GONE);
			if (clearAllLayout != null)
				clearAllLayout.setVisibility(View.GONE);
			if (editButton != null)
				editButton.setVisibility(View.GONE);
		} else {
			if (noCallsImage != null)
				noCallsImage.setVisibility(View.GONE);
			if (callsListView != null)
				callsListView.setVisibility(View.VISIBLE);
			if (clearAllLayout != null)
				clearAllLayout.setVisibility(View.VISIBLE);
			if (editButton != null)
				editButton.setVisibility(View.VISIBLE);
		}
		// Stored in upper case. refreshList compares it with equalsIgnoreCase, so it still matches
		// "All".
		selectedFilter = "ALL";
		editMode = false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_all:
			showAllCalls();
			break;
		case R.id.tv_missed:
			allTab.setSelected(false);
			missedTab.setSelected(true);
			allTab.setTextColor(Color.parseColor("#FFFFFF"));
			missedTab.setTextColor(Color.parseColor("#147799"));

			// Missed status is taken from the first record of each group, matching CALL_MISSED or
			// VIDEO_CALL_MISSED (missed video). Example: a group whose first record has state VIDEO_CALL_MISSED
			// is listed even if later records do not match.
			missedCalls.clear();

			for (Map.Entry<String, ArrayList<MessageRecord>> entry : allCalls
					.entrySet()) {
				String key = entry.getKey();
				ArrayList<MessageRecord> values = entry.getValue();
				// Empty groups are skipped, so get(0) is never called on an empty list, and such
				// numbers never appear under Missed.
				if (values.size() > 0) {
					int statusCode = values.get(0).state;
					if (statusCode == AppConfig.CALL_MISSED
							|| statusCode == AppConfig.VIDEO_CALL_MISSED)
						missedCalls.put(key, values);
				}
			}

			// The listener is reinstalled so that clicks index into missedCalls while this filter
			// is active.
			adapter = new CallLogAdapter(this, missedCalls, "MISSED", false);
			callsListView.setAdapter(adapter);
			setItemClickListener();

			if (missedCalls.size() == 0) {
				noCallsImage.setVisibility(View.VISIBLE);
				callsListView.setVisibility(View.GONE);
				clearAllLayout.setVisibility(View.GONE);
				editButton.setVisibility(View.GONE);
			} else {
				noCallsImage.setVisibility(View.GONE);
				callsListView.setVisibility(View.VISIBLE);
				clearAllLayout.setVisibility(View.VISIBLE);
				editButton.setVisibility(View.VISIBLE);
			}
			selectedFilter = "MISSED";
			editMode = false;
			break;
		// Each press flips editMode and rebuilds the adapter for the current filter, so rows are
		// redrawn with or without their edit controls.
		case R.id.edit:
			if (editMode) {
				editMode = false;
				refreshList(false);
			} else {
				editMode = true;
				refreshList(true);
			}
			break;
		// Asks for confirmation first. Only OK deletes every row of the calllogs table, empties
		// both maps, shows the empty state and hands the now-empty map to the host.
		case R.id.clearAll:
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
					getActivity());

			String titleName = AppUtils.getLocalizedString(getActivity(),
					getString(R.string.string_alert));
			String message = AppUtils.getLocalizedString(getActivity(),
					getString(R.string.string_clear_all_message));
			String pButtonText = AppUtils.getLocalizedString(getActivity(),
					getString(R.string.string_ok));
			String nButtonText = AppUtils.getLocalizedString(getActivity(),
					getString(R.string.string_cancel));

			builder.setTitle(titleName);
			builder.setMessage(message);

			builder.setPositiveButton(pButtonText,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The database is opened and closed inside the OK handler, so nothing
							// stays open while the dialog waits.
							SQLiteDatabase db = dbHelper.openHelper.getWritableDatabase();
							db.execSQL("Delete from " + "calllogs");
							db.close();

							allCalls.clear();
							missedCalls.clear();

							adapter = new CallLogAdapter(CallsFragment.this,
									allCalls, "ALL", false);

							callsListView.setAdapter(adapter);

							noCallsImage.setVisibility(View.VISIBLE);
							clearAllLayout.setVisibility(View.GONE);
							editButton.setVisibility(View.GONE);

							mainFragment.updateCallHistory(allCalls);
							dialog.cancel();
						}

					});

			builder.setNegativeButton(nButtonText,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

			builder.show();
			break;
		// Giving the edit container a listener makes it clickable, so its clicks are absorbed here
		// with no action.
		case R.id.ll_edit:
			break;
		}
	}

}
