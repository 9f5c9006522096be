/*
 * Covers the in-call screen, the call log tab, the dial pad's history filter, speed dial and tel:
 * links by driving activities and fragments directly, with real SIP traffic wherever a call is
 * involved. Call tests run startSip (server, service, account 1001) and use SipPeer clients for
 * the other parties. inCallScreen waits for the request to start InCallActivity and builds the
 * screen from that intent. The other tests seed SipContactDb or WingsDatabaseHelper and read the
 * UI back through the JobTestSupport helpers. Call requests are read back as broadcast intents
 * that carry permission_name, which callRequests collects.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.elnovio.wings.R;
import com.elnovio.wings.WingsDatabaseHelper;
import com.elnovio.wings.constants.AppConfig;
import com.elnovio.wings.utility.AppPreferences;
import com.normetix.db.SipContactDb;
import com.normetix.ui.incall.F5InCallAnswerControls;
import com.normetix.ui.incall.InCallActivity;
import com.normetix.ui.incall.PickupKeypadSipUri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.sip.message.Request;

/** Jobs 16 to 21: the in-call screen, the call log, the dial-pad history, speed dial, tel: links. */
@RunWith(RobolectricTestRunner.class)
public class CallScreenJobsTest {

    @Before
    public void setUp() {
        JobTestSupport.freshProcess();
        // InCallActivity's toggle flags are static and outlive a test; clearing them keeps one
        // test's speaker or mute state out of the next.
        InCallActivity.isSpeakerOn = false;
        InCallActivity.isMuteOn = false;
        InCallActivity.isRecordingOn = false;
        InCallActivity.isDialpadOn = false;
    }

    @After
    public void tearDown() {
        SipTestSupport.tearDown();
    }

    /** Job 16: after the main screen was left and opened again, an incoming call rings; answered it is connected; declined the caller is refused and it is missed. */
    @Test
    public void incomingCallRingsAndIsAnsweredOrDeclined() throws Exception {
        startSip();
        // The first tab screen is fully destroyed and a new one launched, so the incoming call has
        // to reach a screen that was opened again.
        JobTestSupport.startTabs().pause().stop().destroy();
        JobTestSupport.launchTabs();
        SipPeer caller = SipTestSupport.peer("1002");

        caller.call("1001");
        InCallActivity screen = inCallScreen();
        View answerControls = answerControls(screen);
        assertEquals(View.VISIBLE, answerControls.getVisibility());
        // On an incoming call, the answer controls are shown with one child.
        assertEquals(1, ((ViewGroup) answerControls).getChildCount());
        assertEquals(screen.getString(R.string.call_state_incoming), text(screen, R.id.call_status_text));
        assertEquals("SIP/1001 : ", text(screen, R.id.contact_name_display_name));
        screen.findViewById(R.id.ll_answer).performClick();
        // Answering sends 200 to the caller; the elapsed-time view then appears and the answer
        // controls are hidden.
        waitUntil(() -> caller.lastStatus == 200);
        waitUntil(() -> screen.findViewById(R.id.elapsedTime).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, answerControls.getVisibility());
        // The caller's hang-up alone ends the call and finishes the screen.
        caller.bye();
        waitUntil(screen::isFinishing);

        caller.call("1001");
        InCallActivity second = inCallScreen();
        second.findViewById(R.id.ll_decline).performClick();
        // Declining answers the caller with 603.
        waitUntil(() -> caller.lastStatus == 603);
        waitUntil(second::isFinishing);
        // Both calls are logged, and the first entry listed for 1002 has the missed state.
        waitUntil(() -> new SipContactDb(app()).getCallLogCount() == 2);
        assertEquals(AppConfig.CALL_MISSED, new SipContactDb(app()).getCallLogsByNumber().get("1002").get(0).state);
    }

