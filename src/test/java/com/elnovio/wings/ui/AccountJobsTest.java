/*
 * Drives the account screens (first-run QR setup, the account list, account settings, editing, the
 * outbound proxy, advanced settings and the QR screen) against a SIP server started for each test.
 * Each test checks both what the server holds as registered and what the app stores and shows.
 * Every test starts from freshProcess, then starts the server, then SipService, so no accounts,
 * preferences or registrations carry over; tearDown stops them again. Registration runs on other
 * threads, so every check that depends on it goes through waitUntil instead of a direct assert.
 * Stored accounts are read back two ways: as SipProfile rows and as the "wings_accounts" profile
 * map in AppPreferences.
 */
package com.elnovio.wings.ui;

import static com.elnovio.wings.ui.JobTestSupport.app;
import static com.elnovio.wings.ui.JobTestSupport.row;
import static com.elnovio.wings.ui.JobTestSupport.waitUntil;
import static com.elnovio.wings.ui.SipTestSupport.port;
import static com.elnovio.wings.ui.SipTestSupport.qr;
import static com.elnovio.wings.ui.SipTestSupport.registered;
import static com.elnovio.wings.ui.SipTestSupport.server;
import static com.elnovio.wings.ui.SipTestSupport.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.elnovio.wings.R;
import com.elnovio.wings.utility.AppPreferences;
import com.normetix.api.SipProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;

import pbx.SipServer;

