/*
 * Shows the device's contacts in two tabs, one with every loaded record and one with only the
 * records that have a serverNumber, plus a search bar and a button that opens the add-contact
 * screen. loadContacts fills the two static lists. showAllContacts or showWingsContacts then wraps
 * one of them in a new ContactsAdapter and sets filterMode. Typing in the search bar filters
 * whichever list filterMode names, in place, and the adapter redraws. When a contactSync broadcast
 * arrives, the lists are reloaded and the current tab is rebuilt. Tapping a row opens
 * ContactDetailFragment with that record's contactId.
 */
package com.elnovio.wings.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elnovio.wings.R;
import com.elnovio.wings.WingsDatabaseHelper;
import com.elnovio.wings.constants.AppConfig;
import com.elnovio.wings.contact.syncing.ContactSyncTask;
import com.elnovio.wings.model.ContactRecord;
import com.elnovio.wings.utility.AppUtils;
import com.elnovio.wings.viewlistners.RootFragment;
import com.normetix.api.SipUriBuilder;
import com.normetix.db.SipContactDb;
import com.normetix.widgets.AccountChooserButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

//This class is for the contacts tab; contacts management
public class ContactsFragment extends RootFragment implements View.OnClickListener {
	View rootView = null;
	/**
	 * Both lists are static, so every instance shares them. allContacts holds the loaded records
	 * sorted by name, and wingsContacts the subset with a serverNumber; the search filters clear
	 * and refill these same lists.
	 */
	public static ArrayList<ContactRecord> allContacts = new ArrayList<ContactRecord>();
	public static ArrayList<ContactRecord> wingsContacts = new ArrayList<ContactRecord>();
	boolean isFirstLoad = true;
	private WingsDatabaseHelper contactLoader;
	private ListView listView;
	private TextView tvWings , tvAll;
	private TextView tvContactHeader  , tvSearchBar;
	private ContactsAdapter adapter;
	private EditText searchBar;
	private LinearLayout llEdit, llOut;
	private ImageView addContactButton;
	private AccountChooserButton accountChooserButton;

