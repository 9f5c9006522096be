/*
 * Static helpers shared by the SIP job tests, holding the running server, its port and the
 * ServiceController in static fields that each test must clear through tearDown. startServer picks
 * the port first, and every later server, peer and QR code reuses it. startService builds the
 * service through Robolectric and registers its binder so the app's binds reach it. addAccount
 * drives the first-run screen's QR path, then waits until both the server and the account-state
 * provider show the registration. Peers and servers are recorded in lists so tearDown can stop
 * each one.
 */
package com.elnovio.wings.ui;

import static com.elnovio.wings.ui.JobTestSupport.app;
import static com.elnovio.wings.ui.JobTestSupport.waitUntil;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;

import com.blikoon.qrcodescanner.QrCodeActivity;
import com.elnovio.wings.R;
import com.normetix.api.SipProfile;
import com.normetix.api.SipProfileState;
import com.normetix.service.SipService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import pbx.SipServer;

/**
 * What the SIP job tests share: the stand-in SIP server on a free port of 127.0.0.1 with users
 * 1001, 1002 and 1003 (password "pw" + user), SipService running as the system runs it (started
 * by its action; the app's binds get its binder), accounts added by QR code as the first-run
 * screen adds them, and peers playing the other party.
 */
final class SipTestSupport {

    static SipServer server;
    /**
     * One port for every server, peer and QR code; only startServer() sets it, and tearDown leaves
     * it as is until the next startServer picks a new one.
     */
    static int port;
    static ServiceController<SipService> service;
    /**
     * Every peer and server started here is recorded so that tearDown can stop and forget them
     * all.
     */
    private static final List<SipPeer> peers = new ArrayList<SipPeer>();
    private static final List<SipServer> servers = new ArrayList<SipServer>();

    private SipTestSupport() {
    }

    static void startServer() throws Exception {
        // The port must be chosen before startServer(host) runs, since that method reads it.
        port = SipPeer.freePort();
        server = startServer("127.0.0.1");
    }

    /** Another server with the same users, on the same port of another loopback address. */
    static SipServer startServer(String host) throws Exception {
        Map<String, String> users = new HashMap<String, String>();
        for (String user : new String[]{"1001", "1002", "1003"}) {
            users.put(user, "pw" + user);
        }
        SipServer started = new SipServer(host, port, users);
        started.start();
        // Recorded before returning so tearDown also stops extra servers started on other loopback
        // addresses.
        servers.add(started);
        return started;
    }

    /** Starts SipService, as PingService or the first bind does, and hands its binder to binds. */
    static SipService startService() {
        // setPackage makes the intent explicit to this app, which is what Android requires for
        // starting a service.
        return startService(new Intent("com.elnovio_wings.service.SipService").setPackage(app().getPackageName()));
    }

