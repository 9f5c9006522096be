/*
 * Lets the user pick a contact from a list that switches between all contacts and those with a
 * serverNumber, then returns the pick to the caller through setResult. onCreate does most of its
 * setup in a post delayed by 400 ms. That post opens the database helper, wires the search box,
 * loads and sorts the contacts, starts a sync task, shows the all tab and registers a receiver
 * that reloads on a "contactSync" broadcast. The two static lists are the shared state:
 * loadContacts fills them, each tab builds a ContactAdapter over one of them 500 ms later, and the
 * search clears and refills the current tab's list from the adapter's copy. A row click reads the
 * selected tab's list at the clicked position and finishes the activity.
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
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elnovio.wings.R;
import com.elnovio.wings.WingsDatabaseHelper;
import com.elnovio.wings.contact.syncing.ContactSyncTask;
import com.elnovio.wings.model.ContactRecord;
import com.elnovio.wings.utility.AppPreferences;
import com.elnovio.wings.utility.AppUtils;
import com.normetix.widgets.AccountChooserButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

/**
 * Contact picker with two tabs: every contact, and the records whose serverNumber is non-null. The extra
 * "isKeyPadOptionShouldShow" picks the result format. "true" returns EXTRA_PHONE_NUMBER and "id";
 * anything else returns "contactName" and "contactNumber".
 */
public class SpeedDialContactSelector extends Activity implements View.OnClickListener {
    private static int limit = 100;
    /**
     * Static, so both lists outlive this activity and are shared by every instance. loadContacts
     * replaces allContacts with a new list object, while wingsContacts keeps its identity and is
     * refilled in place.
     */
    public static ArrayList<ContactRecord> allContacts = new ArrayList<ContactRecord>();
    public static ArrayList<ContactRecord> wingsContacts = new ArrayList<ContactRecord>();

    /**
     * Created only inside the 400 ms delayed setup in onCreate; loadContacts queries through it,
     * so the lists cannot be loaded before that setup has run.
     */
    private WingsDatabaseHelper contactQuery;

