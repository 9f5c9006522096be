/*
 * Starts screens that no other screen opens, either by building them directly with an intent or by
 * showing the dialog fragments from a bare Activity host, then checks what each one shows, stores
 * or starts. Network state and permission grants are set on Robolectric's shadows before or during
 * each screen's run, since the screens read them while starting or when a button is pressed.
 */
package com.elnovio.wings.ui;

import static com.elnovio.wings.ui.JobTestSupport.app;
import static com.elnovio.wings.ui.JobTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elnovio.wings.R;
import com.elnovio.wings.permission.PermissionFramework;
import com.elnovio.wings.utility.AppPreferences;
import com.normetix.ui.help.Faq;
import com.normetix.ui.help.Legal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 36 to 39: the screens nothing in the app starts, started by intent or as a host would. */
@RunWith(RobolectricTestRunner.class)
public class LoneScreenJobsTest {

    @Before
    public void setUp() {
        JobTestSupport.freshProcess();
    }

    /** Job 36: connected -> retry closes; offline mode is stored; no network -> settings, retry stays. */
    @Test
    public void internetConnectionDialogOffersSettingsOfflineModeAndRetry() {
        // Robolectric's default connectivity reports an active network, so the connected panel is
        // the one shown.
        InternetConnectionAlertDialog online = Robolectric.buildActivity(InternetConnectionAlertDialog.class).setup().get();
        assertEquals(View.VISIBLE, online.findViewById(R.id.isHavingInternetConnection).getVisibility());
        // The offline-mode button opens a confirmation dialog; its positive button confirms the
        // choice.
        online.findViewById(R.id.offline_mode).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The choice is stored as the string "true" under offline_mode.
        assertEquals("true", AppPreferences.getString("offline_mode"));
        assertTrue(online.isFinishing());

        // With no active network, a screen built afterwards shows the no-connection panel. It must
        // be set before the second screen is built, because the check runs during setup.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        InternetConnectionAlertDialog offline = Robolectric.buildActivity(InternetConnectionAlertDialog.class).setup().get();
        assertEquals(View.VISIBLE, offline.findViewById(R.id.ifNoInternetConnection).getVisibility());
        offline.findViewById(R.id.retry).performClick();
        // Retry leaves the screen open while there is still no network.
        assertFalse(offline.isFinishing());
        offline.findViewById(R.id.enable_mobile_data).performClick();
        // Mobile data opens the phone's network settings screen and then closes this one.
        assertEquals("com.android.phone.NetworkSetting", shadowOf(offline).getNextStartedActivity().getComponent().getClassName());
        assertTrue(offline.isFinishing());
    }

    /** Job 37: the group named in the extra is requested; once granted the screen closes. */
    @Test
    public void permissionScreenRequestsTheGroupAndClosesWhenGranted() {
        Intent intent = new Intent(app(), PermissionFramework.class).putExtra("PERMISSION_GROUP", "PG_MICROPHONE");
        PermissionFramework screen = Robolectric.buildActivity(PermissionFramework.class, intent).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The screen asks for the group's permissions with request code 500, and the result below
        // is delivered with the same code.
        assertEquals(500, request.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // Robolectric does not answer the request itself, so the permission is granted on the
        // shadow app and the callback is called by hand. The zero-filled array means
        // PERMISSION_GRANTED (0) for every permission.
        shadowOf(app()).grantPermissions(request.requestedPermissions);
        screen.onRequestPermissionsResult(500, request.requestedPermissions, new int[request.requestedPermissions.length]);
        assertEquals("Permission Accepted", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    /** Job 38: the FAQ page and the legal text, each in a dialog that Cancel closes. */
    @Test
    public void helpDialogsShowTheFaqPageAndTheLegalText() throws Exception {
        // A bare Activity hosts the dialog fragments, since no screen of the app opens them.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Faq faq = new Faq();
        faq.show(host.getFragmentManager(), "faq");
        // Commits the show transaction so the dialog exists before getDialog is called.
        host.getFragmentManager().executePendingTransactions();
        idle();
        WebView faqPage = (WebView) faq.getDialog().findViewById(R.id.webview);
        String faqUrl = shadowOf(faqPage).getLastLoadedUrl();
        assertTrue(faqUrl.startsWith("https://"));
        // Robolectric loads no pages, so the test calls onPageFinished itself to see the loading
        // indicator hidden.
        WebViewClient client = shadowOf(faqPage).getWebViewClient();
        client.onPageFinished(faqPage, faqUrl);
        assertEquals(View.GONE, faq.getDialog().findViewById(R.id.loading_indicator).getVisibility());
        // Kept before Cancel so isShowing can still be checked after the fragment dismisses the
        // dialog.
        Dialog faqDialog = faq.getDialog();
        ((AlertDialog) faqDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.getFragmentManager().executePendingTransactions();
        idle();
        assertFalse(faqDialog.isShowing());

        Legal legal = new Legal();
        legal.show(host.getFragmentManager(), "legal");
        host.getFragmentManager().executePendingTransactions();
        idle();
        Dialog legalDialog = legal.getDialog();
        assertEquals("file:///android_asset/legal.html",
                shadowOf((WebView) legalDialog.findViewById(R.id.webview)).getLastLoadedUrl());
        // read returns -1 only at end of stream, so this proves the legal.html asset exists and is
        // not empty.
        assertTrue(app().getAssets().open("legal.html").read() != -1);
        ((AlertDialog) legalDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.getFragmentManager().executePendingTransactions();
        idle();
        assertFalse(legalDialog.isShowing());
    }

    /** Job 39: TransparentActivity closes at once. */
    @Test
    public void transparentActivityClosesAtOnce() {
        // The activity is already finishing once setup returns.
        assertTrue(Robolectric.buildActivity(TransparentActivity.class).setup().get().isFinishing());
    }
}
