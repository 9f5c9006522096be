/*
 * Fills the app's database through WingsDatabaseHelper, then opens the message tab or the contact
 * picker and checks their rows, badges, search results and the chat intents that taps start.
 * Stored rows must be in place before a screen is built, because the screens load them on startup.
 * Rows are read by building views straight from the list's adapter. The two shared static helpers
 * let the picker search check run against any picker activity.
 */
package com.elnovio.wings.ui;

import static com.elnovio.wings.ui.JobTestSupport.app;
import static com.elnovio.wings.ui.JobTestSupport.baseFragment;
import static com.elnovio.wings.ui.JobTestSupport.openTab;
import static com.elnovio.wings.ui.JobTestSupport.row;
import static com.elnovio.wings.ui.JobTestSupport.rowText;
import static com.elnovio.wings.ui.JobTestSupport.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elnovio.wings.R;
import com.elnovio.wings.WingsDatabaseHelper;
import com.elnovio.wings.constants.AppConfig;
import com.elnovio.wings.model.ContactRecord;
import com.elnovio.wings.model.Message2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Jobs 25 and 26: the conversation list and picking a contact to chat with. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {

    @Before
    public void setUp() {
        JobTestSupport.freshProcess();
    }

    /** Job 25: from stored messages, one row per number with its unread count; rows open chats. */
    @Test
    public void conversationListShowsEachNumberWithUnreadCountAndOpensItsChat() {
        WingsDatabaseHelper store = new WingsDatabaseHelper(app());
        // Two incoming messages come from ...001 and one with direction "2" from ...002. The test
        // expects the tab badge to read 1, and ...001's row to show 2 unread.
        store.insertMessage(new Message2("1", AppConfig.directionIncoming, "+919800000001", "151", "Hello", "10-3-2025", "10:30", "", "191"));
        store.insertMessage(new Message2("2", AppConfig.directionIncoming, "+919800000001", "151", "Call me", "10-3-2025", "10:31", "", "191"));
        store.insertMessage(new Message2("3", "2", "+919800000002", "151", "On my way", "10-3-2025", "10:32", "", "182"));

        TabsViewPagerFragmentActivity tabs = JobTestSupport.launchTabs();
        openTab(tabs, 0);
        TextView tabBadge = (TextView) baseFragment(tabs).messageTabView.findViewById(R.id.badge_count);
        assertEquals(View.VISIBLE, tabBadge.getVisibility());
        assertEquals("1", tabBadge.getText().toString());

        MessageFragment messages = (MessageFragment) baseFragment(tabs).pagerAdapter.getFragmentAt(0);
        ListView list = (ListView) messages.getView().findViewById(R.id.recent_message_list);
        assertEquals(2, list.getAdapter().getCount());
        // The test does not fix the row order, so it finds the ...001 row by its text: unread is 0
        // if row 0 shows ...001 and 1 otherwise, and the other row is 1 - unread.
        int unread = rowText(list, 0, R.id.message_through).equals("+919800000001") ? 0 : 1;
        assertEquals("+919800000001", rowText(list, unread, R.id.message_through));
        assertEquals("2", rowText(list, unread, R.id.badge_count));
        assertEquals("+919800000002", rowText(list, 1 - unread, R.id.message_through));
        assertEquals("On my way", rowText(list, 1 - unread, R.id.message_body));

        // Tapping a conversation opens ChatWindow with the number as "name" and the composing flag
        // "no"; the compose button below sets "yes".
        tapRow(list, unread);
        Intent chat = shadowOf(tabs).getNextStartedActivity();
        assertEquals(ChatWindow.class.getName(), chat.getComponent().getClassName());
        assertEquals("+919800000001", chat.getStringExtra("name"));
        assertEquals("no", chat.getStringExtra(AppConfig.isComposingKey));

        messages.getView().findViewById(R.id.compose_new_message).performClick();
        Intent compose = shadowOf(tabs).getNextStartedActivity();
        assertEquals(ChatWindow.class.getName(), compose.getComponent().getClassName());
        assertEquals("yes", compose.getStringExtra(AppConfig.isComposingKey));
    }

    /** Job 26: the picker lists the contacts, its WINGS tab only WINGS ones; a tap opens that chat. */
    @Test
    public void contactSelectorOpensAChatWithTheContactTapped() {
        WingsDatabaseHelper store = new WingsDatabaseHelper(app());
        // Asha has no server number and Bina has 1002, so only Bina belongs in the WINGS tab.
        store.applyContactAction("tbl_contact", WingsDatabaseHelper.actionInsert, contact("1", "Asha Rao", "+919800000001", null));
        store.applyContactAction("tbl_contact", WingsDatabaseHelper.actionInsert, contact("2", "Bina Das", "+919800000002", "1002"));

        ContactSelector selector = Robolectric.buildActivity(ContactSelector.class).setup().get();
        // Moves the looper clock on by one second so delayed loading work runs before the list is
        // read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ListView list = (ListView) selector.findViewById(R.id.call_listView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Asha Rao", rowText(list, 0, R.id.contactName));

        // Here tv_missed is the picker's WINGS tab, whatever its id says.
        selector.findViewById(R.id.tv_missed).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Bina Das", rowText(list, 0, R.id.contactName));
        tapRow(list, 0);
        Intent chat = shadowOf(selector).getNextStartedActivity();
        assertEquals(ChatWindow.class.getName(), chat.getComponent().getClassName());
        assertEquals("+919800000002", chat.getStringExtra("name"));
        // After opening the chat, the picker finishes itself.
        assertTrue(selector.isFinishing());
    }

    /** Job 26: the picker's search lists a contact once under its letter; a picker closed at once leaves no receiver. */
    @Test
    public void contactSelectorSearchListsEachMatchOnceUnderItsLetter() {
        storeTwoContactsOneWithTwoNumbers();

        // A picker taken through its whole lifecycle must leave no receiver registered for the
        // "contactSync" action.
        Robolectric.buildActivity(ContactSelector.class).setup().pause().stop().destroy();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(shadowOf(app()).getReceiversForIntent(new Intent("contactSync")).isEmpty());

        assertSearchListsEachMatchOnceUnderItsLetter(Robolectric.buildActivity(ContactSelector.class).setup().get());
    }

    static void storeTwoContactsOneWithTwoNumbers() {
        WingsDatabaseHelper store = new WingsDatabaseHelper(app());
        ContactRecord asha = contact("1", "Asha Rao", "+919800000001", null);
        // The number is added to the mutable list that contact() builds, giving Asha two numbers.
        asha.phoneNumbers.add("+919800000011");
        store.applyContactAction("tbl_contact", WingsDatabaseHelper.actionInsert, asha);
        store.applyContactAction("tbl_contact", WingsDatabaseHelper.actionInsert, contact("2", "Bina Das", "+919800000002", null));
    }

    /** A picker's search by digits of Asha's two numbers lists her once; "bin" shows Bina under her letter. */
    static void assertSearchListsEachMatchOnceUnderItsLetter(Activity selector) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ListView list = (ListView) selector.findViewById(R.id.call_listView);
        EditText search = (EditText) selector.findViewById(R.id.searchBar);
        // "0000001" appears in both +919800000001 and +919800000011, but not in Bina's
        // +919800000002, so a count of 1 shows that Asha is listed once and not once per number.
        search.setText("0000001");
        assertEquals(1, list.getAdapter().getCount());
        search.setText("bin");
        // "bin" matches only Bina, and her row shows the letter header "B".
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.tv_char).getVisibility());
        assertEquals("B", rowText(list, 0, R.id.tv_char));
    }

    static ContactRecord contact(String id, String name, String number, String wingsId) {
        ContactRecord record = new ContactRecord();
        record.contactId = id;
        record.displayName = name;
        // Copied into an ArrayList because Arrays.asList alone is fixed-size and the add in
        // storeTwoContactsOneWithTwoNumbers would throw.
        record.phoneNumbers = new ArrayList<>(Arrays.asList(number));
        // A null wingsId leaves the contact out of the picker's WINGS tab, as the contactSelector
        // test shows for Asha.
        record.serverNumber = wingsId;
        return record;
    }
}
