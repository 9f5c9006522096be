package com.normetix.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.elnovio.wings.constants.AppConfig;
import com.elnovio.wings.model.MessageRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

/** The call log the call tab and the dial-pad history show. */
@RunWith(RobolectricTestRunner.class)
public class SipContactDbTest {

    /** Calls group by number, groups and calls newest first (ties: last stored first), type, length and name kept; the row ids delete a whole number. */
    @Test
    public void callsGroupByNumberNewestFirst() {
        SipContactDb log = new SipContactDb(RuntimeEnvironment.getApplication());
        long now = System.currentTimeMillis();
        log.addCallLog("1002", "", AppConfig.CALL_OUTGOING, now - 3000, 30);
        log.addCallLog("1003", "Bina Das", AppConfig.CALL_MISSED, now - 2000, 0);
        log.addCallLog("1002", "", AppConfig.CALL_INCOMING, now - 1000, 12);
        log.addCallLog("1005", "", AppConfig.VIDEO_CALL_MISSED, now, 0);
        log.addCallLog("1005", "", AppConfig.VIDEO_CALL_OUTGOING, now, 5);

        LinkedHashMap<String, ArrayList<MessageRecord>> calls = log.getCallLogsByNumber();
        assertEquals(Arrays.asList("1005", "1002", "1003"), new ArrayList<String>(calls.keySet()));
        ArrayList<MessageRecord> twice = calls.get("1002");
        assertEquals(2, twice.size());
        assertEquals(AppConfig.CALL_INCOMING, twice.get(0).state);
        assertEquals(now - 1000, twice.get(0).timestamp);
        assertEquals(12, twice.get(0).deliveredAt);
        assertEquals(AppConfig.CALL_OUTGOING, twice.get(1).state);
        assertEquals("1002", twice.get(1).messageId);
        assertNull(twice.get(0).chatJid);
        assertEquals("Bina Das", calls.get("1003").get(0).chatJid);
        assertEquals(AppConfig.VIDEO_CALL_OUTGOING, calls.get("1005").get(0).state);
        assertEquals(AppConfig.VIDEO_CALL_MISSED, calls.get("1005").get(1).state);

        for (MessageRecord call : twice) {
            log.deleteCallLog(call.body);
        }
        assertEquals(3, log.getCallLogCount());
        calls = log.getCallLogsByNumber();
        assertFalse(calls.containsKey("1002"));
        assertEquals(2, calls.get("1005").size());
    }
}
