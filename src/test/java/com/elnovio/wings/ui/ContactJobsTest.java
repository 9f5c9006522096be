/*
 * Exercises the contacts tab, a contact's detail, the add-contact form and ContactSyncTask against
 * a PhoneBook double installed for each test. Tests fill the phone book, let a sync copy it into
 * the app's contact table, and then check the table through storedIdOf or the screens built from
 * it. Because the lists are built from the table, reopenAfterFirstSync waits for the sync started
 * by the first launch to finish, then closes that screen and launches a new one. Other tests run
 * ContactSyncTask directly through sync() and inspect the phone book's cursors afterwards.
 */
package com.elnovio.wings.ui;

import static com.elnovio.wings.ui.JobTestSupport.app;
import static com.elnovio.wings.ui.JobTestSupport.baseFragment;
import static com.elnovio.wings.ui.JobTestSupport.idle;
import static com.elnovio.wings.ui.JobTestSupport.openTab;
import static com.elnovio.wings.ui.JobTestSupport.row;
import static com.elnovio.wings.ui.JobTestSupport.rowText;
import static com.elnovio.wings.ui.JobTestSupport.tapRow;
import static com.elnovio.wings.ui.JobTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elnovio.wings.R;
import com.elnovio.wings.WingsDatabaseHelper;
import com.elnovio.wings.constants.AppConfig;
import com.elnovio.wings.contact.syncing.ContactSyncTask;
import com.elnovio.wings.model.ContactRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Jobs 27 to 30: the contacts tab, a contact's detail, adding a contact, the phone-book sync. */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {

    /**
     * The phone-book double for this test: tests add, remove and extend its entries and read the
     * cursors it handed out.
     */
    private PhoneBook phoneBook;

    @Before
    public void setUp() {
        JobTestSupport.freshProcess();
        // Installed anew in each setUp, and tests add their entries before launching tabs so that
        // the first sync already sees them.
        phoneBook = PhoneBook.install();
    }

    private static ContactsFragment contactsTab(TabsViewPagerFragmentActivity tabs) {
        // Pager page 3 must hold the ContactsFragment; the cast fails if the page order changes.
        return (ContactsFragment) baseFragment(tabs).pagerAdapter.getFragmentAt(3);
    }

    private static ListView contactList(ContactsFragment contacts) {
        return (ListView) contacts.getView().findViewById(R.id.call_listView);
    }

    private static String storedIdOf(String name) {
        // A blank ContactRecord is passed as the query, and the results are scanned for an exact
        // display-name match; null means the name isn't in the table, which the waits use as "not
        // synced yet".
        for (ContactRecord record : new WingsDatabaseHelper(app()).queryContacts(new ContactRecord())) {
            if (name.equals(record.displayName)) {
                return record.contactId;
            }
        }
        return null;
    }

    /** The app's first start syncs the phone book into its table; then the app is opened again. */
    private static TabsViewPagerFragmentActivity reopenAfterFirstSync(final String... names) throws Exception {
        ActivityController<TabsViewPagerFragmentActivity> first = JobTestSupport.startTabs();
        final BaseFragment main = baseFragment(first.get());
        // Done only when every name is stored and the sync task has finished, so a sync still
        // running can't change the table under the next screen.
        waitUntil(() -> {
            for (String name : names) {
                if (storedIdOf(name) == null) {
                    return false;
                }
            }
            // The task field is checked for null because the fragment may not have started its
            // sync when polling begins.
            return main.contactSyncTask != null && main.contactSyncTask.getStatus() == AsyncTask.Status.FINISHED;
        });
        // The first screen is torn down so that the screen returned is a new one, built from the
        // filled table.
        first.pause().stop().destroy();
        return JobTestSupport.launchTabs();
    }

    /** Synced phone contacts in name order, search by name and number, the WINGS tab, a detail. */
    @Test
    public void contactsTabListsSearchesSwitchesTabsAndOpensADetail() throws Exception {
        phoneBook.add("Bina Das", "+919800000002");
        phoneBook.add("Asha Rao", "+91 98000 00001");
        TabsViewPagerFragmentActivity tabs = reopenAfterFirstSync("Asha Rao", "Bina Das");
        ContactsFragment contacts = contactsTab(tabs);
        openTab(tabs, 3);
        ListView list = contactList(contacts);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Asha Rao", rowText(list, 0, R.id.contactName));
        // Names come back in name order even though Bina was added first.
        assertEquals("Bina Das", rowText(list, 1, R.id.contactName));

        EditText search = (EditText) contacts.getView().findViewById(R.id.searchBar);
        // Lower-case "bin" finds "Bina Das", so the name search ignores case.
        search.setText("bin");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Bina Das", rowText(list, 0, R.id.contactName));
        // A fragment of the number matches too: "00001" finds only Asha's "+91 98000 00001".
        search.setText("00001");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Asha Rao", rowText(list, 0, R.id.contactName));
        // Clearing the search brings back the full list before the tab switch.
        search.setText("");

        // The server names Bina a WINGS user (what AppUtils.saveContacts stores from its answer).
        ContactRecord wings = new ContactRecord();
        wings.contactId = storedIdOf("Bina Das");
        wings.serverNumber = "1002";
        // The update writes serverNumber 1002 onto Bina's stored row, making Bina the only contact
        // with a server number.
        new WingsDatabaseHelper(app()).applyContactAction("tbl_contact", WingsDatabaseHelper.actionUpdate, wings);
        // The tv_missed view switches the list to WINGS contacts, which now holds Bina alone.
        contacts.getView().findViewById(R.id.tv_missed).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Bina Das", rowText(list, 0, R.id.contactName));
        tapRow(list, 0);
        // The detail is found in the contacts tab's child fragment manager, in
        // fragment_mainLayout, where the tapped row placed it.
        ContactDetailFragment detail = (ContactDetailFragment) contacts.getChildFragmentManager().findFragmentById(R.id.fragment_mainLayout);
        assertEquals("Bina Das", ((TextView) detail.getView().findViewById(R.id.contact_name)).getText().toString());
    }

    /** Job 27: a search lists a contact once when two of its numbers match, and heads the results with their letters. */
    @Test
    public void contactsSearchListsEachMatchOnceUnderItsLetter() throws Exception {
        phoneBook.add("Asha Rao", "+919800000001");
        // numbersOf returns Asha's number list, which the added number joins, giving her two
        // numbers.
        phoneBook.numbersOf("Asha Rao").add("+919800000011");
        phoneBook.add("Bina Das", "+919800000002");
        TabsViewPagerFragmentActivity tabs = reopenAfterFirstSync("Asha Rao", "Bina Das");
        ContactsFragment contacts = contactsTab(tabs);
        openTab(tabs, 3);
        ListView list = contactList(contacts);
        EditText search = (EditText) contacts.getView().findViewById(R.id.searchBar);
        // "0000001" occurs in both "+919800000001" and "+919800000011" but not in Bina's
        // "+919800000002", so a count of 1 proves Asha is listed once.
        search.setText("0000001");
        assertEquals(1, list.getAdapter().getCount());
        search.setText("bin");
        assertEquals(android.view.View.VISIBLE, row(list, 0).findViewById(R.id.tv_char).getVisibility());
        // After the "bin" search, row 0 is Bina's and shows the letter header "B".
        assertEquals("B", rowText(list, 0, R.id.tv_char));
    }

    /** Job 28: each number of the contact with its message, audio call and video actions. */
    @Test
    public void contactDetailOffersMessageAudioAndVideoForEachNumber() throws Exception {
        phoneBook.add("Asha Rao", "+919800000001");
        TabsViewPagerFragmentActivity tabs = reopenAfterFirstSync("Asha Rao");
        ContactsFragment contacts = contactsTab(tabs);
        openTab(tabs, 3);
        tapRow(contactList(contacts), 0);
        ContactDetailFragment detail = (ContactDetailFragment) contacts.getChildFragmentManager().findFragmentById(R.id.fragment_mainLayout);
        ListView numbers = (ListView) detail.getView().findViewById(R.id.contactsList);
        assertEquals(1, numbers.getAdapter().getCount());
        android.view.View number = row(numbers, 0);
        assertEquals("+919800000001", ((TextView) number.findViewById(R.id.number)).getText().toString());

        number.findViewById(R.id.message).performClick();
        Intent chat = shadowOf(tabs).getNextStartedActivity();
        assertEquals(ChatWindow.class.getName(), chat.getComponent().getClassName());
        assertEquals("+919800000001", chat.getStringExtra("name"));

        number.findViewById(R.id.audio).performClick();
        List<Intent> broadcasts = shadowOf(app()).getBroadcastIntents();
        // The audio action is checked through the most recent broadcast, which must carry the
        // number as "mobile" and "auc" as permission_name.
        Intent call = broadcasts.get(broadcasts.size() - 1);
        assertEquals("+919800000001", call.getStringExtra("mobile"));
        assertEquals("auc", call.getStringExtra("permission_name"));

        number.findViewById(R.id.video).performClick();
        // Video only shows the string_under_development toast.
        assertEquals(tabs.getString(R.string.string_under_development), ShadowToast.getTextOfLatestToast());
    }

    /** Job 29: name and mobile are required; the contact goes to the phone book and the app's table. */
    @Test
    public void addContactNeedsNameAndMobileThenStoresIt() throws Exception {
        TabsViewPagerFragmentActivity tabs = JobTestSupport.launchTabs();
        openTab(tabs, 3);
        ContactsFragment contacts = contactsTab(tabs);
        contacts.getView().findViewById(R.id.add_contact).performClick();
        Intent addIntent = shadowOf(tabs).getNextStartedActivity();
        assertEquals(AddNewContactActivity.class.getName(), addIntent.getComponent().getClassName());

        ActivityController<AddNewContactActivity> controller = Robolectric.buildActivity(AddNewContactActivity.class, addIntent).setup();
        AddNewContactActivity form = controller.get();
        EditText name = (EditText) form.findViewById(R.id.et_full_name);
        EditText mobile = (EditText) form.findViewById(R.id.et_mobile_number);
        form.findViewById(R.id.save_contact).performClick();
        // Saving with both fields empty flags the name first; the mobile error only appears once a
        // name is given.
        assertNotNull(name.getError());
        name.setText("Chitra Iyer");
        form.findViewById(R.id.save_contact).performClick();
        assertNotNull(mobile.getError());
        assertFalse(form.isFinishing());

        mobile.setText("+91 98000-00003");
        form.findViewById(R.id.save_contact).performClick();
        assertTrue(form.isFinishing());
        // The typed "+91 98000-00003" is stored in the phone book as "+919800000003", spaces and
        // dash removed.
        assertEquals(Arrays.asList("+919800000003"), phoneBook.numbersOf("Chitra Iyer"));
        assertNotNull(storedIdOf("Chitra Iyer"));
        controller.pause().stop().destroy();
        // After the form is destroyed and the looper runs, the contacts tab lists the new contact;
        // it is row 0 because the phone book held no one else.
        idle();
        assertEquals("Chitra Iyer", rowText(contactList(contacts), 0, R.id.contactName));
    }

    /** Job 30: the phone book is synced into the app's table at start and again when it changes. */
    @Test
    public void phoneBookIsSyncedAtStartAndAfterItChanges() throws Exception {
        phoneBook.add("Asha Rao", "+919800000001");
        TabsViewPagerFragmentActivity tabs = JobTestSupport.launchTabs();
        final BaseFragment main = baseFragment(tabs);
        waitUntil(() -> storedIdOf("Asha Rao") != null
                && main.contactSyncTask != null && main.contactSyncTask.getStatus() == AsyncTask.Status.FINISHED);
        assertNull(storedIdOf("Dev Mehta"));

        phoneBook.add("Dev Mehta", "+919800000004");
        // No sync is started here: adding Dev to the phone book must by itself bring him into the
        // table.
        waitUntil(() -> storedIdOf("Dev Mehta") != null && main.contactSyncTask.getStatus() == AsyncTask.Status.FINISHED);
        openTab(tabs, 3);
        ContactsFragment contacts = contactsTab(tabs);
        // tv_all switches to the full list, where Dev follows Asha in name order.
        contacts.getView().findViewById(R.id.tv_all).performClick();
        assertEquals(2, contactList(contacts).getAdapter().getCount());
        assertEquals("Dev Mehta", rowText(contactList(contacts), 1, R.id.contactName));
    }

    /** Job 28: a detail shown without arguments opens as an empty contact. */
    @Test
    public void contactDetailWithoutArgumentsOpensEmpty() throws Exception {
        TabsViewPagerFragmentActivity tabs = JobTestSupport.launchTabs();
        openTab(tabs, 3);
        ContactDetailFragment detail = new ContactDetailFragment();
        // commitNow attaches the detail at once, so its view and list exist for the assertion.
        contactsTab(tabs).getChildFragmentManager().beginTransaction().replace(R.id.fragment_mainLayout, detail).commitNow();
        assertEquals(0, ((ListView) detail.getView().findViewById(R.id.contactsList)).getAdapter().getCount());
    }

    /** Job 29: a value the Intent lacks leaves its field empty; typed text outlives leaving the screen. */
    @Test
    public void addContactFillsOnlyGivenValuesAndKeepsTypedText() throws Exception {
        // Only ccNumberKey is given, so the name field stays empty while the mobile field is
        // filled.
        Intent intent = new Intent(app(), AddNewContactActivity.class).putExtra(AppConfig.ccNumberKey, "+919800000005");
        ActivityController<AddNewContactActivity> controller = Robolectric.buildActivity(AddNewContactActivity.class, intent).setup();
        EditText name = (EditText) controller.get().findViewById(R.id.et_full_name);
        EditText mobile = (EditText) controller.get().findViewById(R.id.et_mobile_number);
        assertEquals("", name.getText().toString());
        assertEquals("+919800000005", mobile.getText().toString());
        name.setText("Esha Pal");
        mobile.setText("+919800000006");
        // The activity is stopped and restarted rather than recreated, and the typed text must
        // survive that.
        controller.pause().stop().restart().resume();
        assertEquals("Esha Pal", name.getText().toString());
        assertEquals("+919800000006", mobile.getText().toString());
    }

    private static void sync() throws Exception {
        // The task is run directly, and the wait below makes each call finish before the test goes
        // on.
        final ContactSyncTask task = new ContactSyncTask(app());
        task.execute();
        waitUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    /** Job 30: a sync closes the phone-book cursors it opens, also past a contact without a name. */
    @Test
    public void syncClosesItsCursorsPastANamelessContact() throws Exception {
        // The nameless contact is added first, so the sync has to get past it to store Asha.
        phoneBook.add(null, "+919800000009");
        phoneBook.add("Asha Rao", "+919800000001");
        sync();
        assertNotNull(storedIdOf("Asha Rao"));
        // The double keeps every cursor it handed out, and each must be closed once the sync ends.
        for (Cursor cursor : phoneBook.cursors) {
            assertTrue(cursor.isClosed());
        }
    }

    /** Job 30: a contact deleted from the phone book leaves the app's table, whatever else changed. */
    @Test
    public void syncDropsContactsDeletedFromThePhoneBook() throws Exception {
        phoneBook.add("Asha Rao", "+919800000001");
        // Four syncs follow: {Asha}, then Asha removed with Bina and Chitra added, then Bina
        // removed with Dev added, then the phone book emptied; after each, the removed contact
        // must be gone from the table.
        sync();
        phoneBook.remove("Asha Rao");
        phoneBook.add("Bina Das", "+919800000002");
        phoneBook.add("Chitra Iyer", "+919800000003");
        sync();
        assertNull(storedIdOf("Asha Rao"));
        assertNotNull(storedIdOf("Chitra Iyer"));
        phoneBook.remove("Bina Das");
        phoneBook.add("Dev Mehta", "+919800000004");
        sync();
        assertNull(storedIdOf("Bina Das"));
        phoneBook.remove("Chitra Iyer");
        phoneBook.remove("Dev Mehta");
        sync();
        assertNull(storedIdOf("Dev Mehta"));
    }
}