    /** Job 17: a call from the dial pad; mute and speaker flip; add call (holding the first) reaches a second peer; participants, merge; hang up ends both. */
    @Test
    public void inCallMuteSpeakerAddCallAndHangUp() throws Exception {
        startSip();
        SipPeer callee = SipTestSupport.peer("1002");
        SipPeer third = SipTestSupport.peer("1003");
        TabsViewPagerFragmentActivity tabs = JobTestSupport.launchTabs();
        // Dialing needs the bound service, which the tab screen holds in a static field once
        // bound.
        waitUntil(() -> TabsViewPagerFragmentActivity.sipService != null);
        View keypad = keypad(tabs).getView();
        // Types 1002 on the keypad and then presses call.
        for (int key : new int[]{R.id.ll_bt1, R.id.ll_bt0, R.id.ll_bt0, R.id.ll_bt2}) {
            keypad.findViewById(key).performClick();
        }
        keypad.findViewById(R.id.btncallAct).performClick();

        InCallActivity screen = inCallScreen();
        waitUntil(() -> callee.received(Request.INVITE) != null);
        callee.answer();
        waitUntil(() -> screen.findViewById(R.id.elapsedTime).getVisibility() == View.VISIBLE);

        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // Mute and speaker each flip the audio manager (mute also sets the static flag), and a
        // second tap restores them.
        screen.findViewById(R.id.Mute).performClick();
        assertTrue(audio.isMicrophoneMute());
        assertTrue(InCallActivity.isMuteOn);
        screen.findViewById(R.id.Mute).performClick();
        assertFalse(audio.isMicrophoneMute());
        screen.findViewById(R.id.viewSpeaker).performClick();
        assertTrue(audio.isSpeakerphoneOn());
        screen.findViewById(R.id.viewSpeaker).performClick();
        assertFalse(audio.isSpeakerphoneOn());

        screen.findViewById(R.id.viewAddCall).performClick();
        // Add call opens the digit picker for a result instead of dialing at once.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PickupKeypadSipUri.class.getName(), pick.intent.getComponent().getClassName());
        PickupKeypadSipUri keys = Robolectric.buildActivity(PickupKeypadSipUri.class, pick.intent).setup().get();
        for (int key : new int[]{R.id.ll_bt1, R.id.ll_bt0, R.id.ll_bt0, R.id.ll_bt3}) {
            keys.findViewById(key).performClick();
        }
        keys.findViewById(R.id.dialButton).performClick();
        // The picker ends with OK and its result intent, which is handed back to the call screen.
        assertEquals(Activity.RESULT_OK, shadowOf(keys).getResultCode());
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(keys).getResultIntent());
        // Adding a call puts 1002 on hold first: a second INVITE to it whose SDP says sendonly.
        waitUntil(() -> invites(callee).size() == 2 && sdp(invites(callee).get(1)).contains("a=sendonly"));
        waitUntil(() -> third.received(Request.INVITE) != null);
        third.answer();
        // Once the third party answers, the merge control appears and the title counts two people.
        waitUntil(() -> screen.findViewById(R.id.viewMergeCall).getVisibility() == View.VISIBLE);
        assertEquals("2 PEOPLE", text(screen, R.id.contact_name_display_name));
        // The info button shows the participants list; back-to-conference shows the merge control
        // again.
        screen.findViewById(R.id.info_button).performClick();
        ListView participants = (ListView) screen.findViewById(R.id.conference_call);
        assertTrue(participants.isShown());
        assertEquals(2, participants.getAdapter().getCount());
        screen.findViewById(R.id.backToConference).performClick();
        assertTrue(screen.findViewById(R.id.viewMergeCall).isShown());
        screen.findViewById(R.id.viewMergeCall).performClick();
        // Merging resumes the held party with a third INVITE whose SDP says sendrecv.
        waitUntil(() -> invites(callee).size() == 3 && sdp(invites(callee).get(2)).contains("a=sendrecv"));

