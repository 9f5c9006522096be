/*
 * Shows a searchable list of the stored contacts, with one tab for all of them and one for only
 * those that have a serverNumber, and opens a chat with the tapped contact. onCreate defers setup
 * by 400 ms: it creates the database helper, loads and sorts the contacts with loadContacts,
 * starts a ContactSyncTask and shows the All tab. showAll and showWings each build a
 * ContactAdapter from one of the two static lists after a further 500 ms. The search watcher and
 * the item click handler index those same static lists, which the adapter displays in place. A
 * "contactSync" broadcast reloads the lists and redraws whichever tab filterMode names.
 */
package com.elnovio.wings.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.normetix.widgets.AccountChooserButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

/**
 * Lets the user pick a contact to open a chat with. Shows either all contacts
 * or only the Wings contacts, with a search bar for filtering.
 */
public class ContactSelector extends Activity implements View.OnClickListener {

    private static int defaultLimit = 100;
    /**
     * Static, so the list outlives any one activity instance. loadContacts replaces this reference
     * with a new list, so an adapter built earlier keeps the old list object until showAll builds
     * a new one.
     */
    public static ArrayList<ContactRecord> allContacts = new ArrayList<ContactRecord>(); // maintains the list of all contacts
    /**
     * Holds the contacts from allContacts whose serverNumber is not null; rebuilt on every loadContacts
     * call.
     */
    public static ArrayList<ContactRecord> wingsContacts = new ArrayList<ContactRecord>();// maintains the list of wings contacts

    boolean initialLoad = true;
    /**
     * Set to true when a "contactSync" broadcast arrives.
     */
    boolean synced = false;
    /**
     * Empty until the first showAll or showWings call, then "ALL" or "MISSED". Other code compares
     * it with equalsIgnoreCase("All"), so "ALL" selects allContacts and any other value selects
     * wingsContacts.
     */
    String filterMode = "";

    private ContactAdapter adapter; // adapter for list view
    private LinearLayout editLayout; // layout containing search bar
    private LinearLayout outLayout; // layout hidden while searching
    private ImageView noCallsImage; // shown when the list is empty
    private ImageView backButton; // back button
    private ListView listView; // list of contacts
    private EditText searchInput; // search bar
    private TextView allTab; // TextView for all view
    private TextView wingsTab; // TextView for Wings view

    private TextView contactHeader; // header TextView
    private TextView searchHintView; // TextView for search text hint


    /**
     * Null until the delayed setup in onCreate creates it, so loadContacts cannot run before then.
     */
    private WingsDatabaseHelper contactRepository;

    private BroadcastReceiver syncReceiver = null;
    private Handler setupHandler; // runs the delayed setup; cancelled in onDestroy

    private AccountChooserButton accountChooserButton;

