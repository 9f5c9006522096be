/*
 * Shows one contact's name, photo and phone numbers on a detail screen. onCreateView builds a
 * fallback ContactRecord from the "name" and "mobile" arguments; when "contact_id" is given it
 * queries WingsDatabaseHelper and takes the first match instead. The record's phone list, server
 * number, DID number and tenant are passed to ContactNumberAdapter for the list. onResume hides
 * the soft keyboard and sets the localized header, and back pops the back stack or finishes the
 * activity when the stack is empty.
 */
package com.elnovio.wings.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elnovio.wings.R;
import com.elnovio.wings.WingsDatabaseHelper;
import com.elnovio.wings.adapter.ContactNumberAdapter;
import com.elnovio.wings.model.ContactRecord;
import com.elnovio.wings.utility.AppUtils;
import com.elnovio.wings.viewlistners.RootFragment;

import java.util.ArrayList;

/**
 *
 * <h1>The ContactDetailFragment class</h1>
 * <p>
 * This class implements view for contact detail screen
 * </p>
 *
 *
 *
 */
public class ContactDetailFragment extends RootFragment implements View.OnClickListener {

    /** Defines view holders **/
    private LinearLayout backButton;
    private TextView nameView, detailView;
    private ImageView avatarView;

    private ListView contactsListView;
    private ContactNumberAdapter contactAdapter;

    private WingsDatabaseHelper contactStore;
    private String contactId = "";

    private String mobileNumber = "";

    private String contactName = "";
    private String serverNumber = "";
    private String didNumber = "";
    private String tenant = "";
    /**
     * Starts empty and is filled from the arguments, from the database, or both.
     */
    ContactRecord contact = new ContactRecord();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ui_screen_contact_detail, container, false);

        backButton = v.findViewById(R.id.back);
        contactsListView = v.findViewById(R.id.contactsList);

        avatarView = v.findViewById(R.id.iv_profile);
        nameView = v.findViewById(R.id.contact_name);
        detailView = v.findViewById(R.id.tv_contact_detail);

        backButton.setOnClickListener(this);
        Bundle bundle = getArguments();
        if (bundle != null) {
            contactId = bundle.getString("contact_id", "");
            contactName = bundle.getString("name", "");
            mobileNumber = bundle.getString("mobile", "");
            // A fallback record is built only when both name and mobile are present. Its server
            // number and single phone entry are the mobile number.
            if ((contactName.length() > 0) && (mobileNumber.length() > 0)) {
                contact.displayName = contactName;
                ArrayList<String> mobiles = new ArrayList<String>();
                mobiles.add(mobileNumber);
                contact.phoneNumbers = mobiles;
                contact.serverNumber = mobileNumber;
            }
        }
        contactStore = new WingsDatabaseHelper(getActivity());

        // The id is set on the fallback record, which then serves as the query criterion. If no
        // row matches, the fallback stays: name "A" and mobile "555" give a one-entry phone list
        // ["555"].
        if (contactId.length() > 0) {
            contact.contactId = contactId;
            ArrayList<ContactRecord> contactList = contactStore
                    .queryContacts(contact);
            if (contactList.size() > 0) {
                contact = contactList.get(0);
            }
        }
        // Server number, DID number and tenant are copied only when a server number exists.
        // Otherwise they stay "" for the adapter.
        if (contact.serverNumber != null) {
            // All three are copied together, so didNumber and tenant may still be null even when
            // serverNumber is set.
            serverNumber = contact.serverNumber;
            didNumber = contact.didNumber;
            tenant = contact.tenant;
        }
        nameView.setText(contact.displayName);
        String imageUri = contact.photoUri;
        if (imageUri != null) {
            avatarView.setImageURI(Uri.parse(imageUri));
        }
        // A null phone list becomes an empty list, so the adapter always gets a list.
        ArrayList<String> phones = contact.phoneNumbers != null ? contact.phoneNumbers : new ArrayList<String>();
        contactAdapter = new ContactNumberAdapter(this, phones, serverNumber,
                didNumber, tenant);
        contactsListView.setAdapter(contactAdapter);

        return v;
    }

    // Activity life cycle method
    @Override
    public void onResume() {
        super.onResume();
        InputMethodManager inputManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Check if no view has focus:
        View view = getActivity().getCurrentFocus();
        if (view == null) {
            // When nothing has focus, a new unattached view is used only to supply a window token
            // for the hide call.
            view = new View(getActivity());
        }

        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        detailView.setText(AppUtils.getLocalizedString(getActivity(),getString(R.string.string_contact_detail)));
    }

    // Actions
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId) {
            case R.id.back:
                // With an empty back stack there is nothing to pop, so the hosting activity is
                // closed instead.
                if (getFragmentManager().getBackStackEntryCount() == 0) {
                    getActivity().finish();
                } else {
                    getFragmentManager().popBackStack();
                }
                break;
        }
    }
}