        // One end tap sends BYE to both peers, finishes the screen and leaves the speaker off.
        screen.findViewById(R.id.endButton).performClick();
        waitUntil(() -> callee.received(Request.BYE) != null && third.received(Request.BYE) != null);
        waitUntil(screen::isFinishing);
        assertFalse(InCallActivity.isSpeakerOn);
    }

    /** Job 17: a participant who leaves a call of two drops off the participants list. */
    @Test
    public void participantWhoLeavesDropsOffTheList() throws Exception {
        startSip();
        SipPeer caller = SipTestSupport.peer("1002");
        SipPeer third = SipTestSupport.peer("1003");
        caller.call("1001");
        InCallActivity screen = inCallScreen();
        screen.findViewById(R.id.ll_answer).performClick();
        waitUntil(() -> caller.lastStatus == 200);
        screen.findViewById(R.id.viewAddCall).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        // The picker is not built here; the call screen is handed a result carrying 1003 directly.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_PHONE_NUMBER, "1003"));
        waitUntil(() -> third.received(Request.INVITE) != null);
        third.answer();
        screen.findViewById(R.id.info_button).performClick();
        ListView participants = (ListView) screen.findViewById(R.id.conference_call);
        // The list may have no adapter until the screen updates, hence the null check inside the
        // wait.
        waitUntil(() -> participants.getAdapter() != null && participants.getAdapter().getCount() == 2);
        // When 1003 hangs up, the list drops to one while the call with 1002 continues.
        third.bye();
        waitUntil(() -> participants.getAdapter().getCount() == 1);
        caller.bye();
        waitUntil(screen::isFinishing);
    }

    /** Job 18: the call log tab lists all and missed calls, redials, shows a contact's calls, deletes one, clears all. */
    @Test
    public void callLogTabListsRedialsDeletesAndClears() {
        long now = System.currentTimeMillis();
        SipContactDb log = new SipContactDb(app());
        // Four entries one second apart, oldest first; the list shows the newest first, so 1005
        // leads, and the missed view keeps only the voice and the video missed calls.
        log.addCallLog("1002", "", AppConfig.CALL_OUTGOING, now - 4000, 30);
        log.addCallLog("1003", "", AppConfig.CALL_MISSED, now - 3000, 0);
        log.addCallLog("1004", "", AppConfig.VIDEO_CALL_MISSED, now - 2000, 0);
        log.addCallLog("1005", "", AppConfig.VIDEO_CALL_OUTGOING, now - 1000, 12);

        TabsViewPagerFragmentActivity tabs = JobTestSupport.launchTabs();
        openTab(tabs, 1);
        CallsFragment calls = (CallsFragment) baseFragment(tabs).pagerAdapter.getFragmentAt(1);
        ListView list = (ListView) calls.getView().findViewById(R.id.call_listView);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("1005", rowText(list, 0, R.id.call_user_name));

        calls.getView().findViewById(R.id.tv_missed).performClick();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("1004", rowText(list, 0, R.id.call_user_name));
        assertEquals("1003", rowText(list, 1, R.id.call_user_name));

        calls.getView().findViewById(R.id.tv_all).performClick();
        // Row 3 is the oldest entry, 1002; tapping it requests an audio call (permission_name auc)
        // with that number as mobile.
        tapRow(list, 3);
        Intent redial = lastCallRequest();
        assertEquals("1002", redial.getStringExtra("mobile"));
        assertEquals("auc", redial.getStringExtra("permission_name"));

        // The user-info control opens a detail fragment in the child fragment manager; its second
        // child shows the number.
        row(list, 3).findViewById(R.id.userInfo).performClick();
        idle();
        View detail = calls.getChildFragmentManager().findFragmentById(R.id.fragment_mainLayout).getView();
        assertTrue(detail instanceof ViewGroup);
        assertEquals("1002", ((TextView) ((ViewGroup) detail).getChildAt(1)).getText().toString());
        // Popping the detail returns to the list.
        calls.getChildFragmentManager().popBackStackImmediate();

        // After this sequence of edit and filter taps, the test expects the delete control on the
        // first row to be visible.
        calls.getView().findViewById(R.id.edit).performClick();
        calls.getView().findViewById(R.id.tv_missed).performClick();
        calls.getView().findViewById(R.id.tv_all).performClick();
        calls.getView().findViewById(R.id.edit).performClick();
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.deleteLog).getVisibility());
        // Deleting the newest row removes it from both the database and the list, and 1004 moves
        // to the top.
        row(list, 0).findViewById(R.id.deleteLog).performClick();
        assertEquals(3, log.getCallLogCount());
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("1004", rowText(list, 0, R.id.call_user_name));

        // Clear all asks for confirmation; the positive button empties both and shows the no-calls
        // text.
        calls.getView().findViewById(R.id.clearAll).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, log.getCallLogCount());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, calls.getView().findViewById(R.id.tv_no_calls).getVisibility());
    }

    /** Job 19: digits typed on the dial pad filter the recent calls under it; a tap copies the number. */
    @Test
    public void dialPadDigitsFilterTheHistory() {
        long now = System.currentTimeMillis();
        SipContactDb log = new SipContactDb(app());
        log.addCallLog("1002", "", AppConfig.CALL_OUTGOING, now - 3000, 30);
        log.addCallLog("2003", "", AppConfig.CALL_INCOMING, now - 2000, 10);
        log.addCallLog("1005", "", AppConfig.CALL_MISSED, now - 1000, 0);

        TabsViewPagerFragmentActivity tabs = JobTestSupport.launchTabs();
        openTab(tabs, 2);
        View keypad = keypad(tabs).getView();
        ListView history = (ListView) keypad.findViewById(R.id.lv_call_logs);
        assertEquals(3, history.getAdapter().getCount());

        // Digits 1,0 keep 1002 and 1005 but not 2003; 1,0,0,5 keeps only 1005.
        keypad.findViewById(R.id.ll_bt1).performClick();
        keypad.findViewById(R.id.ll_bt0).performClick();
        assertEquals(2, history.getAdapter().getCount());
        keypad.findViewById(R.id.ll_bt0).performClick();
        keypad.findViewById(R.id.ll_bt5).performClick();
        assertEquals(1, history.getAdapter().getCount());
        assertEquals("1005", rowText(history, 0, R.id.call_user_name));

        // A long press on clear empties the number and brings back all three rows.
        keypad.findViewById(R.id.ll_clear).performLongClick();
        assertEquals(3, history.getAdapter().getCount());
        // Tapping row 1 (2003 in this order) copies its number into the number field.
        row(history, 1).performClick();
        assertEquals("2003", ((EditText) keypad.findViewById(R.id.et_number)).getText().toString());
    }

    /** Job 20: a contact assigned to a slot is called by a long press on its key (* too); a cleared slot calls nobody. */
    @Test
    public void speedDialAssignCallAndClear() {
        WingsDatabaseHelper store = new WingsDatabaseHelper(app());
        // The first contact's number has spaces, which the call request below no longer contains.
        store.applyContactAction("tbl_contact", WingsDatabaseHelper.actionInsert, MessageJobsTest.contact("1", "Asha Rao", "+91 98000 00001", null));
        store.applyContactAction("tbl_contact", WingsDatabaseHelper.actionInsert, MessageJobsTest.contact("2", "Bina Das", "+919800000002", null));

        TabsViewPagerFragmentActivity tabs = JobTestSupport.launchTabs();
        openTab(tabs, 4);
        MoreFragment more = (MoreFragment) baseFragment(tabs).pagerAdapter.getFragmentAt(4);
        // Row 0 of the More tab opens AddedAccounts, and its speed-dial option opens
        // SpeedDialActivity; each screen is built from the intent the one before it started.
        tapRow((ListView) more.getView().findViewById(R.id.listview), 0);
        AddedAccounts accounts = Robolectric.buildActivity(AddedAccounts.class, shadowOf(tabs).getNextStartedActivity()).setup().get();
        accounts.findViewById(R.id.option_speed_dial).performClick();
        SpeedDialActivity speedDial = Robolectric.buildActivity(SpeedDialActivity.class, shadowOf(accounts).getNextStartedActivity()).setup().get();
        GridView slots = (GridView) speedDial.findViewById(R.id.gv_speed_dial_view);

        // Grid position 1 answers to key 2 and position 9 to key *, as the long presses below
        // show.
        assign(speedDial, slots, 1, 0);
        assign(speedDial, slots, 9, 1);
        assertEquals("Asha Rao", ((TextView) slots.getAdapter().getView(1, null, slots).findViewById(R.id.tv_speed_dial_name)).getText().toString());
        assertEquals("*", ((TextView) slots.getAdapter().getView(9, null, slots).findViewById(R.id.tv_visible_number)).getText().toString());

        View keypad = keypad(tabs).getView();
        keypad.findViewById(R.id.ll_bt2).performLongClick();
        assertEquals("+919800000001", lastCallRequest().getStringExtra("mobile"));
        keypad.findViewById(R.id.ll_bt_star).performLongClick();
        assertEquals("+919800000002", lastCallRequest().getStringExtra("mobile"));

        // Tapping a filled slot offers to clear it; once confirmed, the slot shows the add control
        // again.
        slots.getAdapter().getView(1, null, slots).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(View.VISIBLE, slots.getAdapter().getView(1, null, slots).findViewById(R.id.add_new_contact).getVisibility());
        // A long press on the cleared key sends no call request, so the count stays the same.
        int sent = callRequests().size();
        keypad.findViewById(R.id.ll_bt2).performLongClick();
        assertEquals(sent, callRequests().size());
    }

    /** Job 20: the speed-dial picker's search lists a contact once under its letter; a picker closed at once leaves no receiver. */
    @Test
    public void speedDialPickerSearchListsEachMatchOnceUnderItsLetter() {
        MessageJobsTest.storeTwoContactsOneWithTwoNumbers();
        Intent pick = new Intent(app(), SpeedDialContactSelector.class).putExtra("isKeyPadOptionShouldShow", "false");

        // A picker that is created and destroyed at once; after a second of looper time, no
        // receiver for contactSync may remain.
        Robolectric.buildActivity(SpeedDialContactSelector.class, pick).setup().pause().stop().destroy();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(shadowOf(app()).getReceiversForIntent(new Intent("contactSync")).isEmpty());

        MessageJobsTest.assertSearchListsEachMatchOnceUnderItsLetter(Robolectric.buildActivity(SpeedDialContactSelector.class, pick).setup().get());
    }

    /** Job 20: the screen turned while the picker was open; the picked contact still goes to the tapped slot. */
    @Test
    public void speedDialKeepsTheTappedSlotAcrossRotation() {
        new WingsDatabaseHelper(app()).applyContactAction("tbl_contact", WingsDatabaseHelper.actionInsert, MessageJobsTest.contact("1", "Asha Rao", "+91 98000 00001", null));
        ActivityController<SpeedDialActivity> controller = Robolectric.buildActivity(SpeedDialActivity.class).setup();
        GridView slots = (GridView) controller.get().findViewById(R.id.gv_speed_dial_view);
        // Tapping grid position 4 starts the picker for a result.
        slots.getAdapter().getView(4, null, slots).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(controller.get()).getNextStartedActivityForResult();
        // The activity is recreated between starting the picker and getting its result; the tapped
        // position must survive, so the pick lands at 4 and position 0 stays empty.
        controller.recreate();
        pickContact(controller.get(), pick, 0);
        slots = (GridView) controller.get().findViewById(R.id.gv_speed_dial_view);
        assertEquals("Asha Rao", ((TextView) slots.getAdapter().getView(4, null, slots).findViewById(R.id.tv_speed_dial_name)).getText().toString());
        assertEquals(View.VISIBLE, slots.getAdapter().getView(0, null, slots).findViewById(R.id.add_new_contact).getVisibility());
    }

    /** Job 21: a tel: link opened with the app puts the number on the dial pad, also as the first screen of a new process, and the next key appends to it. */
    @Test
    public void telLinkFillsTheDialPad() {
        // Clearing the preference singleton and its static prefs and editor makes the tel: intent
        // reach a freshly initialised app.
        AppPreferences.instance = null;
        AppPreferences.prefs = null;
        AppPreferences.editor = null;
        // The extra is the one a browser adds to links it opens; the spaces and the dash in the
        // number are dropped, and the leading plus is kept.
        ActivityController<TabsViewPagerFragmentActivity> cold = JobTestSupport.startTabs(new Intent(Intent.ACTION_VIEW,
                Uri.parse("tel:+91 98765-43210")).putExtra("com.android.browser.application_id", "com.android.browser"));
        openTab(cold.get(), 2);
        assertEquals("+919876543210", ((EditText) keypad(cold.get()).getView().findViewById(R.id.et_number)).getText().toString());

        ActivityController<TabsViewPagerFragmentActivity> controller = JobTestSupport.startTabs();
        openTab(controller.get(), 2);

        // While paused, the running screen gets the tel: intent through newIntent, and the number
        // appears on resume.
        controller.pause();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+91 98765-43210")));
        controller.resume();
        idle();
        View keypad = keypad(controller.get()).getView();
        EditText number = (EditText) keypad.findViewById(R.id.et_number);
        assertEquals("+919876543210", number.getText().toString());
        // The next key appends to the filled number rather than replacing it.
        keypad.findViewById(R.id.ll_bt5).performClick();
        assertEquals("+9198765432105", number.getText().toString());
        // The stored value under callToNumberKey is expected to be empty once the number has been
        // shown.
        assertEquals("", new WingsDatabaseHelper(app()).getDataValue(AppConfig.callToNumberKey));
    }

    // ---- helpers ----

    private static void startSip() throws Exception {
        // Server first, then the service, then account 1001, which the peers call.
        SipTestSupport.startServer();
        SipTestSupport.startService();
        SipTestSupport.addAccount("1001");
    }

    /** The in-call screen SipService asked for, started as the system starts it, once it shows the call. */
    private static InCallActivity inCallScreen() throws Exception {
        // A one-element array lets the lambda pass out the intent it found.
        final Intent[] started = new Intent[1];
        waitUntil(() -> {
            Intent next = shadowOf(app()).getNextStartedActivity();
            // Drains started activities with no component, or of other classes, until an
            // InCallActivity start turns up.
            while (next != null && (next.getComponent() == null
                    || !InCallActivity.class.getName().equals(next.getComponent().getClassName()))) {
                next = shadowOf(app()).getNextStartedActivity();
            }
            started[0] = next;
            return next != null;
        });
        final InCallActivity screen = Robolectric.buildActivity(InCallActivity.class, started[0]).setup().get();
        // Waits until the end button exists, meaning the call layout has been set up.
        waitUntil(() -> screen.findViewById(R.id.endButton) != null);
        return screen;
    }

    /** The answer and decline controls of the in-call screen. */
    private static F5InCallAnswerControls answerControls(InCallActivity screen) {
        // The answer controls are a direct child of the first view under the content root; they
        // are found by type, and null is returned when none is there.
        ViewGroup frame = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof F5InCallAnswerControls) {
                return (F5InCallAnswerControls) frame.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Pager position 2 holds the keypad fragment.
     */
    private static NewKeypadFragmentView keypad(TabsViewPagerFragmentActivity tabs) {
        return (NewKeypadFragmentView) baseFragment(tabs).pagerAdapter.getFragmentAt(2);
    }

    /** Taps an empty speed-dial slot and picks the contact at row in the picker it opens. */
    private static void assign(SpeedDialActivity speedDial, GridView slots, int slot, int row) {
        slots.getAdapter().getView(slot, null, slots).performClick();
        pickContact(speedDial, shadowOf(speedDial).getNextStartedActivityForResult(), row);
    }

    /** Picks the contact at row in the picker that pick started, and hands the result to speedDial. */
    private static void pickContact(SpeedDialActivity speedDial, ShadowActivity.IntentForResult pick, int row) {
        SpeedDialContactSelector selector = Robolectric.buildActivity(SpeedDialContactSelector.class, pick.intent).setup().get();
        // A second of looper time lets the picker load its list before a row is tapped.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        tapRow((ListView) selector.findViewById(R.id.call_listView), row);
        // Passes the picker's result code and intent back to the speed-dial screen, then runs the
        // work that posts.
        shadowOf(speedDial).receiveResult(pick.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        idle();
    }

    /** The call requests the app broadcast (its "auc"/"vc"/"gsmc" permission requests). */
    private static List<Intent> callRequests() {
        // Any broadcast with a permission_name extra counts, in broadcast order.
        List<Intent> requests = new java.util.ArrayList<Intent>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (intent.hasExtra("permission_name")) {
                requests.add(intent);
            }
        }
        return requests;
    }

    private static Intent lastCallRequest() {
        List<Intent> requests = callRequests();
        // Fails the test when nothing was requested.
        assertFalse(requests.isEmpty());
        return requests.get(requests.size() - 1);
    }

    private static List<Request> invites(SipPeer peer) {
        List<Request> invites = new java.util.ArrayList<Request>();
        // The INVITEs the peer received, in order, so re-INVITEs for hold and merge follow the
        // first.
        for (Request r : peer.requests) {
            if (r.getMethod().equals(Request.INVITE)) {
                invites.add(r);
            }
        }
        return invites;
    }

    private static String sdp(Request request) {
        // The request body as text, or empty when the request has none.
        return request.getRawContent() == null ? "" : new String(request.getRawContent());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
