/*
 * Robolectric tests that account 1001 gets its SIP registration back after SipService stops or
 * unregisters, and that the notification follows the registration state. setUp must run in order:
 * fresh process, SIP test server, SipService, then the account. tearDown hands cleanup to
 * SipTestSupport. Registration is checked on both sides, server.isRegistered and registered, and
 * polled with waitUntil or waitTimed, because it completes asynchronously.
 */
package com.elnovio.wings.ui;

import static com.elnovio.wings.ui.JobTestSupport.app;
import static com.elnovio.wings.ui.JobTestSupport.waitUntil;
import static com.elnovio.wings.ui.SipTestSupport.registered;
import static com.elnovio.wings.ui.SipTestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.elnovio.wings.request.BackgroundAlarm;
import com.elnovio.wings.request.PingService;
import com.elnovio.wings.utility.Network.MyReceiver;
import com.normetix.service.SipService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Jobs 2 and 22: keeping SIP up in the background, and the registration notification. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationJobsTest {

    @Before
    public void setUp() throws Exception {
        JobTestSupport.freshProcess();
        SipTestSupport.startServer();
        SipTestSupport.startService();
        SipTestSupport.addAccount("1001");
    }

    @After
    public void tearDown() {
        SipTestSupport.tearDown();
    }

    /** Job 2: the alarm brings a stopped SipService back; after an unregister a network change registers again. */
    @Test
    public void alarmAndNetworkChangeBringSipBack() throws Exception {
        // Destroying the service must drop the registration on the server and make
        // SipService.isRunning false.
        SipTestSupport.service.destroy();
        waitUntil(() -> !server.isRegistered("1001"));
        assertFalse(SipService.isRunning());

        // The alarm receiver is called directly. It must start PingService, which in turn must
        // start SipService by its action string.
        new BackgroundAlarm().onReceive(app(), new Intent(app(), BackgroundAlarm.class));
        Intent ping = shadowOf(app()).getNextStartedService();
        assertEquals(PingService.class.getName(), ping.getComponent().getClassName());
        // Builds PingService with the captured intent and runs one start command, which is where
        // SipService gets started.
        Robolectric.buildService(PingService.class, ping).create().startCommand(0, 1);
        Intent sip = shadowOf(app()).getNextStartedService();
        assertEquals("com.elnovio_wings.service.SipService", sip.getAction());
        // The captured SipService intent starts the service again; registration must then show on
        // both the server and the app side.
        SipTestSupport.startService(sip);
        waitUntil(() -> server.isRegistered("1001") && registered("1001"));

        app().sendBroadcast(new Intent("com.elnovio_wings.service.ACTION_OUTGOING_UNREGISTER"));
        waitUntil(() -> !server.isRegistered("1001"));
        // Delivers a connectivity change to MyReceiver, then runs the main looper 15 seconds
        // ahead, so anything the receiver scheduled in that time runs.
        new MyReceiver().onReceive(app(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        waitUntil(() -> server.isRegistered("1001") && registered("1001"));
    }

    /** Job 22: after the main screen closes and opens again, the notification tells "Registered as", then "Not registered as", with the account. */
    @Test
    public void notificationFollowsTheRegistration() throws Exception {
        // Takes the main activity through pause, stop and destroy, then launches a new one, so the
        // notification must keep working after the activity is created again.
        JobTestSupport.startTabs().pause().stop().destroy();
        JobTestSupport.launchTabs();
        SipTestSupport.waitTimed(() -> server.isRegistered("1001") && "Registered as 1001".equals(notificationText()));
        app().sendBroadcast(new Intent("com.elnovio_wings.service.ACTION_OUTGOING_UNREGISTER"));
        SipTestSupport.waitTimed(() -> "Not registered as 1001".equals(notificationText()));
    }

    private static String notificationText() {
        // Reads notification id 1 and turns its EXTRA_TEXT into a String, or returns null when
        // nothing is posted under that id.
        Notification shown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        return shown == null ? null : "" + shown.extras.getCharSequence(Notification.EXTRA_TEXT);
    }
}
