/*
 * Runs on an AsyncTask worker thread and reads every device contact that has a phone number. It
 * normalizes each number, inserts each contact into the local database, and compares all numbers
 * found against the list saved in preferences under contactList. On a first run with nothing
 * saved, the device list is stored and joined for upload. On a later run with a different list,
 * database rows for numbers no longer on the device are deleted and the saved list is replaced.
 * The fields deviceNumbers and savedNumbers carry state between syncContacts, removeStaleContacts
 * and uploadContacts. Refreshing updates static lists in ContactsFragment and, when the task was
 * built from a fragment, sends a contactSync broadcast.
 */
package com.elnovio.wings.contact.syncing;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.Toast;

import com.elnovio.wings.WingsDatabaseHelper;
import com.elnovio.wings.model.CallParams;
import com.elnovio.wings.model.ContactRecord;
import com.elnovio.wings.request.WingsRequest;
import com.elnovio.wings.response.ApiResponse;
import com.elnovio.wings.ui.ContactsFragment;
import com.elnovio.wings.utility.AppPreferences;
import com.elnovio.wings.utility.AppUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class ContactSyncTask extends AsyncTask {
    private Context context;
    private ContentResolver resolver;
    private WingsDatabaseHelper contactDb;
    /**
     * Holds every normalized number found in this run across all contacts; the same number on two
     * contacts appears twice.
     */
    private ArrayList<String> deviceNumbers = new ArrayList<>();
    /**
     * Loaded at the start of syncContacts, then changed in place and written back under
     * contactList.
     */
    private ArrayList<String> savedNumbers;
    private ArrayList<String> pendingNumbers = new ArrayList<>();
    private ContactsFragment fragment = null;
    private AppPreferences prefs;
    private String removedNumber;
    /**
     * On status "1" with tag contactSync, it saves the response and refreshes the contact lists.
     * Otherwise it shows the response's message field as a toast, and JSON without that field only
     * prints the exception.
     */
    private WingsRequest.RequestListener requestListener = new WingsRequest.RequestListener() {
        @Override
        public final void onError() {
        }

        @Override
        public final void onStart() {
        }

        @Override
        public final void onResult(String apiTag, String response) {
            ApiResponse apiResponse = new ApiResponse(context, response);
            if (apiResponse.status.equals("1")) {
                switch (apiTag) {
                    case "contactSync":
                        AppUtils.saveContacts(context, response);
                        notifyContactsChanged();
                        break;
                }
                return;
            } else {
                try {
                    JSONObject json = new JSONObject(response);
                    Toast.makeText(context, json.getString("message"), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public ContactSyncTask(Context context) {
        this.context = context;
        prefs = AppPreferences.getInstance(context);
        resolver = context.getContentResolver();
        contactDb = new WingsDatabaseHelper(context);
    }

    /**
     * Context comes from the fragment's activity, so the fragment must be attached; a non-null
     * fragment also enables the broadcast in notifyContactsChanged.
     */
    public ContactSyncTask(ContactsFragment fragment) {
        context = fragment.getActivity();
        this.fragment = fragment;
        prefs = AppPreferences.getInstance(context);
        resolver = context.getContentResolver();
        contactDb = new WingsDatabaseHelper(context);
    }

    /**
     * Returns null in every case; any exception is printed and the contacts cursor is still closed
     * in finally.
     */
    private Void syncContacts() {
        System.out.println("<<<<<<<<< BaseFragment Do in Background Contact syncing");
        ArrayList<String> contactNumbers = new ArrayList<>();
        savedNumbers = prefs.getStringArrayList("contactList");
        Cursor cur = null;
        try {
            ContentResolver cr = context.getContentResolver();
            cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                    null, null, null, null);
            // With an empty address book and nothing saved the comparison below is skipped.
            if (cur.getCount() > 0 || savedNumbers.size() > 0) {
                while (cur.moveToNext()) {
                    Cursor pCur = null;
                    try {
                        ContactRecord contactRecord = new ContactRecord();
                        // Phone._ID is the same "_id" column as the contact row id, so this reads
                        // the id used to query phone rows.
                        String contactId = cur.getString(
                                cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                        contactRecord.contactId = contactId;
                        // HAS_PHONE_NUMBER holds "0" or "1"; contacts with "0" are never stored.
                        if (Integer.parseInt(cur.getString(
                                cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                            // Duplicates are removed only within this one contact.
                            ArrayList<String> filteredList = new ArrayList<>();
                            String name = cur.getString(
                                    cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                            contactRecord.displayName = name;
                            pCur = context.getContentResolver().query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                    new String[]{contactId}, null);
                            try {
                                // Read by literal column name inside its own try, so a missing
                                // column loses only the photo.
                                String photoUri = cur.getString(cur.getColumnIndex("photo_uri"));
                                if (photoUri != null) {
                                    contactRecord.photoUri = photoUri;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            while (pCur.moveToNext()) {
                                // Contacts with no name contribute no numbers, so they are never
                                // inserted.
                                if (name != null && name.length() > 0) {
                                    String phoneNo = pCur.getString(
                                            pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                    // The raw text, including spaces and symbols, must be at least
                                    // 10 characters. Example: "+1 (555) 123-4567" passes, keeps
                                    // its "+" prefix and becomes "+15551234567".
                                    if (phoneNo.trim().length() >= 10) {
                                        String prefix = "";
                                        if (phoneNo.startsWith("+")) {
                                            prefix = "+";
                                        }
                                        String formattedNumber = prefix.trim() + phoneNo.replaceAll("[^0-9]", "").trim();
                                        // The cleaned value must be longer than 8. "12-34-56-78"
                                        // passes the raw check at 11 characters but gives
                                        // "12345678", which has 8 digits and is dropped.
                                        if (!filteredList.contains(formattedNumber) && formattedNumber.length() > 8) {
                                            deviceNumbers.add(formattedNumber);
                                            filteredList.add(formattedNumber);
                                        }
                                    }
                                }
                            }
                            // A contact is inserted only if at least one number was kept, and it
                            // carries all of its kept numbers.
                            if (filteredList.size() > 0) {
                                contactNumbers.addAll(filteredList);
                                contactRecord.phoneNumbers = filteredList;
                                contactDb.applyContactAction("tbl_contact",
                                        WingsDatabaseHelper.actionInsert, contactRecord);
                            }
                        }
                    } catch (Exception e) {
                        // A failure on one contact is printed and the loop moves on to the next.
                        e.printStackTrace();
                    } finally {
                        if (pCur != null) {
                            pCur.close();
                        }
                    }
                }
                // Equal lists skip both upload and cleanup.
                if (!savedNumbers.equals(deviceNumbers)) {
                    // First run: everything found becomes the saved list. contactNumbers holds the
                    // same numbers, so uploadContacts appends nothing before joining.
                    if (savedNumbers.size() == 0) {
                        savedNumbers.addAll(deviceNumbers);
                        AppPreferences.putStringList("contactList", savedNumbers);
                        uploadContacts(contactNumbers);
                    } else {
                        // A saved list exists and differs from the device list, so removals are
                        // reconciled and the list is saved again.
                        removeStaleContacts();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return null;
    }

    /**
     * Appends the numbers not yet in savedNumbers in place before joining. Saved [A, B] plus
     * [B, C] gives "A,B,C".
     */
    private void uploadContacts(ArrayList<String> numbers) {
        for (String number : numbers) {
            if (!savedNumbers.contains(number)) {
                savedNumbers.add(number);
            }
        }
        // With an empty list, nothing is refreshed and no parameters are built.
        if (savedNumbers != null && savedNumbers.size() > 0) {
            notifyContactsChanged();
            // Example: [+15551234567, 9876543210] joins to "+15551234567,9876543210".
            String joined = TextUtils.join(",", savedNumbers);

            CallParams params = new CallParams();
            params.username = AppPreferences.getString("ac_username");
            params.numbers = joined;

        }
    }

    /**
     * Reached when something was saved and the lists differ. filteredNumbers collects the device
     * numbers not yet saved.
     */
    private void removeStaleContacts() {
        ArrayList<String> filteredNumbers = new ArrayList<>();
        for (String phone : deviceNumbers) {
            if (!savedNumbers.contains(phone)) {
                filteredNumbers.add(phone);
            }
        }
        // Removed numbers are looked for when a saved number is no longer on the device.
        if (!deviceNumbers.containsAll(savedNumbers)) {
            // Iterate over a copy because entries are removed from savedNumbers inside the loop
            for (String savedPhone : new ArrayList<>(savedNumbers)) {
                if (!deviceNumbers.contains(savedPhone)) {
                    removedNumber = savedPhone;
                    ContactRecord contactRecord = new ContactRecord();
                    // The delete needs a contact id, so the local row is looked up by the removed
                    // number.
                    String contactId = contactDb.findContactId(removedNumber);
                    contactRecord.contactId = contactId;
                    savedNumbers.remove(removedNumber);
                    AppPreferences.putStringList("contactList", savedNumbers);
                    contactDb.applyContactAction("tbl_contact",
                            WingsDatabaseHelper.actionDelete, contactRecord);
                }
            }
            for (Object phone : pendingNumbers) {
            }
        }
        // The saved list becomes an exact copy of this run's device numbers. Every filtered number
        // is therefore present, so uploadContacts appends nothing. Example: saved [A, B] and
        // device [B, C] delete A's row and end with "B,C" joined.
        savedNumbers.clear();
        savedNumbers.addAll(deviceNumbers);
        AppPreferences.putStringList("contactList", savedNumbers);
        uploadContacts(filteredNumbers);
    }

    /**
     * Replaces the static allContacts with every stored contact. Contacts with a server number are appended to
     * wingsContacts, which is never reset here, so repeated calls add them again.
     */
    private void notifyContactsChanged() {
        ContactRecord contactRecord = new ContactRecord();
        ContactsFragment.allContacts = contactDb.queryContacts(contactRecord);
        for (ContactRecord contact : ContactsFragment.allContacts) {
            if (contact.serverNumber != null) {
                ContactsFragment.wingsContacts.add(contact);
            }
        }
        // A task built from a plain Context refreshes the static lists without broadcasting.
        if (fragment != null) {
            Intent intent = new Intent("contactSync");
            fragment.getContext().sendBroadcast(intent);
        }
    }

    /**
     * The arguments are ignored and the result is always null.
     */
    @Override
    protected final Object doInBackground(Object[] objects) {
        return syncContacts();
    }
}
