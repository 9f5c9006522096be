/*
 * Drives NewKeypadFragmentView's call-log list with four log entries for three numbers. setUp
 * resets AppPreferences, writes the log through SipContactDb, and attaches the fragment to a
 * FragmentActivity. It then hands the fragment the log grouped by number and idles the main looper
 * so the list is filled. The tests read rows straight from the adapter, and they type into the
 * fragment's number field to check the filter.
 */
package com.elnovio.wings.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elnovio.wings.R;
import com.elnovio.wings.constants.AppConfig;
import com.elnovio.wings.ui.NewKeypadFragmentView;
import com.elnovio.wings.utility.AppPreferences;
import com.normetix.db.SipContactDb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The recent calls under the dial pad (job 19), as the keypad page fills them from the call log. */
@RunWith(RobolectricTestRunner.class)
public class KeypadCallLogAdapterTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private NewKeypadFragmentView keypad;
    private ListView history;

    @Before
    public void setUp() {
        // Clearing the static instance lets each test start from a fresh preferences object
        // instead of one left by an earlier test.
        AppPreferences.instance = null;
        AppPreferences.getInstance(context);
        long now = System.currentTimeMillis();
        SipContactDb log = new SipContactDb(context);
        // Times are offset from now so the order is fixed: 1003 is oldest, then 1002, 1004, and
        // 1002 again as the newest.
        log.addCallLog("1003", "Bina Das", AppConfig.CALL_MISSED, now - 3000, 0);
        log.addCallLog("1002", "", AppConfig.CALL_OUTGOING, now - 2000, 30);
        log.addCallLog("1004", "", AppConfig.VIDEO_CALL_MISSED, now - 1500, 0);
        log.addCallLog("1002", "", AppConfig.CALL_INCOMING, now - 1000, 12);

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        keypad = new NewKeypadFragmentView();
        // commitNow attaches the fragment synchronously, so its view exists for the lookup below.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, keypad).commitNow();
        keypad.showCallLogs(log.getCallLogsByNumber());
        // Idling runs the posted work, so the list has its adapter and rows before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        history = (ListView) keypad.getView().findViewById(R.id.lv_call_logs);
    }

    /** One row per number, newest first: a stored name is shown without "add to contacts", a bare number with it; video calls are marked. */
    @Test
    public void rowsShowEachNumberOnceWithItsName() {
        // Four entries collapse to three rows because 1002 appears twice; its newest call puts it
        // first.
        assertEquals(3, history.getAdapter().getCount());
        View latest = row(0);
        assertEquals("1002", text(latest, R.id.call_user_name));
        // A row with no stored name shows the add-to-contacts text in its status line and shows
        // the add button.
        assertEquals(context.getString(R.string.string_add_to_contacts), text(latest, R.id.call_status));
        assertEquals(View.VISIBLE, latest.findViewById(R.id.add_contact).getVisibility());
        assertEquals(View.GONE, latest.findViewById(R.id.isvideo).getVisibility());

        // The only call from 1004 was a missed video call, so its video marker shows.
        assertEquals("1004", text(row(1), R.id.call_user_name));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.isvideo).getVisibility());

        View named = row(2);
        assertEquals("Bina Das", text(named, R.id.call_user_name));
        // A named row puts the name in the title and the number in the status line.
        assertEquals("1003", text(named, R.id.call_status));
        assertEquals(View.GONE, named.findViewById(R.id.add_contact).getVisibility());
    }

    /** Text in the number field also matches the stored name, case ignored, and a row picked then is that row's number; cleared, all rows come back. */
    @Test
    public void filterMatchesTheStoredName() {
        // The upper-case input still matches the stored name, whose letters differ in case.
        keypad.numberField.setText("BINA");
        assertEquals(1, history.getAdapter().getCount());
        assertEquals("Bina Das", text(row(0), R.id.call_user_name));
        // Clicking the filtered row writes that row's number, 1003, into the field.
        history.performItemClick(row(0), 0, 0);
        assertEquals("1003", keypad.numberField.getText().toString());
        keypad.numberField.setText("");
        // Clearing the field removes the filter and brings back all three rows.
        assertEquals(3, history.getAdapter().getCount());
    }

    private View row(int position) {
        // A fresh row view is built on each call, with no view passed in for reuse, so each call
        // reflects the adapter's current data.
        return history.getAdapter().getView(position, null, history);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
