/*
 * Shared helpers for the job tests. They reset the app's static fields between tests, launch the
 * main tabs screen with the contact-sync service bound, run Robolectric's main looper, and drive
 * views and list rows as a user would. freshProcess belongs in each test's setup before anything
 * else. launchTabs then builds the screen, and idle or waitUntil lets posted work finish before
 * the test asserts.
 */
package com.elnovio.wings.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.elnovio.wings.AlarmScheduler;
import com.elnovio.wings.contact.syncing.ContactSyncingService;
import com.elnovio.wings.utility.AppPreferences;
import com.elnovio.wings.utility.AppUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * What the job tests share: a clean start for the app's static state (the test JVM keeps it from
 * one test to the next, a device process would not), the main screen started as Splash starts it,
 * and waiting for work that ends on the main thread.
 */
final class JobTestSupport {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private JobTestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void freshProcess() {
        try {
            // AlarmScheduler's instance field is reached by reflection. A missing field or denied
            // access becomes an AssertionError, so the test fails at setup.
            Field scheduler = AlarmScheduler.class.getDeclaredField("instance");
            scheduler.setAccessible(true);
            scheduler.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The preference singleton and its fields are cleared here, and the singleton is built
        // again at the end against this test's application.
        AppPreferences.instance = null;
        AppPreferences.prefs = null;
        AppPreferences.editor = null;
        AppUtils.dialog = null;
        Splash.mode = -1;
        BaseFragment.lastCallInfoCount = 0;
        ContactsFragment.allContacts = new ArrayList<>();
        ContactsFragment.wingsContacts = new ArrayList<>();
        ContactSelector.allContacts = new ArrayList<>();
        ContactSelector.wingsContacts = new ArrayList<>();
        // Cleared so that dial() in DialJobsTest really waits for this test's service and does not
        // see an earlier test's one.
        TabsViewPagerFragmentActivity.sipService = null;
        TabsViewPagerFragmentActivity.appContext = null;
        TabsViewPagerFragmentActivity.sipProfiles.clear();
        TabsViewPagerFragmentActivity.profileStates.clear();
        // Must come after the fields above are nulled, or it would return the old singleton.
        AppPreferences.getInstance(app());
    }

    static void idle() {
        // Runs the tasks already queued on Robolectric's main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and waits, up to 30 s (a loaded CI machine is slow), until the condition holds. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The deadline uses wall-clock time. Each pass runs the main looper and then checks the
        // condition; the 20 ms sleep lets background threads move on. An exception from the
        // condition ends the wait and is rethrown to the test.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        // fail throws an AssertionError, so the test stops here when the deadline passes.
        fail("condition not met within 30 s");
    }

    /**
     * The main tabs screen, as Splash opens it once an account exists. The system would bind the
     * app's own contact-sync service, so its binder is handed out for that intent.
     */
    static TabsViewPagerFragmentActivity launchTabs() {
        return startTabs().get();
    }

    static ActivityController<TabsViewPagerFragmentActivity> startTabs() {
        return startTabs(null);
    }

    /** The main tabs screen, started by this intent. */
    static ActivityController<TabsViewPagerFragmentActivity> startTabs(Intent intent) {
        // Robolectric binds no real service. The sync service is created here, and its onBind
        // result is registered for this exact intent, so the screen's bindService for it gets that
        // binder.
        Intent syncIntent = new Intent(app(), ContactSyncingService.class);
        ContactSyncingService syncService = Robolectric.buildService(ContactSyncingService.class, syncIntent).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(syncIntent,
                new ComponentName(app(), ContactSyncingService.class), syncService.onBind(syncIntent));
        // A null intent leaves Robolectric to build the default launch intent; setup takes the
        // activity through create, start and resume.
        ActivityController<TabsViewPagerFragmentActivity> tabs = Robolectric.buildActivity(TabsViewPagerFragmentActivity.class, intent).setup();
        // Lets work posted during startup finish before the caller inspects the screen.
        idle();
        return tabs;
    }

    static BaseFragment baseFragment(FragmentActivity tabs) {
        // The BaseFragment holding the tabs and pager is looked up by the tag "addcontact".
        return (BaseFragment) tabs.getSupportFragmentManager().findFragmentByTag("addcontact");
    }

    /**
     * Selects the bottom tab at index (0 messages, 1 calls, 2 keypad, 3 contacts, 4 more), as a tap
     * on it does.
     */
    static void openTab(FragmentActivity tabs, int index) {
        // The TabHost sits in the BaseFragment's view, so openTab works only once that fragment's
        // view exists.
        TabHost tabHost = (TabHost) baseFragment(tabs).getView().findViewById(android.R.id.tabhost);
        tabHost.setCurrentTab(index);
        idle();
    }

    static String nextStartedClass(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Returns null when nothing was started, the intent's text when it names no component, and
        // otherwise the component's class name.
        return intent == null ? null : intent.getComponent() == null ? intent.toString() : intent.getComponent().getClassName();
    }

    /** A finger down and up on the view. */
    static void press(View view) {
        // Both events use time 0 and position (0, 0); dispatching down and then up makes the view
        // see a full press.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    static View row(ListView list, int position) {
        // Builds a new row view from the adapter with no view to reuse, so the result reflects the
        // adapter's data rather than what is on screen.
        return list.getAdapter().getView(position, null, list);
    }

    static String rowText(ListView list, int position, int textId) {
        return ((TextView) row(list, position).findViewById(textId)).getText().toString();
    }

    /** Taps the list row at position. */
    static void tapRow(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        // Passes the adapter's own view and item id, as a real tap would hand them to the click
        // listener, then runs the looper so the listener's work completes.
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
        idle();
    }
}