	private static int requestCode =100;
	ImageView noCallsImage;
	/**
	 * Set to true only by the receiver, once a contactSync broadcast has been handled.
	 */
	boolean contactsSynced = false;
	/**
	 * Starts empty and is set to "ALL" or "MISSED" by showAllContacts and showWingsContacts.
	 */
	String filterMode = "";
	private BroadcastReceiver syncReceiver = null;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.ui_contact_fragment, container, false);
		// Status bar colouring is only applied on Lollipop and above, where the window status bar
		// color can be set.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			AppUtils.setStatusBarColor(getActivity(),getResources().getString(R.string.status_bar_color));
		}
		contactLoader = new WingsDatabaseHelper(getActivity());
		llEdit = rootView.findViewById(R.id.ll_edit);
		llOut = rootView.findViewById(R.id.ll_out);
		listView = rootView.findViewById(R.id.call_listView);
		tvAll = rootView.findViewById(R.id.tv_all);
		tvSearchBar = rootView.findViewById(R.id.tv_searchBar);
		tvWings = rootView.findViewById(R.id.tv_missed);
		tvContactHeader = rootView.findViewById(R.id.tv_contact_header);
		searchBar = rootView.findViewById(R.id.searchBar);
		addContactButton = rootView.findViewById(R.id.add_contact);
		tvAll.setOnClickListener(this);
		tvWings.setOnClickListener(this);
		llEdit.setOnClickListener(this);
		addContactButton.setOnClickListener(this);
		noCallsImage = rootView.findViewById(R.id.tv_no_calls);
		tvAll.setSelected(true);
		tvWings.setSelected(false);
		searchBar.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {

				// Each change hides llOut and picks a filter by testing the raw text, while the
				// filter gets the trimmed, lower-cased text. So "0155" searches numbers, but "
				// 0155" with a leading space searches names.
				try {
					if (s.toString() != null) {
						llOut.setVisibility(View.GONE);
						String text = s.toString().trim().toLowerCase();
						if (TextUtils.isDigitsOnly(s)) {
							adapter.filterNumber(text);
						} else {
							adapter.filterName(text);
						}
					} else {
						llOut.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			public void afterTextChanged(Editable s) {

			}
		});

		accountChooserButton = rootView.findViewById(R.id.accountChooserButton);
		accountChooserButton.setVisibility(View.GONE);
		BaseFragment.isActive = false;

		//Populating contact list
		loadContacts();
		// loadContacts must run before showAllContacts, because the adapter is built from
		// allContacts as it stands. The sync task runs separately, and the receiver registered
		// below reloads when a contactSync broadcast arrives.
		new ContactSyncTask(this).execute(new Void[0]);
		showAllContacts();
		if (allContacts.size() == 0) {
			noCallsImage.setVisibility(View.VISIBLE);
		} else {
			noCallsImage.setVisibility(View.GONE);
		}
		//localisation
		tvContactHeader.setText("   " +  AppUtils.getLocalizedString(getActivity(),getString(R.string.string_tab_contacts)) + "   ");
		tvAll.setText("   " + AppUtils.getLocalizedString(getActivity(),getString(R.string.string_all)) + "   ");
		tvWings.setText("   " + AppUtils.getLocalizedString(getActivity(),getString(R.string.string_wings))+ "   ");
		tvSearchBar.setText(AppUtils.getLocalizedString(getActivity(),getString(R.string.string_search)));

		syncReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only the "contactSync" action is handled. The reload is followed by rebuilding
				// the tab that filterMode names, so a sync that finishes while the WINGS tab is
				// open keeps that tab.
				switch (intent.getAction()) {
					case "contactSync":
						//syncing completed; post processing
						contactsSynced = true;
						loadContacts();
						if(filterMode.equalsIgnoreCase("All")) {
							showAllContacts();
						} else {
							showWingsContacts();
						}
						break;
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter("contactSync");
		// Registered on the hosting activity and unregistered in onDestroy.
		getActivity().registerReceiver(syncReceiver, intentFilter);
		return rootView;
	}

	//This will set listener for list items
	private void setItemListeners()
	{

		// Both scroll callbacks are empty, so scrolling triggers nothing.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {
			}
		});

		//this will handle clicking on a specific item of the list
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				try {
					String contactId = "";
					// The selected tab decides which static list the position indexes. The filters
					// refill those same lists, so a position in a filtered view maps to the
					// filtered record.
					if (tvAll.isSelected()) {
						if (allContacts.size() < position) {
							loadContacts();
						} else {
                            ContactRecord contact = allContacts.get(position);
                            contactId = contact.contactId;
						}
					} else {
						if (allContacts.size() < position) {
							loadContacts();
						} else {
                            ContactRecord contact = wingsContacts.get(position);
                            contactId = contact.contactId;
						}
					}


					// When the reload branch runs, contactId stays "" and the detail fragment
					// still opens with an empty contact_id.
					Bundle bundle = new Bundle();
					bundle.putString("contact_id", contactId);
					ContactDetailFragment detailFragment = new ContactDetailFragment();
					detailFragment.setArguments(bundle);
					FragmentTransaction transaction = ContactsFragment.this.getChildFragmentManager().beginTransaction();
					// Adding the transaction to the back stack lets Back return to the list, since
					// the detail fragment replaces the main layout inside the child fragment
					// manager.
					transaction.addToBackStack(null);
					transaction.replace(R.id.fragment_mainLayout, detailFragment).commit();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

	}


	/**
	 * Handles the UI behavior when data are loaded.
	 */
	public void loadContacts() {
		// allContacts is reassigned to the query result. An adapter built before this call keeps
		// its reference to the earlier list until showAllContacts builds a new one.
		allContacts.clear();
		allContacts = contactLoader.queryContacts(new ContactRecord());
		if (allContacts.size() > 0) {
			noCallsImage.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
		if (allContacts.size() != 0) {
			// The sort compares display names ignoring case, so "carl", "Anna", "bo" become Anna,
			// bo, carl.
			Collections.sort(allContacts, new Comparator<Object>() {
				@Override
				public int compare(Object o1, Object o2) {
					ContactRecord firstContact = (ContactRecord) o1;
					ContactRecord secondContact = (ContactRecord) o2;
					return firstContact.displayName.compareToIgnoreCase(secondContact.displayName);
				}
			});
		}
		// The WINGS list is rebuilt from the freshly sorted allContacts, keeping only records
		// whose serverNumber is set, so it stays in name order.
		wingsContacts.clear();
		if (wingsContacts.size() == 0) {
			//populate the Wings contact list
			for (ContactRecord contact : allContacts) {
				if (contact.serverNumber != null) {
					wingsContacts.add(contact);
				}
			}
		}
	}

	/**
	 * Caches a row's three views in the row's tag, so recycled rows skip findViewById.
	 */
	final static class ViewHolder {

		TextView charView;
		TextView nameView;
		ImageView imageView;
	}

	final class ContactsAdapter extends BaseAdapter {

		//The data to show: the list the adapter is built with, which the filters refill
		ArrayList<ContactRecord> shown;
		/**
		 * items is a snapshot taken when the adapter is built, while shown is the static list
		 * itself. The filters clear shown and copy matches back from items, and an empty query
		 * copies all of items back.
		 */
		ArrayList<ContactRecord> items = new ArrayList<>();
		SipContactDb contactDb;
		/**
		 * Maps each upper-cased initial to the first position in shown where it occurs; getView
		 * uses it to draw one letter header per group.
		 */
		HashMap<String, Integer> positionIndex = new HashMap<String, Integer>();

		public ContactsAdapter(ArrayList<ContactRecord> contactList) {

			super();
			this.items.addAll(contactList);
			this.shown = contactList;
			//Get db
			contactDb = new SipContactDb(getActivity());

			 for (int i=0; i<contactList.size();i++) {
				// Builds the letter index from the sorted list, keeping the first position
				// of each upper-cased initial. For "adam", "bella", "Bob" this gives A→0 and B→1.
				// Every displayName must be non-empty, or charAt(0) throws here.
				String initial = (contactList.get(i).displayName.charAt(0)+"").trim().toUpperCase();
				if(!positionIndex.containsKey(initial)) {
					positionIndex.put(initial, i);
				}
			}

		}

		//Filters the shown list by phone number
		void filterNumber(String text) {
			(filterMode.equalsIgnoreCase("All") ? allContacts : wingsContacts).clear();
			// The query is already lower-cased by the caller, so this only repeats it using the
			// default locale.
			String query = text.toLowerCase(Locale.getDefault());
			if (text.length() == 0) {
				if (filterMode.equalsIgnoreCase("All")) {
					allContacts.addAll(items);
					if (allContacts.size() > 0) {
						noCallsImage.setVisibility(View.GONE);
					}
				} else {
					wingsContacts.addAll(items);
					if (wingsContacts.size() > 0) {
						noCallsImage.setVisibility(View.GONE);
					}
				}
			} else {
				// Matching is a substring test on each number, so query "55" adds a contact with
				// numbers "0155" and "5566" only once, at "0155".
				for (ContactRecord contact : items) {
					ArrayList<String> numbers = contact.phoneNumbers;
					// A contact is added once, at its first number that matches.
					for (int i = 0; i < numbers.size(); i++) {
						if (numbers.get(i).toLowerCase().contains(query)) {
							if (filterMode.equalsIgnoreCase("All")) {
								allContacts.add(contact);
								if (allContacts.size() > 0) {
									noCallsImage.setVisibility(View.GONE);
								}
							} else {
								wingsContacts.add(contact);
								if (wingsContacts.size() > 0) {
									noCallsImage.setVisibility(View.GONE);
								}
							}
							break;
						}
					}
				}
			}
			try {
				notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		//Filters the shown list by contact name
		void filterName(String text) {
			(filterMode.equalsIgnoreCase("All") ? allContacts : wingsContacts).clear();
			// A record matches when its lower-cased displayName contains the query; "el" matches
			// both "Bella" and "Elena".
			String query = text.toLowerCase(Locale.getDefault());
			if (text.length() == 0) {
				if (filterMode.equalsIgnoreCase("All")) {
					allContacts.addAll(items);
					if (allContacts.size() > 0) {
						noCallsImage.setVisibility(View.GONE);
					}
				} else {
					wingsContacts.addAll(items);
					if (wingsContacts.size() > 0) {
						noCallsImage.setVisibility(View.GONE);
					}
				}
			} else {
				for (ContactRecord contact : items) {
					if (contact.displayName.toLowerCase().contains(query)) {
						if (filterMode.equalsIgnoreCase("All")) {
							allContacts.add(contact);
							if (allContacts.size() > 0) {
								noCallsImage.setVisibility(View.GONE);
							}
						} else {
							wingsContacts.add(contact);
							if (wingsContacts.size() > 0) {
								noCallsImage.setVisibility(View.GONE);
							}
						}
					}
				}
			}
			try {
				notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The filters refill the shown list, so the letter index is built again from it
		@Override
		public void notifyDataSetChanged() {
			// The index has to be rebuilt before the list redraws, or headers would use positions
			// from the unfiltered list.
			positionIndex.clear();
			for (int i=0; i<shown.size();i++) {
				String initial = (shown.get(i).displayName.charAt(0)+"").trim().toUpperCase();
				if(!positionIndex.containsKey(initial)) {
					positionIndex.put(initial, i);
				}
			}
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {

			// The row count follows the shared list, so it shrinks and grows as the filters refill
			// it.
			return shown.size();
		}

		@Override
		public Object getItem(int position) {

			// Returns no item and id 0; the click handler reads records from the static lists by
			// position instead.
			return null;
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final ViewHolder holder;
			// A new row is inflated only when the list has none to recycle; otherwise the cached
			// holder is reused.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.contactsrow, null);
				holder = new ViewHolder();
				holder.nameView = convertView.findViewById(R.id.contactName);
				holder.charView = convertView.findViewById(R.id.tv_char);
				holder.imageView = convertView.findViewById(R.id.contactImage);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			try {
				ContactRecord contact = shown.get(position);
				String contactName = contact.displayName;
				String indicatorChar = (contactName.charAt(0) + "").trim().toUpperCase();
				// The letter header shows only on the row whose position is the one recorded for
				// its initial. For Anna, Arne, bo, it shows "A" at 0 and "B" at 2 and hides it at
				// 1.
				if (position == positionIndex.get(indicatorChar)) {
					holder.charView.setVisibility(View.VISIBLE);
					holder.charView.setText(indicatorChar);
				} else {
					holder.charView.setVisibility(View.GONE);
				}
				String phno = "";
				// The shown name is taken in this order: a name that SipContactDb finds for the
				// first phone number, then displayName, then the first number formatted by
				// SipUriBuilder with its domain stripped. Any exception in the row is printed and
				// the recycled view is returned unchanged.
				phno = phno + contact.phoneNumbers.get(0);
				String resolvedName = "";
				resolvedName = resolvedName
						+ SipContactDb.getContactName(
						phno,
						getActivity());
				if ((resolvedName.trim().length() == 0)) {
					if (contactName != null) {
						resolvedName = contactName;
						holder.nameView.setText(resolvedName);
					} else {
						//set as number
						String number = SipUriBuilder.formatContact(phno, false);
						number = AppUtils.stripDomain(number);
						holder.nameView.setText(number);
					}
				} else {
					holder.nameView.setText(resolvedName);
				}
				String imageUriString = contact.photoUri;
				// A photoUri that is null, parses to null or throws while loading falls back to
				// the default user image.
				if (imageUriString != null) {
					try {
						Uri imageUri = Uri.parse(imageUriString);
						if (imageUri != null) {
							holder.imageView.setImageURI(imageUri);
						} else {
							holder.imageView.setImageResource(R.drawable.ic_default_user_img);
						}
					} catch (Exception ex) {
						holder.imageView.setImageResource(R.drawable.ic_default_user_img);
					}

				} else {
					holder.imageView.setImageResource(R.drawable.ic_default_user_img);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}


			return convertView;
		}
	}


	public void showAllContacts() {

		try {
			tvAll.setSelected(true);
			tvWings.setSelected(false);
			// The selected tab gets the highlight color and the other one white.
			tvAll.setTextColor(Color.parseColor("#147799"));
			tvWings.setTextColor(Color.parseColor("#FFFFFF"));
			// A new adapter is built on each call, so its items snapshot is the list as it is
			// right now.
			adapter = new ContactsAdapter(allContacts);
			listView.setAdapter(adapter);
			if (allContacts.size() == 0) {
				noCallsImage.setVisibility(View.VISIBLE);
			} else {
				noCallsImage.setVisibility(View.GONE);
			}
			// The filters and the sync receiver test filterMode with equalsIgnoreCase("All"), so
			// "ALL" selects allContacts and any other value, including the initial "", selects
			// wingsContacts.
			filterMode = "ALL";
			// The click listener is attached again each time; it reads the tab selection at click
			// time, not at attach time.
			setItemListeners();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	public void showWingsContacts() {

		try {
			tvAll.setSelected(false);
			tvWings.setSelected(true);
			tvAll.setTextColor(Color.parseColor("#FFFFFF"));
			tvWings.setTextColor(Color.parseColor("#147799"));
			adapter = new ContactsAdapter(wingsContacts);
			listView.setAdapter(adapter);
			if (wingsContacts.size() == 0) {
				noCallsImage.setVisibility(View.VISIBLE);
			} else {
				noCallsImage.setVisibility(View.GONE);
			}
			// Any value other than "All" in any letter case makes the filters and receiver use
			// wingsContacts.
			filterMode = "MISSED";
			setItemListeners();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			// The WINGS tab reloads from the database before switching, while the ALL tab switches
			// straight to the current allContacts.
			case R.id.tv_missed:
				//reload the contacts and show the Wings list
				loadContacts();
				showWingsContacts();
				break;
			case R.id.tv_all:
				//show all contacts
				showAllContacts();
				break;
			case R.id.add_contact:
				//Will take you to the add contact screen
				Intent i = new Intent(getActivity(), AddNewContactActivity.class);
				i.putExtra(AppConfig.ccNameKey,"");
				i.putExtra(AppConfig.ccNumberKey,"");
				startActivity(i);
				break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the receiver registered in onCreateView. An exception here, such as when the
		// receiver is no longer registered, is printed, not thrown.
		try {
			if (syncReceiver != null) {
				getActivity().unregisterReceiver(syncReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onPause() {
		super.onPause();
	}
}
