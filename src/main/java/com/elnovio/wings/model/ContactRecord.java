/*
 * Plain mutable holder for one contact, filled from the device address book and the local
 * database.
 */
package com.elnovio.wings.model;

import java.util.ArrayList;

public final class ContactRecord {
    public String tenant;
    public String didNumber;
    public String contactId;
    public String displayName;
    public String serverNumber;
    public String photoUri;
    public ArrayList<String> phoneNumbers;
}
