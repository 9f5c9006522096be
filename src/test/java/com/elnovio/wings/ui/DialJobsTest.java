/*
 * Drives the dial pad and the codecs screen against a test SIP server, then reads the INVITE that
 * the second account, 1002, receives and the call handed to the in-call screen. Each test starts
 * from a reset process with account 1001 added and peer 1002 listening. The tabs screen is
 * launched by the first dial and reused for later dials in the same test. Each check follows the
 * same order: press the buttons, run the main looper, wait for the INVITE, then wait for the
 * in-call screen's intent.
 */
package com.elnovio.wings.ui;

import static com.elnovio.wings.ui.JobTestSupport.app;
import static com.elnovio.wings.ui.JobTestSupport.baseFragment;
import static com.elnovio.wings.ui.JobTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListFragment;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.elnovio.wings.R;
import com.elnovio.wings.utility.AppUtils;
import com.normetix.api.SipCallSession;
import com.normetix.service.SipService;
import com.normetix.ui.incall.InCallActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import javax.sip.address.SipURI;
import javax.sip.message.Request;

/** Jobs 11, 14 and 15: audio codecs and calls from the dial pad, the peer being called. */
@RunWith(RobolectricTestRunner.class)
public class DialJobsTest {

    /**
     * Peer 1002 records the requests sent to it; invite() polls it until an INVITE has arrived.
     */
    private SipPeer callee;
    /**
     * Null until the first dial() launches the screen, so keypad() and text() work only after a
     * dial in the same test.
     */
    private TabsViewPagerFragmentActivity tabs;

    @Before
    public void setUp() throws Exception {
        // Static app state is reset before the server, service and account are set up, so nothing
        // left by an earlier test in this JVM carries over.
        JobTestSupport.freshProcess();
        SipTestSupport.startServer();
        SipTestSupport.startService();
        SipTestSupport.addAccount("1001");
        callee = SipTestSupport.peer("1002");
    }

    @After
    public void tearDown() {
        SipTestSupport.tearDown();
    }

    /** Job 11: a codec turned off on the codecs screen is no longer offered in calls. */
    @Test
    public void codecTurnedOffIsNotOffered() throws Exception {
        AudioCodecsActivity codecs = Robolectric.buildActivity(AudioCodecsActivity.class).setup().get();
        ListView list = ((ListFragment) codecs.getFragmentManager().findFragmentById(R.id.fragment)).getListView();
        // The test checks that row 1 is PCMA before tapping it, so the tap turns off that codec
        // and no other; PCMU stays on and must still be offered as PCMU/8000.
        assertEquals("PCMA", list.getAdapter().getItem(1));
        assertTrue(list.isItemChecked(1));
        JobTestSupport.tapRow(list, 1);
        assertFalse(list.isItemChecked(1));

        dial("1002", R.id.btncallAct);
        String offer = sdp(invite());
        assertTrue(offer.contains("PCMU/8000"));
        assertFalse(offer.contains("PCMA"));
    }

    /** Job 14: an empty or one-digit number gets its message; a number is called and the in-call screen opens. */
    @Test
    public void dialPadChecksTheNumberThenCallsIt() throws Exception {
        // An empty number types no digits and presses only the call button.
        dial("", R.id.btncallAct);
        assertEquals(text(R.string.string_enter_mobile), ShadowToast.getTextOfLatestToast());
        dial("1", R.id.btncallAct);
        assertEquals(text(R.string.string_enter_valid_num), ShadowToast.getTextOfLatestToast());
        // The field still holds "1" from the previous dial; it is cleared so the next dial types
        // 1002 and not 11002.
        keypad().findViewById(R.id.ll_clear).performClick();

        dial("1002", R.id.btncallAct);
        Request invite = invite();
        assertEquals("1002", ((SipURI) invite.getRequestURI()).getUser());
        // A voice call from the call button must carry no video media line in its SDP.
        assertFalse(sdp(invite).contains("m=video"));
        SipCallSession call = inCallSession();
        assertEquals("<sip:1002@127.0.0.1>", call.remoteContact);
        assertFalse(call.isIncoming());
    }

    /** Job 15: a video call offers video. */
    @Test
    public void videoCallFromTheDialPad() throws Exception {
        dial("1002", R.id.video_call_button);
        assertTrue(sdp(invite()).contains("m=video"));
        assertTrue(inCallSession().mediaHasVideo());
    }

    private View keypad() {
        // The keypad is page 2 of the pager, the same index openTab uses for the keypad tab.
        return ((NewKeypadFragmentView) baseFragment(tabs).pagerAdapter.getFragmentAt(2)).getView();
    }

    /** Types the number on the dial pad of the main tabs and presses the button. */
    private void dial(String number, int button) throws Exception {
        // The screen is launched once per test; the wait covers the static sipService, which
        // freshProcess set to null, being filled by this test's service binding.
        if (tabs == null) {
            tabs = JobTestSupport.launchTabs();
            waitUntil(() -> TabsViewPagerFragmentActivity.sipService != null);
        }
        // The array is indexed by digit value: for '7', '7' - '0' gives 7, which selects ll_bt7.
        // Any character that is not a digit falls outside the array.
        int[] keys = {R.id.ll_bt0, R.id.ll_bt1, R.id.ll_bt2, R.id.ll_bt3, R.id.ll_bt4, R.id.ll_bt5, R.id.ll_bt6,
                R.id.ll_bt7, R.id.ll_bt8, R.id.ll_bt9};
        for (char digit : number.toCharArray()) {
            keypad().findViewById(keys[digit - '0']).performClick();
        }
        keypad().findViewById(button).performClick();
        // Runs the work that the clicks posted to the main thread before the caller asserts
        // anything.
        JobTestSupport.idle();
    }

    private String text(int id) {
        // Resolves the string through the app's own localisation, so it compares equal to the
        // toast text the screen showed.
        return AppUtils.getLocalizedString(tabs, tabs.getString(id));
    }

    private Request invite() throws Exception {
        // The wait only checks for the INVITE, so the request is read from the peer again
        // afterwards.
        waitUntil(() -> callee.received(Request.INVITE) != null);
        return callee.received(Request.INVITE);
    }

    private static String sdp(Request request) throws Exception {
        // The raw body of the INVITE is its SDP, decoded as UTF-8 so the tests can search it for
        // codec and media lines.
        return new String(request.getRawContent(), "UTF-8");
    }

    /** The call handed to the in-call screen that SipService started. */
    private static SipCallSession inCallSession() throws Exception {
        // A one-element array lets the lambda hand back the intent it found.
        final Intent[] started = new Intent[1];
        waitUntil(() -> {
            Intent next = shadowOf(app()).getNextStartedActivity();
            // Activities other than InCallActivity are skipped. Each getNextStartedActivity call
            // removes the intent from the queue, so skipped intents are gone.
            while (next != null && !InCallActivity.class.getName().equals(next.getComponent().getClassName())) {
                next = shadowOf(app()).getNextStartedActivity();
            }
            // The intent is stored and tested in one step; a null keeps waitUntil polling.
            return (started[0] = next) != null;
        });
        return started[0].getParcelableExtra(SipService.EXTRA_CALL_INFO);
    }
}
