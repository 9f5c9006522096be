/*
 * Robolectric tests for the More tab of the tabbed main activity and the screens it opens:
 * accounts, language, about, contact, feedback and profile, plus the Exit entry. Each test either
 * launches the tab activity and takes the More fragment from pager position 4, or builds one
 * screen activity directly with Robolectric. Results are read through Robolectric shadows: started
 * and stopped intents, broadcasts, dialogs, toasts, WebView loads and permission requests. The two
 * feedback tests run a real HTTP endpoint on a free loopback port. They set the "server_host"
 * preference to it before the form is built, then poll with waitUntil, because the outcome arrives
 * some time after the click.
 */
package com.elnovio.wings.ui;

import static com.elnovio.wings.ui.JobTestSupport.app;
import static com.elnovio.wings.ui.JobTestSupport.baseFragment;
import static com.elnovio.wings.ui.JobTestSupport.idle;
import static com.elnovio.wings.ui.JobTestSupport.nextStartedClass;
import static com.elnovio.wings.ui.JobTestSupport.tapRow;
import static com.elnovio.wings.ui.JobTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elnovio.wings.R;
import com.elnovio.wings.request.PingService;
import com.elnovio.wings.utility.AppPreferences;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import feedback.FeedbackServer;

/** Jobs 31 to 35: the More tab and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest {

    @Before
    public void setUp() {
        // Runs before every test, so each test starts from the state freshProcess sets up rather
        // than from what an earlier test left behind.
        JobTestSupport.freshProcess();
    }

    /** Job 31: each menu entry opens its screen; Exit unregisters, stops the services and closes. */
    @Test
    public void moreMenuEntriesOpenTheirScreensAndExitCloses() {
        TabsViewPagerFragmentActivity tabs = JobTestSupport.launchTabs();
        // Pager position 4 must hold the More fragment; this test and the profile test both depend
        // on that index, so reordering the tabs breaks this cast.
        MoreFragment more = (MoreFragment) baseFragment(tabs).pagerAdapter.getFragmentAt(4);
        ListView menu = (ListView) more.getView().findViewById(R.id.listview);
        // The array order must match the row order of the menu list: a tap on row i must start
        // screens[i]. Row 5, tapped further down, is Exit.
        Class<?>[] screens = {AddedAccounts.class, ChangeLanguage.class, AboutUsActivity.class,
                ContactUsActivity.class, FeedbackActivity.class};
        for (int i = 0; i < screens.length; i++) {
            tapRow(menu, i);
            // Compares the class name of the activity started by this tap with the expected
            // screen.
            assertEquals(screens[i].getName(), nextStartedClass(tabs));
        }
        // The profile picture starts no activity; it puts EditProfile into the main layout's
        // fragment container. idle() lets that pending fragment transaction run before the
        // container is checked.
        more.getView().findViewById(R.id.iv_profile).performClick();
        idle();
        assertTrue(tabs.getSupportFragmentManager().findFragmentById(R.id.fragment_mainLayout) instanceof EditProfile);

        // Exit asks for confirmation first; pressing the positive button of the latest dialog
        // confirms it.
        tapRow(menu, 5);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A confirmed exit is recorded as "yes" under "exit_all_services" in AppPreferences.
        assertEquals("yes", AppPreferences.getString("exit_all_services"));
        List<String> broadcasts = new ArrayList<>();
        // The actions of every broadcast sent so far are collected, so the unregister action is
        // found whatever else was broadcast around it.
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            broadcasts.add(intent.getAction());
        }
        assertTrue(broadcasts.contains("com.elnovio_wings.service.ACTION_OUTGOING_UNREGISTER"));
        List<String> stopped = new ArrayList<>();
        // Drains every stopped-service intent. An explicit intent is named by its component class
        // and an implicit one by its action, which is why SipService is matched by an action
        // string and PingService by its class name.
        for (Intent intent = shadowOf(app()).getNextStoppedService(); intent != null; intent = shadowOf(app()).getNextStoppedService()) {
            stopped.add(intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction());
        }
        assertTrue(stopped.contains("com.elnovio_wings.service.SipService"));
        assertTrue(stopped.contains(PingService.class.getName()));
        // isFinishing shows that finish was called; Robolectric records this without destroying
        // the activity.
        assertTrue(tabs.isFinishing());
    }

    /** Job 32: the about page in a WebView, the built-in page when it can't load. */
    @Test
    public void aboutPageLoadsAndFallsBackToTheBuiltInPage() {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        WebView page = (WebView) about.findViewById(R.id.webView);
        // The first load is the remote about URL taken from resources.
        assertEquals(about.getString(R.string.about_us_url), shadowOf(page).getLastLoadedUrl());
        // An error on a request that is not the main frame must be ignored, so no fallback page is
        // loaded yet.
        shadowOf(page).getWebViewClient().onReceivedError(page, request(false), null);
        assertNull(shadowOf(page).getLastLoadDataWithBaseURL());
        // A main-frame error must switch to the built-in page, loaded with loadDataWithBaseURL;
        // the check only looks for an html tag in the data.
        shadowOf(page).getWebViewClient().onReceivedError(page, request(true), null);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<html"));
        // The older four-argument error callback, the one WebView uses before API 23, must also
        // switch to the built-in page.
        shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "no network",
                about.getString(R.string.about_us_url));
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<html"));
        about.findViewById(R.id.back_button).performClick();
        assertTrue(about.isFinishing());
    }

    /** A failed request of the about page (main frame or not), as the WebView reports it from API 23. */
    private static WebResourceRequest request(final boolean mainFrame) {
        // Every method of the dynamic proxy returns mainFrame, so only boolean methods such as
        // isForMainFrame give a usable answer.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> mainFrame);
    }

    /** Job 33: a tap on the helpline asks for the call permission; once granted, a tap calls. */
    @Test
    public void contactUsCallsTheHelpline() {
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        assertEquals(contact.getString(R.string.string_helpline_number),
                ((TextView) contact.findViewById(R.id.tv_helpline_number)).getText().toString());
        contact.findViewById(R.id.wings_helpline).performClick();
        // Before the permission is granted, the first tap must request CALL_PHONE.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(contact).getLastRequestedPermission().requestedPermissions[0]);
        // The permission is granted at application level, so the second tap must go straight to
        // the call.
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        contact.findViewById(R.id.wings_helpline).performClick();
        Intent call = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dial URI is "tel:" followed by the same resource number that the screen shows.
        assertEquals("tel:" + contact.getString(R.string.string_helpline_number), call.getData().toString());
    }

    /** Job 34: an invalid email is refused; a valid form reaches the feedback server, then thanks. */
    @Test
    public void feedbackIsCheckedThenSentToTheFeedbackServer() throws Exception {
        // Port 0 lets the server choose a free port, which getPort reads back for the host
        // preference.
        FeedbackServer server = new FeedbackServer("127.0.0.1", 0);
        server.start();
        try {
            AppPreferences.putString("server_host", "http://127.0.0.1:" + server.getPort());
            AppPreferences.putString("ac_username", "1001");
            final FeedbackActivity form = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
            ((EditText) form.findViewById(R.id.et_your_name)).setText("Asha Rao");
            EditText email = (EditText) form.findViewById(R.id.et_email_id);
            // An address whose domain has no dot; the form's email check must refuse it with an
            // error on the field.
            email.setText("asha@mail");
            ((EditText) form.findViewById(R.id.et_feedback)).setText("Calls are clear");
            form.findViewById(R.id.send_feedback).performClick();
            assertEquals(form.getString(R.string.string_email_id_not_valid), email.getError().toString());

            email.setText("asha@example.com");
            form.findViewById(R.id.send_feedback).performClick();
            // The form finishing marks a completed send; the toast and the server's record are
            // checked only after that.
            waitUntil(() -> form.isFinishing());
            assertEquals(form.getString(R.string.string_thanks_for_feedback), ShadowToast.getTextOfLatestToast());
            // Exactly one feedback must arrive, which also proves the refused attempt sent
            // nothing.
            assertEquals(1, server.getFeedbacks().size());
            Map<String, String> sent = server.getFeedbacks().get(0);
            assertEquals("Asha Rao", sent.get("name"));
            assertEquals("asha@example.com", sent.get("email"));
            assertEquals("Calls are clear", sent.get("feedback"));
            assertEquals("1001", sent.get("username"));
        } finally {
            // The server is stopped in finally, so it is shut down even when an assertion fails.
            server.stop();
        }
    }

    /** Job 35: the profile screen shows the stored user profile's name and number. */
    @Test
    public void profileShowsTheStoredNameAndNumber() {
        // AppUtils.loadUserProfile reads the stored login answer under this preference key.
        AppPreferences.putString("http://64.71.18.85:8080/GcmDiallerApi/LoginV3", "{\"status\":\"1\",\"is_active\":\"1\","
                + "\"User Details\":{\"username\":\"1001\",\"name\":\"asha rao\",\"mobile\":\"919800000001\",\"email\":\"asha@example.com\",\"image\":\"\"}}");
        TabsViewPagerFragmentActivity tabs = JobTestSupport.launchTabs();
        MoreFragment more = (MoreFragment) baseFragment(tabs).pagerAdapter.getFragmentAt(4);
        more.getView().findViewById(R.id.iv_profile).performClick();
        idle();
        EditProfile profile = (EditProfile) tabs.getSupportFragmentManager().findFragmentById(R.id.fragment_mainLayout);
        assertEquals("Asha Rao", ((TextView) profile.getView().findViewById(R.id.tv_name)).getText().toString());
        assertEquals("+919800000001", ((TextView) profile.getView().findViewById(R.id.tv_number)).getText().toString());
        assertTrue(more.isHidden());
        profile.getView().findViewById(R.id.back).performClick();
        idle();
        assertFalse(more.isHidden());
    }

    /** Job 31: with no account, the activated-account label may be asked for before the More page has its views. */
    @Test
    public void activatedAccountBeforeTheMorePageHasItsViews() {
        // The fragment is never attached, so it has no views; the test passes when this call
        // throws nothing.
        new MoreFragment().showActivatedAccount("1001");
    }

    /** Job 34: an address with a sub-domain, digits, a hyphen and capitals is sent; a failure answer without a message, or no answer, is told. */
    @Test
    public void feedbackFailureIsToldToTheUser() throws Exception {
        // A plain JDK HttpServer on a free loopback port answers every path with status "0" and no
        // message, the failure reply the form must report.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"status\":\"0\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        AppPreferences.putString("server_host", "http://127.0.0.1:" + server.getAddress().getPort());
        FeedbackActivity form = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.et_your_name)).setText("Asha Rao");
        ((EditText) form.findViewById(R.id.et_email_id)).setText("Asha.Rao@Mail-2.example.co.in");
        ((EditText) form.findViewById(R.id.et_feedback)).setText("Calls are clear");
        // The address has sub-domains, digits, a hyphen and capitals. It must pass the form's
        // check, because the error toast this test waits for can only come after a send.
        try {
            form.findViewById(R.id.send_feedback).performClick();
            waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(form.getString(R.string.string_error), ShadowToast.getTextOfLatestToast());
        } finally {
            // stop(0) closes the server at once, so the second send below finds nothing listening
            // and gets no answer.
            server.stop(0);
        }
        // Clearing the last toast makes the wait below react only to the toast from the second
        // send.
        ShadowToast.reset();
        form.findViewById(R.id.send_feedback).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(form.getString(R.string.string_error), ShadowToast.getTextOfLatestToast());
        // After a failure the form stays open, so the user can send again.
        assertFalse(form.isFinishing());
    }
}
