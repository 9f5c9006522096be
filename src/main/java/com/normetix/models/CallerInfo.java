/*
 * Looks up the user part of a SIP address in the phone book through the contacts provider's phone
 * lookup, and fills a CallerInfo with the first match's display name and photo. An empty user
 * part, no match or any runtime failure of the query gives an instance whose contactExists stays
 * false.
 */
package com.normetix.models;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.normetix.api.SipUriBuilder;

/**
 * What the phone book knows of a caller.
 */
public class CallerInfo {

    /** Whether the phone book holds the caller. */
    public boolean contactExists;
    /** The contact's name. */
    public String name;
    /** The contact's photo, or null. */
    public Uri photoUri;

    /**
     * Looks the user part of a SIP uri (the number) up in the phone book; a CallerInfo with
     * contactExists false when it isn't there.
     */
    public static CallerInfo getCallerInfoFromSipUri(Context context, String sipUri) {
        CallerInfo info = new CallerInfo();
        // Only the user part is matched, so sip:1001@host looks up 1001 and the host plays no
        // part.
        String number = SipUriBuilder.parseSipContact(sipUri).userName;
        if (TextUtils.isEmpty(number)) {
            return info;
        }
        // The number is encoded as one path segment of the filter URI, so characters not allowed
        // in a path still reach the lookup.
        Uri lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor c = null;
        try {
            c = context.getContentResolver().query(lookup, new String[] {
                    ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_URI
            }, null, null, null);
            // Only the first matching row is read; columns 0 and 1 follow the order of the
            // projection above.
            if (c != null && c.moveToFirst()) {
                info.contactExists = true;
                info.name = c.getString(0);
                String photo = c.getString(1);
                if (!TextUtils.isEmpty(photo)) {
                    info.photoUri = Uri.parse(photo);
                }
            }
        } catch (RuntimeException e) {
            // No contacts permission or no contacts provider: unknown caller
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return info;
    }
}
