/*
 * Drives the chat screen under Robolectric against a local SIP server and scripted peers, checking
 * sent, failed and resent messages, how a typed recipient number is stored, and incoming messages.
 * Each test starts in setUp from a fresh process with the server, the service and account 1001
 * running, and tearDown stops them. ChatWindow.sipService is a static shared by every chat window,
 * so chat() waits for it to be set before anything is sent. Outcomes are read from the database
 * through status(), which is polled with waitUntil because messages are sent and received off the
 * test thread.
 */
package com.elnovio.wings.ui;

import static com.elnovio.wings.ui.JobTestSupport.app;
import static com.elnovio.wings.ui.JobTestSupport.baseFragment;
import static com.elnovio.wings.ui.JobTestSupport.row;
import static com.elnovio.wings.ui.JobTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elnovio.wings.R;
import com.elnovio.wings.WingsDatabaseHelper;
import com.elnovio.wings.constants.AppConfig;
import com.elnovio.wings.model.Message2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import javax.sip.message.Request;

/** Jobs 23 and 24: sending and receiving chat messages over SIP, the peer on the other end. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    @Before
    public void setUp() throws Exception {
        JobTestSupport.freshProcess();
        // Cleared so that the wait in chat() and in the compose test only ends once a window of
        // this test has bound the service, not on a value left from an earlier test.
        ChatWindow.sipService = null;
        SipTestSupport.startServer();
        SipTestSupport.startService();
        // Peers address their messages to 1001, so this account must exist before any peer sends.
        SipTestSupport.addAccount("1001");
    }

    @After
    public void tearDown() {
        SipTestSupport.tearDown();
    }

    /** Job 23: sent -> 182; to a number that isn't reachable -> 184; resent once it is -> 182. */
    @Test
    public void messageIsSentOrFailsAndIsResent() throws Exception {
        // The peer for 1002 exists before the send, so the message reaches it; 1003 gets its peer
        // only after the first send has failed, which is what makes it unreachable at first.
        final SipPeer peer = SipTestSupport.peer("1002");
        send(chat("1002"), "Hello there");
        waitUntil(() -> "182".equals(status("1002", "Hello there")));
        // The peer's raw MESSAGE content is decoded as UTF-8 and must equal the typed text
        // exactly.
        assertEquals("Hello there", new String(peer.received(Request.MESSAGE).getRawContent(), "UTF-8"));

        ChatWindow other = chat("1003");
        send(other, "Are you there");
        waitUntil(() -> "184".equals(status("1003", "Are you there")));
        final SipPeer late = SipTestSupport.peer("1003");
        ListView list = (ListView) other.findViewById(R.id.message_body_list);
        // Row 1 is where the failed message sits; tapping its status view is the resend, which now
        // reaches the peer created just above.
        row(list, 1).findViewById(R.id.message_status).performClick();
        waitUntil(() -> "182".equals(status("1003", "Are you there")));
        assertEquals("Are you there", new String(late.received(Request.MESSAGE).getRawContent(), "UTF-8"));
    }

    /** Job 23: a new recipient typed with its country code but no plus gets only the plus. */
    @Test
    public void composedRecipientWithItsCountryCodeGetsOnlyThePlus() throws Exception {
        // An empty name with the composing flag "yes" opens a blank compose window, so the
        // recipient comes from et_recipient.
        ChatWindow compose = Robolectric.buildActivity(ChatWindow.class, new Intent(app(), ChatWindow.class)
                .putExtra("name", "").putExtra(AppConfig.isComposingKey, "yes")).setup().get();
        waitUntil(() -> ChatWindow.sipService != null);
        ((EditText) compose.findViewById(R.id.et_recipient)).setText("919800000002");
        send(compose, "Hi");
        // The message is stored under "+919800000002": "919800000002" gets a leading plus and no
        // second 91, otherwise this lookup would return null.
        assertNotNull(status("+919800000002", "Hi"));
    }

    /** Job 23: the dial pad's message button opens the chat of the number typed, its country code taken once. */
    @Test
    public void dialPadMessageToANumberWithItsCountryCode() {
        TabsViewPagerFragmentActivity tabs = JobTestSupport.launchTabs();
        JobTestSupport.openTab(tabs, 2);
        View keypad = baseFragment(tabs).pagerAdapter.getFragmentAt(2).getView();
        int[] keys = {R.id.ll_bt0, R.id.ll_bt1, R.id.ll_bt2, R.id.ll_bt3, R.id.ll_bt4, R.id.ll_bt5, R.id.ll_bt6,
                R.id.ll_bt7, R.id.ll_bt8, R.id.ll_bt9};
        for (char digit : "919800000001".toCharArray()) {
            // digit - '0' turns a character into its key index, e.g. '9' - '0' = 9 selects
            // R.id.ll_bt9, so the array must stay in 0 to 9 order.
            keypad.findViewById(keys[digit - '0']).performClick();
        }
        keypad.findViewById(R.id.message_button).performClick();
        Intent chat = shadowOf(tabs).getNextStartedActivity();
        assertEquals(ChatWindow.class.getName(), chat.getComponent().getClassName());
        // The typed "919800000001" reaches the chat as "+919800000001", one plus added and the 91
        // kept once.
        assertEquals("+919800000001", chat.getStringExtra("name"));
    }

    /** Job 24: a message comes in unread, the badge and the list show it; the open chat shows the next at once. */
    @Test
    public void incomingMessageIsStoredUnreadAndShownInTheOpenChat() throws Exception {
        SipPeer peer = SipTestSupport.peer("1002");
        final TabsViewPagerFragmentActivity tabs = JobTestSupport.launchTabs();
        peer.message("1001", "First");
        // Only the listening tabs screen is open, so the message is stored with the status "191".
        waitUntil(() -> "191".equals(status("1002", "First")));
        final TextView badge = baseFragment(tabs).badgeView;
        waitUntil(() -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString()));
        ListView conversations = ((MessageFragment) baseFragment(tabs).pagerAdapter.getFragmentAt(0)).messageList;
        assertEquals(1, conversations.getAdapter().getCount());

        final ChatWindow chat = chat("1002");
        // Asserted without waiting: opening the chat has already moved First to "192".
        assertEquals("192", status("1002", "First"));
        peer.message("1001", "Second");
        waitUntil(() -> "192".equals(status("1002", "Second")));
        final ListView list = (ListView) chat.findViewById(R.id.message_body_list);
        waitUntil(() -> list.getAdapter().getCount() == 3);
        ImageView presence = (ImageView) chat.findViewById(R.id.iv_presence);
        // The presence icon must be the platform's presence_online drawable, checked by the
        // resource it was created from.
        assertEquals(android.R.drawable.presence_online, shadowOf(presence.getDrawable()).getCreatedFromResId());
    }

    private static ChatWindow chat(String number) throws Exception {
        // Composing "no" opens the existing conversation with number rather than the compose form.
        ChatWindow chat = Robolectric.buildActivity(ChatWindow.class, new Intent(app(), ChatWindow.class)
                .putExtra("name", number).putExtra(AppConfig.isComposingKey, "no")).setup().get();
        waitUntil(() -> ChatWindow.sipService != null);
        return chat;
    }

    private static void send(ChatWindow chat, String body) {
        ((EditText) chat.findViewById(R.id.et_text_body)).setText(body);
        chat.findViewById(R.id.send_message).performClick();
    }

    /** The status of the message with that body in the conversation with number. */
    private static String status(String number, String body) {
        // A new helper each call reads the table as it is now; the first message with that body
        // and a non-null status wins, and null means it isn't stored yet, so waitUntil keeps
        // polling.
        for (Message2 message : new WingsDatabaseHelper(app()).getMessagesFromNumber(number)) {
            if (body.equals(message.body) && message.status != null) {
                return message.status;
            }
        }
        return null;
    }
}
