/*
 * Drives a real SipService through its binder against a local SIP server, placing outgoing calls
 * from account 1001 that are never answered, then checks the service's call list, the call log and
 * the last call-changed broadcast. setUp must run in this order: server first, then the service,
 * then the account added by QR code and registered, and only then the binder and the account id
 * are fetched. tearDown stops the service, the peers and the servers.
 */
package com.elnovio.wings.ui;

import static com.elnovio.wings.ui.JobTestSupport.app;
import static com.elnovio.wings.ui.JobTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.elnovio.wings.constants.AppConfig;
import com.elnovio.wings.model.MessageRecord;
import com.normetix.api.ISipService;
import com.normetix.api.SipCallSession;
import com.normetix.api.SipProfile;
import com.normetix.db.SipContactDb;
import com.normetix.service.SipService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import javax.sip.message.Request;

/**
 * SipService's calls that end before they are answered (kept in this package for the stand-in
 * server and the peer of the job tests).
 */
@RunWith(RobolectricTestRunner.class)
public class SipServiceTest {

    private ISipService sip;
    private int accId;

    @Before
    public void setUp() throws Exception {
        JobTestSupport.freshProcess();
        SipTestSupport.startServer();
        SipService service = SipTestSupport.startService();
        SipTestSupport.addAccount("1001");
        sip = ISipService.Stub.asInterface(service.onBind(new Intent()));
        // setUp added exactly one account, so the first entry of getAccounts supplies the id, cast
        // to int, that every makeCallWithOptions call here passes.
        accId = (int) SipProfile.getAccounts(app(), false, null).get(0).u;
    }

    @After
    public void tearDown() {
        SipTestSupport.tearDown();
    }

    /** A callee the server doesn't know (404) and a call hung up while ringing (CANCEL) both end the call and log it as outgoing, 0 s. */
    @Test
    public void unansweredOutgoingCallsEndAndAreLogged() throws Exception {
        final SipContactDb log = new SipContactDb(app());
        sip.makeCallWithOptions("1003", accId, null);
        // No peer registers as 1003 in this test, and the service keeps no call list to poll for
        // the end of such a call, so the wait polls until one call-log row has been written.
        waitUntil(() -> log.getCallLogCount() == 1);
        assertEquals(0, sip.getCalls().length);
        assertOnlyCall(log.getCallLogsByNumber().get("1003"), AppConfig.CALL_OUTGOING);
        assertEquals(SipCallSession.STATE_DISCONNECTED, lastCallState());

        // Registering a peer as 1002 lets the second call reach STATE_EARLY, the ringing state
        // that the hangup must interrupt.
        final SipPeer callee = SipTestSupport.peer("1002");
        sip.makeCallWithOptions("1002", accId, null);
        waitUntil(() -> sip.getCalls().length == 1 && sip.getCalls()[0].callState == SipCallSession.STATE_EARLY);
        // Hanging up while early has to make the peer receive a CANCEL, and the wait also requires
        // a second log row, so both sides of the ending are seen before the asserts run.
        sip.hangup(sip.getCalls()[0].callId, 0);
        waitUntil(() -> callee.received(Request.CANCEL) != null && log.getCallLogCount() == 2);
        assertEquals(0, sip.getCalls().length);
        assertOnlyCall(log.getCallLogsByNumber().get("1002"), AppConfig.CALL_OUTGOING);
    }

    /**
     * Each number must appear in the log exactly once, with the given type in state and 0 in
     * deliveredAt, the 0 s the test's comment speaks of.
     */
    private static void assertOnlyCall(List<MessageRecord> calls, int type) {
        assertEquals(1, calls.size());
        assertEquals(type, calls.get(0).state);
        assertEquals(0, calls.get(0).deliveredAt);
    }

    /** The call state in the last call-changed broadcast. */
    private static int lastCallState() {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // The scan runs from the newest broadcast backwards, so the first call-changed match is
        // the latest one; -1 is returned when none was sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (SipService.ACTION_CALL_CHANGED.equals(sent.get(i).getAction())) {
                SipCallSession call = sent.get(i).getParcelableExtra(SipService.EXTRA_CALL_INFO);
                return call.callState;
            }
        }
        return -1;
    }
}