    /**
     * Replaced each time a tab is shown, 500 ms after the call; the search reads this field, so it
     * always filters whichever adapter was installed last.
     */
    private ContactAdapter adapter;
    private EditText searchBox;
    private BroadcastReceiver syncReceiver = null;
    private Handler setupHandler; // runs the delayed setup; cancelled in onDestroy
    private ListView contactList;
    private TextView allTab;
    private TextView wingsTab, headerText, searchBarText;
    boolean initialLoad = true;
    boolean contactsSynced = false;
    private ImageView emptyView, backButton;
    private AccountChooserButton accountChooser;
    /**
     * Starts empty; the delayed setup calls showAllTab before its runnable returns, so by the time
     * the user can type, the value is "ALL".
     */
    String currentFilter = "";
private  LinearLayout outLayout,editLayout;
    private RelativeLayout keypadView;
    /**
     * Called from both tab methods, so each tab switch sets new listeners over the previous ones.
     * The scroll listener does nothing. The click listener takes the name and first phone number
     * from the selected tab's list at the clicked position and builds the result from them.
     */
    private void setupItemListeners() {

        contactList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });


        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                // Any exception, such as a record with no phone numbers or a missing extra, is
                // printed and the click is ignored, leaving the activity open.
                try {
                    String contactName = "";
                    String contactNumber = "";
                    // The selected state set by showAllTab and showWingsTab decides which list the
                    // clicked position refers to.
                    if (allTab.isSelected()) {
                        // When the list holds fewer records than position, the lists are reloaded
                        // and name and number stay empty strings.
                        if (allContacts.size() < position) {
                            loadContacts();
                        } else {
                            contactName = allContacts.get(position).displayName;
                            contactNumber = allContacts.get(position).phoneNumbers.get(0);
                        }
                    } else {
                        if (allContacts.size() < position) {
                            loadContacts();
                        } else {
                            contactName = wingsContacts.get(position).displayName;
                            contactNumber = wingsContacts.get(position).phoneNumbers.get(0);
                        }

                    }


                    // Compared case-insensitively, so "TRUE" also selects the calling result.
                    // Bundle.getString returns null for a missing key, which makes this line throw
                    // into the catch.
                    if(getIntent().getExtras().getString("isKeyPadOptionShouldShow").equalsIgnoreCase("true")){

                        Intent contactPickerIntent = new Intent();

                        SelectedContact selectedContact = null;
                        // Only a non-empty number produces a SelectedContact; otherwise the result
                        // is RESULT_CANCELED. The number is empty here whenever the reload branch
                        // above ran.
                        if (!TextUtils.isEmpty(contactNumber)) {
                            // Strips spaces and tabs only; dashes, brackets and a leading plus
                            // stay. Example: "+1 555 0100" becomes "+15550100".
                            contactNumber = contactNumber.replaceAll("[ \t]", "");
                            // The returned instance is discarded; only the static getString below
                            // is used after this call.
                            AppPreferences.getInstance(SpeedDialContactSelector.this);
                            String accIdStr = AppPreferences.getString("acc_acc_id");
                            Long contactId = null;
                            // The id put in the result comes from the stored "acc_acc_id"
                            // preference, not from the clicked record. It stays null when that
                            // value is blank or the text "null"; any other non-numeric value makes
                            // parseLong throw into the outer catch.
                            if ((accIdStr.trim().length() > 0) && !accIdStr.trim().equalsIgnoreCase("null")) {
                                contactId = Long.parseLong(accIdStr);
                            }

                            selectedContact = new SelectedContact(contactId, contactNumber);
                        }


                        if (selectedContact != null) {
                            // Every incoming extra, including isKeyPadOptionShouldShow, is copied
                            // into the result first, so the number and id put afterwards override
                            // incoming keys with the same names.
                            Intent myIntent = getIntent();

                            if (myIntent != null) {
                                Bundle bExtras = myIntent.getExtras();
                                if (bExtras != null) {
                                    contactPickerIntent.putExtras(bExtras);
                                }
                            }
                            contactPickerIntent.putExtra(Intent.EXTRA_PHONE_NUMBER, selectedContact.number);
                            // A Long argument resolves to the Serializable overload of putExtra,
                            // so a null id is stored as null rather than unboxed.
                            contactPickerIntent.putExtra("id", selectedContact.contactId);
                            setResult(Activity.RESULT_OK, contactPickerIntent);
                            Toast.makeText(SpeedDialContactSelector.this, "Please wait Calling...", Toast.LENGTH_LONG).show();
                        } else {
                            setResult(Activity.RESULT_CANCELED);
                        }

                        finish();
                    }else {
                        // This result format returns name and number as read, without stripping
                        // whitespace; both are empty strings when the reload branch ran, yet the
                        // result is still RESULT_OK.
                        Intent contactPickerIntent = new Intent();

                        contactPickerIntent.putExtra("contactName", contactName);
                        contactPickerIntent.putExtra("contactNumber", contactNumber);
                        setResult(Activity.RESULT_OK, contactPickerIntent);
                        finish();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Caches the four row views in the row's tag so getView looks them up once per inflated row,
     * not each time the row is recycled.
     */
    static final class ContactRowHolder {
        TextView nameView;
        TextView numberView;
        ImageView photoView;
        TextView letterView;

    }

    /**
     * Replaces allContacts with a fresh query and sorts it by displayName, ignoring case. It then
     * rebuilds wingsContacts in place from the records with a non-null serverNumber. Every record needs
     * a non-null displayName for the sort.
     */
    public void loadContacts() {
        // Clearing before the reassignment empties the old list object, which an adapter built
        // earlier may still hold as its shown list.
        allContacts.clear();
        allContacts = contactQuery.queryContacts(new ContactRecord());
        // Visibility is only switched on here; an empty result leaves the views as they were, and
        // the tab methods set the empty view.
        if (allContacts.size() > 0) {
            emptyView.setVisibility(View.GONE);
            contactList.setVisibility(View.VISIBLE);
        }
        if (allContacts.size() != 0) {
            Collections.sort(allContacts, new Comparator<ContactRecord>() {
                @Override
                public int compare(ContactRecord lhs, ContactRecord rhs) {
                    return lhs.displayName.compareToIgnoreCase(rhs.displayName);
                }
            });
        }

        wingsContacts.clear();
        if(wingsContacts.size() == 0){
            // Keeps the sorted order of allContacts, so the letter index of an adapter over this
            // list still marks the first row of each letter. The same record objects are shared by
            // both lists.
            for (ContactRecord contact: allContacts) {
                if(contact.serverNumber != null ){
                    wingsContacts.add(contact);
                }
            }
        }
    }

    /**
     * Updates the tab look, the empty view and currentFilter at once but installs the adapter 500
     * ms later. The Handler is local, so removeCallbacksAndMessages on setupHandler in onDestroy
     * does not cancel this post.
     */
    public void showAllTab() {
        try {

            allTab.setSelected(true);
            wingsTab.setSelected(false);
            allTab.setTextColor(Color.parseColor("#147799"));
            wingsTab.setTextColor(Color.parseColor("#FFFFFF"));

            // Until the post runs, the list still shows the previous adapter, and a search in that
            // window filters the previous adapter's copy.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The snapshot of allContacts is taken when this runs, 500 ms after the call,
                    // and becomes the search's unfiltered source.
                    adapter = new ContactAdapter(allContacts);
                    contactList.setAdapter(adapter);
                }
            }, 500);

            if (allContacts.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            }else {
                emptyView.setVisibility(View.GONE);
            }
            // The search and the receiver compare with equalsIgnoreCase("All"), so "ALL" matches.
            // Any other value routes them to wingsContacts.
            currentFilter = "ALL";
            setupItemListeners();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors showAllTab for wingsContacts; the onClick path reloads just before this, so the list
     * comes from a fresh query.
     */
    public void showWingsTab() {
        try {

            allTab.setSelected(false);
            wingsTab.setSelected(true);

            allTab.setTextColor(Color.parseColor("#FFFFFF"));
            wingsTab.setTextColor(Color.parseColor("#147799"));

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    adapter = new ContactAdapter(wingsContacts);
                    contactList.setAdapter(adapter);
                }
            }, 500);

            if (wingsContacts.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            }else {
                emptyView.setVisibility(View.GONE);
            }
            currentFilter = "MISSED";

            setupItemListeners();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_all:
                showAllTab();
                break;

            case R.id.tv_missed:
                loadContacts();
                showWingsTab();
                break;
        }
    }

    /**
     * Copies the given records into contacts, which the search uses as its unfiltered source. Row
     * count, rows and the letter index are read from the given list, which the search refills.
     */
    final class ContactAdapter extends BaseAdapter {
        /**
         * The list passed in, held by reference; for a tab adapter it is one of the static lists,
         * which the search clears and refills in place.
         */
        ArrayList<ContactRecord> shown;
        ArrayList<ContactRecord> contacts = new ArrayList<ContactRecord>();
        /**
         * Maps an upper-cased first character to the index of its first row; correct only while
         * shown is sorted by name.
         */
        HashMap<String, Integer> letterIndex = new HashMap<String, Integer>();

        public ContactAdapter(ArrayList<ContactRecord> records) {
            contacts.addAll(records);
            shown = records;
            // Maps each upper-cased first character to its first index in records. Since
            // loadContacts sorts case-insensitively, that index is the first row of the letter.
            // Example: "adam", "Alice", "bob" gives {"A":0, "B":2}. An empty displayName makes
            // charAt(0) throw.
            for (int idx = 0; idx < records.size(); idx++) {
                ContactRecord contact = records.get(idx);
                String firstChar = ("" + contact.displayName.charAt(0)).trim().toUpperCase();
                if (!letterIndex.containsKey(firstChar)) {
                    letterIndex.put(firstChar, idx);
                }
            }
        }

        // The search refills the given list, so the letter index is built again from it.
        @Override
        public void notifyDataSetChanged() {
            // Rebuilt before super so that getView, called during the redraw, sees indices for the
            // filtered rows. Example: filtering "adam", "Alice", "bob" down to "bob" changes B
            // from 2 to 0.
            letterIndex.clear();
            for (int idx = 0; idx < shown.size(); idx++) {
                ContactRecord contact = shown.get(idx);
                String firstChar = ("" + contact.displayName.charAt(0)).trim().toUpperCase();
                if (!letterIndex.containsKey(firstChar)) {
                    letterIndex.put(firstChar, idx);
                }
            }
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return shown.size();
        }

        /**
         * Always null, so AdapterView.getItemAtPosition gives nothing; the click listener reads
         * the static lists by position instead.
         */
        @Override
        public Object getItem(int i) {
            return null;
        }

        /**
         * Every row reports id 0; the click listener does not use its id argument.
         */
        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ContactRowHolder holder = null;
            if (view == null) {
                // Inflated with a null parent, so layout params from the row's root element in XML
                // are not applied.
                view = getLayoutInflater().inflate(R.layout.contacts_row_with_number, null);
                holder = new ContactRowHolder();
                holder.nameView = view.findViewById(R.id.contactName);
                holder.numberView = view.findViewById(R.id.contactNumber);
                holder.letterView = view.findViewById(R.id.tv_char);
                holder.photoView = view.findViewById(R.id.contactImage);
                view.setTag(holder);
            } else {
                holder = (ContactRowHolder) view.getTag();
            }

            try {
                // Any failure, such as a record without numbers or an empty name, is printed, and
                // a recycled row keeps the text and image of the contact it showed before.
                ContactRecord contact = shown.get(i);

                String name = contact.displayName;
                String number = contact.phoneNumbers.get(0);
                String firstChar = ("" + name.charAt(0)).trim().toUpperCase();
                // Only the first row of each initial letter shows the letter header
                if (i == letterIndex.get(firstChar)) {
                    holder.letterView.setVisibility(View.VISIBLE);
                    holder.letterView.setText(firstChar);
                } else {
                    holder.letterView.setVisibility(View.GONE);
                }

                holder.nameView.setText(name);
                holder.numberView.setText(number);


                // A null or failing photoUri falls back to the default image, so a recycled row
                // does not keep another contact's photo.
                String photoUri = contact.photoUri;
                if (photoUri != null) {
                    try {
                        Uri myUri = Uri.parse(photoUri);
                        if (myUri != null) {
                            holder.photoView.setImageURI(myUri);

                        } else {
                            holder.photoView.setImageResource(R.drawable.ic_default_user_img);
                        }
                    } catch (Exception e) {
                        holder.photoView.setImageResource(R.drawable.ic_default_user_img);

                    }
                } else {
                    holder.photoView.setImageResource(R.drawable.ic_default_user_img);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the activity opens, even though the layout has a
        // search box.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.ui_contact_selection_activity);

        keypadView = findViewById(R.id.keypadView);
        editLayout = findViewById(R.id.ll_edit);
        outLayout = findViewById(R.id.ll_out);
        backButton = findViewById(R.id.back);
        contactList = findViewById(R.id.call_listView);
        allTab = findViewById(R.id.tv_all);
        searchBarText = findViewById(R.id.tv_searchBar);
        wingsTab = findViewById(R.id.tv_missed);
        headerText = findViewById(R.id.tv_contact_header);
        searchBox = findViewById(R.id.searchBar);
        allTab.setOnClickListener(this);
        wingsTab.setOnClickListener(this);
        editLayout.setOnClickListener(this);


        emptyView = findViewById(R.id.tv_no_calls);


        // Each label is padded with three spaces on both sides; the delayed setup sets the same
        // texts again.
        headerText.setText("   "+AppUtils.getLocalizedString(this,getString(R.string.string_tab_contacts))+"   ");
        allTab.setText("   "+ AppUtils.getLocalizedString(this,getString(R.string.string_all))+"   ");
        wingsTab.setText("   "+AppUtils.getLocalizedString(this,getString(R.string.string_wings))+"   ");


        setupHandler = new Handler();
        setupHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // setStatusBarColor is called only from API 21 (Lollipop) up.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AppUtils.setStatusBarColor(SpeedDialContactSelector.this,getResources().getString(R.string.status_bar_color));
                }
                contactQuery = new WingsDatabaseHelper(SpeedDialContactSelector.this);
                allTab.setSelected(true);
                wingsTab.setSelected(false);

                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });

                // The watcher is added before loadContacts and showAllTab, but all of them run in
                // one message on the main thread, so no text change can reach it in between.
                searchBox.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                        try {

                        if (s.toString() != null) {
                            // outLayout is hidden on every text change, including when the box is
                            // cleared.
                            outLayout.setVisibility(View.GONE);
                            // Trimmed, so text of only spaces counts as an empty filter. Example:
                            // "  " fails isDigitsOnly, takes the name branch, becomes "" and
                            // restores every record.
                            String filterStr = s.toString().trim().toLowerCase();

                            // Checks the untrimmed text. TextUtils.isDigitsOnly is true for empty
                            // text, so clearing the box takes this branch and restores the full
                            // list, while " 12" contains a space and goes to the name branch.
                            if (TextUtils.isDigitsOnly(s)){

                                // Digits are matched against the phone numbers
                                ContactAdapter contactAdapter = adapter;

                                ArrayList<ContactRecord> contactList;
                                if (currentFilter.equalsIgnoreCase("All")){
                                    contactList= allContacts;
                                }else {
                                    contactList = wingsContacts;
                                }

                                // Clears the static list in place. Because the adapter's shown
                                // list is that same object, the visible rows change with it, and
                                // the adapter's contacts copy is the only full source left.
                                contactList.clear();
                                filterStr = filterStr.toLowerCase(Locale.getDefault());
                                // An empty filter puts back every record from the copy, in the
                                // order they were copied.
                                if (filterStr.length() == 0) {

                                    if (currentFilter.equalsIgnoreCase("All")){
                                        allContacts.addAll(contactAdapter.contacts);
                                        if (allContacts.size() > 0) {
                                            emptyView.setVisibility(View.GONE);
                                        }
                                    }else {
                                        wingsContacts.addAll(contactAdapter.contacts);
                                        if (wingsContacts.size() > 0) {
                                            emptyView.setVisibility(View.GONE);
                                        }
                                    }



                                } else {
                                    // A record is added at most once, since break stops at its
                                    // first matching number. Example: filter "55" against numbers
                                    // "0155" and "5500" adds the record once.
                                    for (ContactRecord rec : contactAdapter.contacts) {
                                        ArrayList<String> phoneNumbers = rec.phoneNumbers;
                                        for (int ind = 0; ind < phoneNumbers.size(); ind++) {
                                            String number = phoneNumbers.get(ind);
                                            if (number.toLowerCase().contains(filterStr)) {

                                                if (currentFilter.equalsIgnoreCase("All")){
                                                    allContacts.add(rec);
                                                    if (allContacts.size() > 0) {
                                                        emptyView.setVisibility(View.GONE);
                                                    }
                                                }else {
                                                    wingsContacts.add(rec);
                                                    if (wingsContacts.size() > 0) {
                                                        emptyView.setVisibility(View.GONE);
                                                    }
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }

                                try {
                                    // getCount and getView read the tab's list, so the redraw
                                    // reflects what was just put into it.
                                    contactAdapter.notifyDataSetChanged();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                            }else {

                                // Other text is matched against the contact names
                                ContactAdapter contactAdapter = adapter;


                                ArrayList<ContactRecord> contactList;
                                if (currentFilter.equalsIgnoreCase("All")){
                                    contactList= allContacts;
                                }else {
                                    contactList = wingsContacts;
                                }

                                contactList.clear();


                                filterStr = filterStr.toLowerCase(Locale.getDefault());
                                if (filterStr.length() == 0) {

                                    if (currentFilter.equalsIgnoreCase("All")){
                                        allContacts.addAll(contactAdapter.contacts);
                                        if (allContacts.size() > 0) {
                                            emptyView.setVisibility(View.GONE);
                                        }
                                    }else {
                                        wingsContacts.addAll(contactAdapter.contacts);
                                        if (wingsContacts.size() > 0) {
                                            emptyView.setVisibility(View.GONE);
                                        }
                                    }



                                } else {
                                    // Substring match on the lower-cased name. Example: "li"
                                    // matches both "Alice" and "Olive".
                                    for (ContactRecord rec : contactAdapter.contacts) {
                                        if (rec.displayName.toLowerCase().contains(filterStr)) {

                                            if (currentFilter.equalsIgnoreCase("All")){
                                                allContacts.add(rec);
                                                if (allContacts.size() > 0) {
                                                    emptyView.setVisibility(View.GONE);
                                                }
                                            }else {
                                                wingsContacts.add(rec);
                                                if (wingsContacts.size() > 0) {
                                                    emptyView.setVisibility(View.GONE);
                                                }
                                            }



                                        }
                                    }
                                }

                                try {
                                    contactAdapter.notifyDataSetChanged();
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

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                // The account chooser is looked up only to hide it.
                accountChooser = findViewById(R.id.accountChooserButton);
                accountChooser.setVisibility(View.GONE);
                BaseFragment.needsContactReload = false;
                loadContacts();
                // Reloading after this sync depends on the receiver registered at the end of this
                // runnable.
                new ContactSyncTask(SpeedDialContactSelector.this).execute();

                showAllTab();
                if (allContacts.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }

                // Same check as the click listener: "true" in any letter case shows the keypad
                // shortcut.
                if (getIntent().getExtras().getString("isKeyPadOptionShouldShow").equalsIgnoreCase("true")) {
                    keypadView.setVisibility(View.VISIBLE);
                    keypadView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent keypadIntent = new Intent();
                            // A fixed marker goes where a phone number would be, with an empty
                            // String id, unlike the Long id of a picked contact; the caller must
                            // recognise it.
                            keypadIntent.putExtra(Intent.EXTRA_PHONE_NUMBER, "PleaseRedirectMeToWingsKeypad");
                            keypadIntent.putExtra("id", "");
                            setResult(Activity.RESULT_OK, keypadIntent);
                            finish();
                        }
                    });
                }

                headerText.setText("   "+AppUtils.getLocalizedString(SpeedDialContactSelector.this,getString(R.string.string_tab_contacts))+"   ");
                allTab.setText("   "+AppUtils.getLocalizedString(SpeedDialContactSelector.this,getString(R.string.string_all))+"   ");
                wingsTab.setText("   "+AppUtils.getLocalizedString(SpeedDialContactSelector.this,getString(R.string.string_wings))+"   ");
                // The search hint is localized only here, so during the first 400 ms it shows the
                // hint from the layout.
                searchBox.setHint(AppUtils.getLocalizedString(SpeedDialContactSelector.this,getString(R.string.string_search)));

                syncReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        // The filter below admits only "contactSync", so the default case is not
                        // reached through this registration.
                        switch (action) {
                            case "contactSync":
                                contactsSynced = true;
                                // Reloads, then redisplays the current tab, which rebuilds the
                                // adapter after 500 ms; text left in the search box is not applied
                                // again.
                                loadContacts();
                                if (currentFilter.equalsIgnoreCase("All")) {
                                    showAllTab();
                                } else {
                                    showWingsTab();
                                }

                                break;
                            default:
                        }
                    }
                };
                IntentFilter syncFilter = new IntentFilter("contactSync");
                // Unregistered in onDestroy.
                registerReceiver(syncReceiver, syncFilter);
            }
        },400);

    }

    /**
     * Pairs the stored account id, possibly null, with the stripped number for the calling result.
     * As an inner class, each instance holds a reference to the activity.
     */
    public final class SelectedContact {
        Long contactId;
        String number;

        public SelectedContact(Long contactId, String number) {
            this.contactId = contactId;
            this.number = number;
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the 400 ms setup if it is still pending; the 500 ms adapter posts from the tab
        // methods use their own Handlers and are not removed here.
        setupHandler.removeCallbacksAndMessages(null);
        try {
            // Null if the activity is destroyed before the 400 ms setup has run, since the
            // receiver is created there; the line above cancels that setup.
            if (syncReceiver != null) {
                unregisterReceiver(syncReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