    /**
     * Called from every showAll and showWings call. Each call replaces the list's scroll and click
     * listeners rather than adding to them.
     */
    private void setupListListeners() {

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }
        });
        // A tap opens ChatWindow for the contact at that position and closes this screen. The
        // first phone number is passed under the "name" extra and "no" under
        // AppConfig.isComposingKey. Any exception, for example a contact with no phone numbers, is
        // printed and the selector stays open.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                try {
                    String name = "";
                    // The position indexes allContacts or wingsContacts directly. The search
                    // filters these same lists in place, so row n of a filtered view is element n
                    // of the list.
                    if (allTab.isSelected()) {
                        if (allContacts.size() < position) {
                            loadContacts();


                        } else {
                            allContacts.get(position);
                            name = (allContacts.get(position).phoneNumbers.get(0));
                            allContacts.get(position);
                        }
                    } else {
                        if (allContacts.size() < position) {
                            loadContacts();

                        } else {
                            wingsContacts.get(position);
                            name = ((wingsContacts.get(position).phoneNumbers.get(0)));
                            wingsContacts.get(position);
                        }
                    }
                    Intent intent = new Intent(ContactSelector.this, ChatWindow.class);
                    intent.putExtra("name", name);
                    intent.putExtra(AppConfig.isComposingKey, "no");
                    startActivity(intent);
                    finish();
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        });
    }

    // ViewHolder for reducing the number of calls to findViewById
    static final class ViewHolder {
        TextView nameView;
        TextView numberView;
        ImageView imageView;
        TextView letterView;
    }

    /**
     * Adapter for the contact list; keeps a copy of the data it was created with
     * for filtering, and the first position of each initial letter.
     */

    final class ContactAdapter extends BaseAdapter {

        /**
         * contacts keeps a copy of the starting rows as the search snapshot. shown is the caller's
         * list itself, and the search watcher clears and refills it.
         */
        ContactAdapter(ArrayList<ContactRecord> mainList) {
            contacts.addAll(mainList);
            shown = mainList;
            // sectionIndex maps each upper-cased first letter to its first position in
            // mainList. It relies on loadContacts sorting by name ignoring case; e.g. sorted
            // "adam", "Bob", "bea" gives A to 0 and B to 1. An empty displayName makes charAt(0)
            // throw here.
            for (int i = 0; i < mainList.size(); i++) {
                String alphabet = mainList.get(i).displayName.charAt(0) + "";
                alphabet = alphabet.trim().toUpperCase();
                if (!sectionIndex.containsKey(alphabet))
                    sectionIndex.put(alphabet, i);
            }
        }

        // The search refills the list the adapter was built with, so the letter index is built
        // again from it.
        @Override
        public void notifyDataSetChanged() {
            // The index has to be rebuilt before the redraw. getView looks up each row's letter
            // here, and after filtering the positions differ from those the constructor recorded.
            sectionIndex.clear();
            for (int i = 0; i < shown.size(); i++) {
                String alphabet = shown.get(i).displayName.charAt(0) + "";
                alphabet = alphabet.trim().toUpperCase();
                if (!sectionIndex.containsKey(alphabet))
                    sectionIndex.put(alphabet, i);
            }
            super.notifyDataSetChanged();
        }

        /**
         * Rows are read from the list the adapter was built with. The search watcher refills that
         * list and calls notifyDataSetChanged to redraw.
         */
        @Override
        public int getCount() {
            return shown.size();
        }

        @Override
        public Object getItem(int position) {
            // The click handler reads contacts from the static lists instead, so it never calls
            // this method.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their ViewHolder in the tag, so the child views are looked up
            // only when a row is first inflated.
            final View view;
            final ViewHolder holder;
            // generate the view
            if (convertView == null) {
                // create the view
                view = getLayoutInflater().inflate(R.layout.contacts_row_with_number, null);
                holder = new ViewHolder();
                holder.nameView = view.findViewById(R.id.contactName);
                holder.numberView = view.findViewById(R.id.contactNumber);
                holder.letterView = view.findViewById(R.id.tv_char);
                holder.imageView = view.findViewById(R.id.contactImage);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            try {
                ContactRecord contact = shown.get(position);

                String number = "", name = "";

                name = contact.displayName;
                number = contact.phoneNumbers.get(0);

                String alphabet = name.charAt(0) + "";
                alphabet = alphabet.trim().toUpperCase();
                // Unboxes the first position of this row's letter. Every letter in shown has an
                // entry, because notifyDataSetChanged rebuilds the index from shown.
                int sectionStart = sectionIndex.get(alphabet);
                // The letter header is shown only on the first row of each letter. For example,
                // with A at 0 and B at 3, rows 0 and 3 show "A" and "B" and rows 1, 2 and 4 hide
                // the header. Both branches set the visibility because recycled rows may carry the
                // other state.
                if (position == sectionStart) {
                    holder.letterView.setVisibility(View.VISIBLE);
                    holder.letterView.setText(alphabet);
                } else {
                    holder.letterView.setVisibility(View.GONE);
                }
                holder.nameView.setText(name);
                holder.numberView.setText(number);

                // Set profile picture
                String profilePicPath = contact.photoUri;
                // Rows with no photo, or whose URI fails to load, get the default user image. This
                // also clears any photo left on a recycled row.
                try {
                    if (profilePicPath != null) {
                        Uri imgUri = Uri.parse(profilePicPath);

                        if (imgUri != null) {
                            holder.imageView.setImageURI(imgUri);
                        } else {
                            holder.imageView.setImageResource(R.drawable.ic_default_user_img);
                        }
                    } else {
                        holder.imageView.setImageResource(R.drawable.ic_default_user_img);
                    }
                } catch (Exception e) {
                    holder.imageView.setImageResource(R.drawable.ic_default_user_img);
                }

            } catch (Exception e) {
                // If anything above throws, for example on an empty displayName or no phone
                // numbers, the exception is printed and the row is returned with whatever a
                // recycled view last showed.
                e.printStackTrace();
            }
            return view;
        }

        // data
        ArrayList<ContactRecord> shown;
        ArrayList<ContactRecord> contacts = new ArrayList<>();
        HashMap<String, Integer> sectionIndex = new HashMap<>();
    }

    /**
     * Replaces allContacts with a fresh database query, sorts it and rebuilds wingsContacts from
     * it. contactRepository must be set first; onCreate creates it in the delayed setup before the
     * first call.
     */
    public void loadContacts() {

        // Clearing before reassignment empties the old list object, which an existing adapter may
        // still be showing, before the new query result replaces the field.
        allContacts.clear();
        allContacts = contactRepository.queryContacts(new ContactRecord());

        // The empty image is only hidden here, never shown. showAll, showWings and the setup in
        // onCreate set it for the empty case.
        if (allContacts.size() > 0) {
            noCallsImage.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }

        if (allContacts.size() != 0) {
            Collections.sort(allContacts, new Comparator() {
                public int compare(Object object1, Object object2) {
                    ContactRecord first = (ContactRecord) object1;
                    ContactRecord second = (ContactRecord) object2;
                    // Sorting by name ignoring case is what lets ContactAdapter treat the first
                    // occurrence of each first letter as the start of that letter's block.
                    return first.displayName.compareToIgnoreCase(second.displayName);
                }
            });
        }

        // wingsContacts keeps the same list object, cleared and refilled, so an adapter built on
        // it by showWings sees the new rows.
        wingsContacts.clear();

        if (wingsContacts.size() == 0) {
            // Wings contacts are those with a non-null serverNumber, kept in the same sorted order as
            // allContacts.
            for (ContactRecord contact : allContacts) {
                if (contact.serverNumber != null) {
                    wingsContacts.add(contact);
                }
            }

        }


    }

    /**
     * Marks the All tab selected and colours the two tabs. It sets the empty image and filterMode
     * at once, but attaches the adapter only after 500 ms.
     */
    public void showAll() {
        try {
            /**
             * setSelected() will be given true and false and textColor will be changed accordingly
             */
            allTab.setSelected(true);
            wingsTab.setSelected(false);
            allTab.setTextColor(Color.parseColor("#147799"));
            wingsTab.setTextColor(Color.parseColor("#FFFFFF"));

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    /**
                     * Set the adapter for the contact list
                     */
                    adapter = new ContactAdapter(allContacts);
                    listView.setAdapter(adapter);
                }
            }, 500);


            if (allContacts.size() == 0) {
                noCallsImage.setVisibility(View.VISIBLE);
            } else {

                noCallsImage.setVisibility(View.GONE);
            }

            // The text watcher and the sync receiver choose which list to filter or redraw from
            // this value.
            filterMode = "ALL";
            setupListListeners();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Mirror of showAll for wingsContacts. It sets filterMode to "MISSED", which every
     * equalsIgnoreCase("All") check routes to the wings list.
     */
    public void showWings() {
        try {
            /* setSelected() will be given true and false and textColor will be changed accordingly */
            allTab.setSelected(false);
            wingsTab.setSelected(true);
            allTab.setTextColor(Color.parseColor("#FFFFFF"));
            wingsTab.setTextColor(Color.parseColor("#147799"));

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    /**
                     * Set the adapter for the contact list
                     */
                    adapter = new ContactAdapter(wingsContacts);
                    listView.setAdapter(adapter);
                }
            }, 500);


            if (wingsContacts.size() == 0) {
                noCallsImage.setVisibility(View.VISIBLE);
            } else {

                noCallsImage.setVisibility(View.GONE);
            }
            filterMode = "MISSED";
            setupListListeners();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Invoked for the tab buttons
     */

    @Override
    public void onClick(View v) {
        // Only the Wings tab reloads from the database before switching; the All tab shows
        // allContacts as it is. editLayout is registered too but falls through to default and does
        // nothing.
        switch (v.getId()) {
            case R.id.tv_all:
                showAll();
                break;
            case R.id.tv_missed:
                loadContacts();
                showWings();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ui_contact_selection_activity);

        // initialize widgets from layout
        editLayout = findViewById(R.id.ll_edit);
        outLayout = findViewById(R.id.ll_out);
        backButton = findViewById(R.id.back);
        listView = findViewById(R.id.call_listView);

        allTab = findViewById(R.id.tv_all);
        searchHintView = findViewById(R.id.tv_searchBar);
        wingsTab = findViewById(R.id.tv_missed);
        contactHeader = findViewById(R.id.tv_contact_header);
        searchInput = findViewById(R.id.searchBar);

        allTab.setOnClickListener(this);
        wingsTab.setOnClickListener(this);
        editLayout.setOnClickListener(this);
        noCallsImage = findViewById(R.id.tv_no_calls);

        // The labels are padded with three spaces on each side, and the delayed setup sets the
        // same texts again.
        contactHeader.setText("   " + AppUtils.getLocalizedString(this, getString(R.string.string_tab_contacts))+"   ");
        allTab.setText("   " + AppUtils.getLocalizedString(this, getString(R.string.string_all)) + "   ");
        wingsTab.setText("   " + AppUtils.getLocalizedString(this, getString(R.string.string_wings)) + "   ");
        searchHintView.setText(AppUtils.getLocalizedString(this, getString(R.string.string_search)));


        // Kept in a field so onDestroy can cancel the pending setup if the activity closes within
        // 400 ms.
        setupHandler = new Handler(); // delays the rest of the setup
        setupHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AppUtils.setStatusBarColor(ContactSelector.this, ContactSelector.this.getResources().getString(R.string.status_bar_color));
                }

                //  initializing the database helper object
                contactRepository = new WingsDatabaseHelper(ContactSelector.this);

                // initially set All tab as selected

                allTab.setSelected(true);
                wingsTab.setSelected(false);


                /**
                 * Method called when back button is clicked
                 */
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

                /**
                 *This is a TextChangeListener for the search text box
                 * Method called whenever something is entered in search box
                 */

                searchInput.addTextChangedListener(new TextWatcher() {

                    public void afterTextChanged(Editable s) {
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                  int after) {
                    }

                    // Each change clears the tab's list and refills it from the adapter's
                    // snapshot, either whole or filtered, then redraws. adapter stays null until
                    // showAll's posted runnable runs, so typing before then throws, and the outer
                    // catch prints the exception.
                    public void onTextChanged(CharSequence s, int start, int before,
                                              int count) {

                        try {

                            if (s.toString() != null) {
                                outLayout.setVisibility(View.GONE);

                                // text is the trimmed, lower-cased query, but isDigitsOnly
                                // tests the untrimmed text, so "12 " is searched as a name. Empty
                                // text counts as digits only and restores the whole snapshot.
                                String text = s.toString().trim().toLowerCase();

                                if (TextUtils.isDigitsOnly(s)) {
                                    // Search in phone numbers
                                    ContactAdapter adp = null;
                                    adp = adapter;

                                    if (filterMode.equalsIgnoreCase("All")) {
                                        allContacts.clear();
                                    } else {
                                        wingsContacts.clear();
                                    }
                                    String query = text.toLowerCase(Locale.getDefault());

                                    if (text.length() == 0) {
                                        if (filterMode.equalsIgnoreCase("All")) {
                                            allContacts.addAll(adp.contacts);
                                            if (allContacts.size() > 0) {
                                                noCallsImage.setVisibility(View.GONE);
                                            }
                                        } else {
                                            wingsContacts.addAll(adp.contacts);
                                            if (wingsContacts.size() > 0) {
                                                noCallsImage.setVisibility(View.GONE);
                                            }
                                        }
                                    } else {
                                        // search algorithm
                                        for (ContactRecord contact : adp.contacts) {
                                            ArrayList<String> phoneNumbers = contact.phoneNumbers;
                                            for (int i = 0; i < phoneNumbers.size(); i++) {
                                                if (phoneNumbers.get(i).toLowerCase().contains(query)) {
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
                                        adp.notifyDataSetChanged();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }


                                } else {
                                    // Search by contact name
                                    ContactAdapter adp = null;

                                    adp = adapter;


                                    if (filterMode.equalsIgnoreCase("All")) {
                                        allContacts.clear();
                                    } else {
                                        wingsContacts.clear();
                                    }
                                    String query = text.toLowerCase(Locale.getDefault());

                                    if (text.length() == 0) {
                                        if (filterMode.equalsIgnoreCase("All")) {
                                            allContacts.addAll(adp.contacts);
                                            if (allContacts.size() > 0) {
                                                noCallsImage.setVisibility(View.GONE);
                                            }
                                        } else {
                                            wingsContacts.addAll(adp.contacts);
                                            if (wingsContacts.size() > 0) {
                                                noCallsImage.setVisibility(View.GONE);
                                            }
                                        }
                                    } else {
                                        // search algorithm
                                        for (ContactRecord contact : adp.contacts) {
                                            if (contact.displayName.toLowerCase()
                                                    .contains(query)) {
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
                                        adp.notifyDataSetChanged();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }


                            } else {
                                outLayout.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                });

                accountChooserButton = findViewById(R.id.accountChooserButton);
                accountChooserButton.setVisibility(View.GONE);

                // retrieving contacts on load
                BaseFragment.isActive = false;
                // The first load has to follow the helper's creation above, and showAll below
                // depends on its result to choose between the list and the empty image.
                loadContacts();

                new ContactSyncTask(ContactSelector.this).execute();

                /**
                 * By default show the all tab
                 */

                showAll();
                if (allContacts.size() == 0) {
                    noCallsImage.setVisibility(View.VISIBLE);
                } else {

                    noCallsImage.setVisibility(View.GONE);
                }

                contactHeader.setText("   " + AppUtils.getLocalizedString(ContactSelector.this, getString(R.string.string_tab_contacts)) + "   ");
                allTab.setText("   " + AppUtils.getLocalizedString(ContactSelector.this, getString(R.string.string_all)) + "   ");
                wingsTab.setText("   " + AppUtils.getLocalizedString(ContactSelector.this, getString(R.string.string_wings)) + "   ");
                searchHintView.setText(AppUtils.getLocalizedString(ContactSelector.this, getString(R.string.string_search)));


                // Broadcast for contact sync
                syncReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {

                        String intentAction = intent.getAction();
                        switch (intentAction) {
                            case "contactSync":
                                synced = true;
                                loadContacts();

                                if (filterMode.equalsIgnoreCase("All")) {
                                    showAll();
                                } else {

                                    showWings();
                                }


                                break;

                        }
                    }
                };


                // Register contact sync broadcast
                IntentFilter intentFilter = new IntentFilter("contactSync");
                // Registered only at the end of the delayed setup. Until then, sync broadcasts are
                // not received and syncReceiver stays null.
                ContactSelector.this.registerReceiver(syncReceiver,
                        intentFilter);

            }
        }, 400);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        setupHandler.removeCallbacksAndMessages(null);
        try {
            // syncReceiver stays null until the delayed setup runs, which the line above cancels.
            // The catch covers unregisterReceiver throwing when the receiver is not registered.
            if (syncReceiver != null) {
                unregisterReceiver(syncReceiver);
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
    }
}