    static SipService startService(Intent intent) {
        // create() then startCommand(0, 1) runs onCreate and onStartCommand with flags 0 and start
        // id 1, as a started service would be run.
        service = Robolectric.buildService(SipService.class, intent).create().startCommand(0, 1);
        // Without this registration, bindService calls for SipService made by screens during the
        // test would not receive the binder from this instance's onBind.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), SipService.class),
                service.get().onBind(intent));
        return service.get();
    }

    /** A registered peer. */
    static SipPeer peer(final String user) throws Exception {
        // The same password rule as the server's users, so user 1002 signs in with pw1002.
        final SipPeer peer = new SipPeer(user, "pw" + user, port);
        peers.add(peer);
        peer.register();
        // Polls the peer's registered flag, so a caller only gets back a peer the server can
        // already route calls to.
        waitUntil(() -> peer.registered);
        return peer;
    }

    static void tearDown() {
        if (service != null) {
            // Broadcasts already sent reach the service before it goes, as on a device
            JobTestSupport.idle();
            // Setting service to null afterwards lets a second tearDown call skip the destroy.
            service.destroy();
            service = null;
        }
        for (SipPeer peer : peers) {
            peer.stop();
        }
        peers.clear();
        for (SipServer started : servers) {
            started.stop();
        }
        servers.clear();
        server = null;
    }

    /** The text of an account QR code for this server, which is also its proxy. */
    static String qr(String user, String password) {
        return qr(user, password, "127.0.0.1", "127.0.0.1");
    }

    /** An account QR code with its local and international proxies on these hosts (same port). */
    static String qr(String user, String password, String proxy, String intProxy) {
        return "{\"number\":\"" + user + "\",\"sip_username\":\"" + user + "\",\"sip_password\":\"" + password
                + "\",\"sip_server\":\"127.0.0.1:" + port + "\",\"sip_port\":\"" + port
                + "\",\"sip_proxy\":\"" + proxy + "\",\"sip_sec_proxy\":null,\"sip_int_proxy\":\"" + intProxy
                + "\",\"sip_sec_int_proxy\":null}";
    }

    /** Hands the scanner's text back to the screen that asked for a scan. */
    static void scanned(final Activity screen, String qrText) throws Exception {
        // A one-element array lets the lambda hand the matching intent back out to this method.
        final ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
        // Screens started meanwhile (the first-run screen's delayed move to the tabs) are passed over
        waitTimed(() -> {
            // Each call takes the next recorded start; anything other than QrCodeActivity is
            // dropped, and an empty queue ends this round so waitTimed can run the looper again.
            while ((asked[0] = shadowOf(screen).getNextStartedActivityForResult()) != null) {
                if (asked[0].intent.getComponent() != null
                        && QrCodeActivity.class.getName().equals(asked[0].intent.getComponent().getClassName())) {
                    return true;
                }
            }
            return false;
        });
        // asked[0] holds the scanner intent here, because waitTimed only returns after the
        // condition found it and otherwise fails the test.
        Intent scan = asked[0].intent;
        // Delivers RESULT_OK with the text under the extra key the scanner library uses, so the
        // screen's onActivityResult handles it as a real scan.
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("com.blikoon.qrcodescanner.got_qr_scan_relult", qrText));
    }

    /** Runs the main looper, its clock 100 ms further each round, until the condition holds (10 s at most). */
    static void waitTimed(Callable<Boolean> condition) throws Exception {
        // Looper time and wall time both advance: each round moves the main looper 100 ms, then
        // sleeps 20 ms of real time, until 10 s of wall time have passed.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met within 10 s");
    }

    /** The last alert dialog's message, "" if none shows. */
    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog counts as none; concatenating with "" turns the CharSequence message,
        // or null, into a String.
        return dialog == null || !dialog.isShowing() ? "" : "" + shadowOf(dialog).getMessage();
    }

    static void confirmDialog() {
        // Assumes a dialog was shown; with none, getLatestAlertDialog() returns null and this line
        // throws.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JobTestSupport.idle();
    }

    /** Scans a QR code on the first-run screen (the scanner hands back its text). */
    static InitialAddNewAccount scanOnFirstRun(String qrText) throws Exception {
        InitialAddNewAccount setup = Robolectric.buildActivity(InitialAddNewAccount.class).setup().get();
        // The click on the QR layout starts the scan request that scanned() then answers.
        setup.findViewById(R.id.qr_code_layout).performClick();
        scanned(setup, qrText);
        return setup;
    }

    /** Adds the account by QR code and waits until it is registered. */
    static void addAccount(final String user) throws Exception {
        scanOnFirstRun(qr(user, "pw" + user));
        // Both sides must agree: the server's registrations and a provider state row that can
        // place calls.
        waitUntil(() -> server.isRegistered(user) && registered(user));
    }

    /** The account-state row of that user, null without one. */
    static SipProfileState state(String user) {
        // Every state row is read and matched on displayName; the first match wins.
        Cursor c = app().getContentResolver().query(SipProfile.ACCOUNT_STATUS_URI, null, null, null, null);
        try {
            while (c.moveToNext()) {
                SipProfileState state = new SipProfileState(c);
                if (user.equals(state.displayName)) {
                    return state;
                }
            }
            return null;
        } finally {
            c.close();
        }
    }

    static boolean registered(String user) {
        SipProfileState state = state(user);
        // A missing row counts as not registered.
        return state != null && state.canPlaceCalls();
    }
}