/** Jobs 4, 6 to 10 and 12: SIP accounts, against the stand-in SIP server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Key of user 1001 on the main server, both in the stored profile map and in the acc_acc_id
     * and sip_account extras of the single-account screens.
     */
    private static final String ACCOUNT = "<sip:1001@127.0.0.1>";

    @Before
    public void setUp() throws Exception {
        // Order matters: clean state first, then the server that the service will register with,
        // then the service itself.
        JobTestSupport.freshProcess();
        SipTestSupport.startServer();
        SipTestSupport.startService();
    }

    @After
    public void tearDown() {
        SipTestSupport.tearDown();
    }

    /** Job 4: a QR account is stored, registers and shows registered in the list; a bad QR is refused. */
    @Test
    public void qrAccountRegistersAndABadQrIsRefused() throws Exception {
        // A code without sip_username is refused with the invalid-QR toast, and no account is
        // stored.
        InitialAddNewAccount setup = SipTestSupport.scanOnFirstRun("{\"number\":\"1001\",\"sip_password\":\"pw1001\"}");
        assertEquals(setup.getString(R.string.string_invalid_qr_code), ShadowToast.getTextOfLatestToast());
        assertEquals(0, SipProfile.getAccounts(app(), false, null).size());
        ShadowToast.reset();
        // A code without sip_password is refused the same way.
        SipTestSupport.scanOnFirstRun("{\"number\":\"1001\",\"sip_username\":\"1001\"}");
        assertEquals(setup.getString(R.string.string_invalid_qr_code), ShadowToast.getTextOfLatestToast());
        assertEquals(0, SipProfile.getAccounts(app(), false, null).size());

        final InitialAddNewAccount screen = SipTestSupport.scanOnFirstRun(qr("1001", "pw1001"));
        // Both sides must agree: the server holds the registration, and the app's own state
        // reports the account as registered.
        waitUntil(() -> server.isRegistered("1001") && registered("1001"));
        // First-run setup moves on to the tab screen; the helper reports the class of the next
        // activity the screen asked to start.
        waitUntil(() -> TabsViewPagerFragmentActivity.class.getName().equals(JobTestSupport.nextStartedClass(screen)));
        JobTestSupport.launchTabs();
        AddedAccounts accounts = Robolectric.buildActivity(AddedAccounts.class).setup().get();
        ListView list = (ListView) accounts.findViewById(R.id.added_accounts_list);
        assertEquals("1001", JobTestSupport.rowText(list, 0, R.id.account_name));
        assertEquals(R.drawable.ic_registered, statusIcon(list, 0));
    }

    /** Job 6: the list shows each account's status; accounts are added by QR, each from its own code only; the default is chosen. */
    @Test
    public void accountListShowsStatusesAddsByQrAndChoosesTheDefault() throws Exception {
        SipTestSupport.addAccount("1001");
        AddedAccounts accounts = Robolectric.buildActivity(AddedAccounts.class).setup().get();
        accounts.findViewById(R.id.add_new_account).performClick();
        accounts.findViewById(R.id.by_qr_code).performClick();
        // A code with only a username is refused with the toast, and the list is unchanged.
        SipTestSupport.scanned(accounts, "{\"sip_username\":\"1003\"}");
        assertEquals(accounts.getString(R.string.string_invalid_qr_code), ShadowToast.getTextOfLatestToast());
        accounts.findViewById(R.id.add_new_account).performClick();
        accounts.findViewById(R.id.by_qr_code).performClick();
        // The right user but the wrong password; replacing the null sip_sec_proxy gives this code
        // a secondary proxy value of its own. The server refuses the registration with 403, which
        // becomes the account's status code.
        SipTestSupport.scanned(accounts, qr("1003", "not-the-password").replace("\"sip_sec_proxy\":null", "\"sip_sec_proxy\":\"127.0.0.3\""));
        waitUntil(() -> state("1003") != null && state("1003").statusCode == 403);

        final ListView list = (ListView) accounts.findViewById(R.id.added_accounts_list);
        // The refused account is still listed, after the registered one, and shows the
        // unregistered icon.
        waitUntil(() -> list.getAdapter().getCount() == 2 && statusIcon(list, 0) == R.drawable.ic_registered);
        assertEquals("1003", JobTestSupport.rowText(list, 1, R.id.account_name));
        assertEquals(R.drawable.ic_unregistered, statusIcon(list, 1));
        // Tapping the default control on the first row stores that account's user as ac_username.
        row(list, 0).findViewById(R.id.default_account).performClick();
        assertEquals("1001", AppPreferences.getString("ac_username"));

        accounts.findViewById(R.id.add_new_account).performClick();
        accounts.findViewById(R.id.by_qr_code).performClick();
        SipTestSupport.scanned(accounts, qr("1002", "pw1002"));
        waitUntil(() -> registered("1002"));
        // Reads the stored entry of the newly registered account back from the wings_accounts map
        // under its full key.
        assertEquals("sip:", AppPreferences.getInstance(app()).getProfileMap("wings_accounts").get("<sip:1002@127.0.0.1>").k);
    }

    /** Job 7: deactivating unregisters, reactivating (on the reopened screen) registers again and shows on, the proxy can be left out, delete unregisters. */
    @Test
    public void accountSettingsTurnTheAccountOffOnAndDeleteIt() throws Exception {
        // A second server on another loopback address, named in the QR code, receives the first
        // registration.
        final SipServer proxy = SipTestSupport.startServer("127.0.0.2");
        SipTestSupport.scanOnFirstRun(qr("1001", "pw1001", "127.0.0.2", "127.0.0.2"));
        waitUntil(() -> proxy.isRegistered("1001") && registered("1001"));
        ActivityController<AccountSetting> screen = Robolectric.buildActivity(AccountSetting.class,
                new Intent(app(), AccountSetting.class).putExtra("acc_acc_id", ACCOUNT)).setup();
        AccountSetting settings = screen.get();

        // Turning the outbound proxy off makes the account register with the main server directly.
        settings.findViewById(R.id.iv_toggle_use_outbound_proxy).performClick();
        waitUntil(() -> server.isRegistered("1001") && registered("1001"));

        settings.findViewById(R.id.iv_toggle_activate_account).performClick();
        // Deactivating asks for confirmation; nothing changes until the dialog is confirmed.
        SipTestSupport.confirmDialog();
        // Once deactivated, the account has no state at all, rather than a failed one.
        waitUntil(() -> !server.isRegistered("1001") && state("1001") == null);
        // Pause and resume reload the screen, so the next tap starts from the stored state.
        screen.pause().resume();
        settings.findViewById(R.id.iv_toggle_activate_account).performClick();
        waitUntil(() -> server.isRegistered("1001") && registered("1001"));
        screen.pause().resume();
        // The toggle's drawable resource shows the account as on after another reload.
        assertEquals(R.drawable.toggle_on, shadowOf(((ImageView) settings.findViewById(R.id.iv_toggle_activate_account)).getDrawable()).getCreatedFromResId());

        settings.findViewById(R.id.option_delete_account).performClick();
        SipTestSupport.confirmDialog();
        // Deleting also needs confirmation; it unregisters, finishes the screen and leaves no
        // stored account.
        waitUntil(() -> !server.isRegistered("1001"));
        assertTrue(settings.isFinishing());
        assertEquals(0, SipProfile.getAccounts(app(), false, null).size());
    }

    /** Job 8: a wrong password is refused by the server (403): "wrong username or password"; another user's right one goes back and replaces the account. */
    @Test
    public void editedAccountRegistersAgainAndAWrongPasswordIsReported() throws Exception {
        SipTestSupport.addAccount("1001");
        final EditAccountConfigurations edit = Robolectric.buildActivity(EditAccountConfigurations.class,
                new Intent(app(), EditAccountConfigurations.class).putExtra("sip_account", ACCOUNT)).setup().get();
        EditText password = (EditText) edit.findViewById(R.id.et_password);
        // A wrong password for the same user.
        password.setText("pw9999");
        edit.findViewById(R.id.save_changes).performClick();
        // Waits for the dialog; the server's 403 is reported with the wrong-username-or-password
        // text.
        waitUntil(() -> edit.getString(R.string.string_wrong_username_or_password).equals(SipTestSupport.dialogMessage()));
        assertEquals(403, state("1001").statusCode);

        // Confirming the dialog leaves the edit screen open for another attempt.
        SipTestSupport.confirmDialog();
        ((EditText) edit.findViewById(R.id.et_username)).setText("1002");
        password.setText("pw1002");
        edit.findViewById(R.id.save_changes).performClick();
        // A successful save starts account settings and finishes the edit screen.
        waitUntil(() -> AccountSetting.class.getName().equals(JobTestSupport.nextStartedClass(edit)));
        assertTrue(registered("1002"));
        assertTrue(edit.isFinishing());
        // The edited account replaces the old one under its new key instead of being stored beside
        // it.
        assertEquals(Collections.singleton("<sip:1002@127.0.0.1>"),
                AppPreferences.getInstance(app()).getProfileMap("wings_accounts").keySet());
    }

    /** Job 8: editing an account that is not the default leaves the default as it is. */
    @Test
    public void editingAnotherAccountKeepsTheDefault() throws Exception {
        // The test expects 1001, the account added last, to be the default both before and after
        // the edit.
        SipTestSupport.addAccount("1002");
        SipTestSupport.addAccount("1001");
        EditAccountConfigurations edit = Robolectric.buildActivity(EditAccountConfigurations.class,
                new Intent(app(), EditAccountConfigurations.class).putExtra("sip_account", "<sip:1002@127.0.0.1>")).setup().get();
        ((EditText) edit.findViewById(R.id.et_account_name)).setText("Office");
        edit.findViewById(R.id.save_changes).performClick();
        assertEquals("1001", AppPreferences.getString("ac_username"));
    }

    /** Job 9: a new local proxy is saved and the account registers through it, then back to the settings. */
    @Test
    public void outboundProxySavedAndUsedForRegistration() throws Exception {
        final SipServer proxy = SipTestSupport.startServer("127.0.0.2");
        SipTestSupport.addAccount("1001");
        final OutboundSetting outbound = Robolectric.buildActivity(OutboundSetting.class,
                new Intent(app(), OutboundSetting.class).putExtra("acc_acc_id", ACCOUNT)).setup().get();
        ((EditText) outbound.findViewById(R.id.et_local_primary)).setText("127.0.0.2:" + port);
        outbound.findViewById(R.id.save_changes).performClick();
        waitUntil(() -> proxy.isRegistered("1001"));
        waitUntil(() -> AccountSetting.class.getName().equals(JobTestSupport.nextStartedClass(outbound)));
    }

    /** Job 10: international calls on -> every account takes its international proxy and SIP restarts; off and on again, each account's stored proxy follows. */
    @Test
    public void internationalCallsSwitchEveryAccountToItsInternationalProxy() throws Exception {
        // A server on a second loopback address, used as every account's international proxy.
        final SipServer international = SipTestSupport.startServer("127.0.0.2");
        for (String user : new String[]{"1001", "1002"}) {
            // Each account's code names both servers; each account must first register with the
            // main server.
            SipTestSupport.scanOnFirstRun(qr(user, "pw" + user, "127.0.0.1", "127.0.0.2"));
            waitUntil(() -> server.isRegistered(user) && registered(user));
        }
        AdvanceSetting advanced = Robolectric.buildActivity(AdvanceSetting.class).setup().get();
        // Three toggles (on, off, on): after each one, every account's proxy must become the
        // matching host, so the sequence ends on the international proxy.
        for (String host : new String[]{"127.0.0.2", "127.0.0.1", "127.0.0.2"}) {
            advanced.findViewById(R.id.iv_toggle_international_call).performClick();
            SipTestSupport.confirmDialog();
            waitUntil(() -> proxiesAre("sip:" + host + ":" + port));
        }
        // After an odd number of toggles, the preference is left on.
        assertEquals("yes", AppPreferences.getString("international_call"));
        // Registration follows the switch to the international server.
        waitUntil(() -> international.isRegistered("1001") && registered("1001"));
    }

    /** Whether every account's row and its entry in "wings_accounts" have this proxy. */
    private static boolean proxiesAre(String proxy) {
        HashMap<String, SipProfile> stored = AppPreferences.getInstance(app()).getProfileMap("wings_accounts");
        for (SipProfile row : SipProfile.getAccounts(app(), false, null)) {
            // Compares the first element of M on each row, and on the stored profile found under
            // that row's B, with the proxy; the first mismatch ends the check.
            if (!proxy.equals(row.M[0]) || !proxy.equals(stored.get(row.B).M[0])) {
                return false;
            }
        }
        return true;
    }

    /** Job 12: AddAccountByQR, started with an id and a wizard, stores the scanned account, which registers; another code is refused. */
    @Test
    public void accountAddedByQrFromItsOwnScreenRegisters() throws Exception {
        // Started with id -1 and the BASIC wizard, the extras this screen reads when it starts.
        AddAccountByQR byQr = Robolectric.buildActivity(AddAccountByQR.class,
                new Intent(app(), AddAccountByQR.class).putExtra("id", -1L).putExtra("wizard", "BASIC")).setup().get();
        SipTestSupport.scanned(byQr, qr("1002", "pw1002"));
        waitUntil(() -> server.isRegistered("1002") && registered("1002"));
        // The screen finishes itself once the account is stored; waitTimed polls until it does.
        SipTestSupport.waitTimed(byQr::isFinishing);

        // Text that is not JSON, and JSON without a password, are both refused with the toast, and
        // the screen finishes.
        for (String bad : new String[]{"hello", "{\"sip_username\":\"1003\"}"}) {
            AddAccountByQR refused = Robolectric.buildActivity(AddAccountByQR.class,
                    new Intent(app(), AddAccountByQR.class).putExtra("id", -1L).putExtra("wizard", "BASIC")).setup().get();
            SipTestSupport.scanned(refused, bad);
            assertEquals(refused.getString(R.string.string_invalid_qr_code), ShadowToast.getTextOfLatestToast());
            assertTrue(refused.isFinishing());
        }
    }

    /**
     * Returns the resource id the status image was created from, so it can be compared with
     * R.drawable values.
     */
    private static int statusIcon(ListView list, int position) {
        ImageView status = (ImageView) row(list, position).findViewById(R.id.account_status);
        return shadowOf(status.getDrawable()).getCreatedFromResId();
    }
}
