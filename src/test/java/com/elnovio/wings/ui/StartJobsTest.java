/*
 * Covers four app flows under Robolectric, each test starting from freshProcess and building
 * activities and services directly, then following each screen's next started intent by hand into
 * the next screen. Timed steps such as the splash delay are moved on with ShadowLooper, and
 * outcomes are checked in the shared preferences, the scheduled alarms, the keyboard state and the
 * texts on screen.
 */
package com.elnovio.wings.ui;

import static com.elnovio.wings.ui.JobTestSupport.app;
import static com.elnovio.wings.ui.JobTestSupport.idle;
import static com.elnovio.wings.ui.JobTestSupport.nextStartedClass;
import static com.elnovio.wings.ui.JobTestSupport.press;
import static com.elnovio.wings.ui.JobTestSupport.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.elnovio.wings.R;
import com.elnovio.wings.WingsDatabaseHelper;
import com.elnovio.wings.request.BackgroundAlarm;
import com.google.firebase.iid.FirebaseInstanceId;

import firebase.FirebaseIDService;
import firebase.MyFirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Jobs 1, 3, 5 and 13: the first launch, the push token, adding an account by mobile number, the language. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    @Before
    public void setUp() {
        JobTestSupport.freshProcess();
    }

    /** Job 1 with no account: Splash -> permissions asked -> SelectLanguage -> InitialAddNewAccount. */
    @Test
    public void firstLaunchAsksPermissionsThenOffersLanguageThenAccountSetup() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Building Splash alone must fill the circle table to the expected count and schedule the
        // BackgroundAlarm, before any time passes.
        assertEquals(28, new WingsDatabaseHelper(app()).getCircleCount());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The alarm's pending intent keeps the intent it wraps, whose component names the class
        // the alarm will reach.
        assertEquals(BackgroundAlarm.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // One second of looper time lets the splash reach its permission request.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(200, request.requestCode);
        shadowOf(app()).grantPermissions(request.requestedPermissions);
        // The shadow does not call onRequestPermissionsResult itself, so the test calls it with an
        // array of zeros, each equal to PERMISSION_GRANTED.
        splash.onRequestPermissionsResult(200, request.requestedPermissions, new int[request.requestedPermissions.length]);
        Intent languageIntent = shadowOf(splash).getNextStartedActivity();
        assertEquals(SelectLanguage.class.getName(), languageIntent.getComponent().getClassName());
        // Splash must finish once it has started the language screen.
        assertTrue(splash.isFinishing());

        // Each next screen is built from the intent the previous one started, so any extras it
        // carries reach the new screen.
        SelectLanguage language = Robolectric.buildActivity(SelectLanguage.class, languageIntent).setup().get();
        language.findViewById(R.id.next).performClick();
        Intent setupIntent = shadowOf(language).getNextStartedActivity();
        assertEquals(InitialAddNewAccount.class.getName(), setupIntent.getComponent().getClassName());

        InitialAddNewAccount setup = Robolectric.buildActivity(InitialAddNewAccount.class, setupIntent).setup().get();
        assertEquals(setup.getString(R.string.string_add_account_by_qr_code), ((TextView) setup.findViewById(R.id.by_qr_btn)).getText().toString());
        assertEquals(setup.getString(R.string.string_add_account_by_mobile_number), ((TextView) setup.findViewById(R.id.by_mob_btn)).getText().toString());
        // Clearing first means anything found after the two seconds was started by a delayed task,
        // which must not happen while no account exists.
        shadowOf(setup).clearNextStartedActivities();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(nextStartedClass(setup));
    }

    /** Job 3: the push token is stored; a push service told of deleted messages sets the alarm again. */
    @Test
    public void pushTokenStoredAndAlarmSetAgain() {
        // Starting the token service must store the current token under firebase_device_token in
        // the default preferences.
        Robolectric.buildService(FirebaseIDService.class).create().startCommand(0, 1);
        assertEquals(FirebaseInstanceId.getInstance().getToken(),
                PreferenceManager.getDefaultSharedPreferences(app()).getString("firebase_device_token", ""));

        // onDeletedMessages is called directly on the built service rather than through a message
        // delivery.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onDeletedMessages();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(300000, alarm.interval);
        assertEquals(BackgroundAlarm.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    /** Job 5: add account by mobile number -> the phone number screen, its keyboard shown (and still after a tap), typed on its keypad. */
    @Test
    public void addAccountByMobileNumberOpensTheNumberKeypad() {
        // English is stored first so the number screen is checked with its English texts.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("language", "en").commit();
        InitialAddNewAccount setup = Robolectric.buildActivity(InitialAddNewAccount.class).setup().get();
        setup.findViewById(R.id.by_mobile_layout).performClick();
        Intent numberIntent = shadowOf(setup).getNextStartedActivity();
        assertEquals(Registration.class.getName(), numberIntent.getComponent().getClassName());

        Registration number = Robolectric.buildActivity(Registration.class, numberIntent).setup().get();
        TextView field = (TextView) number.findViewById(R.id.mobile_edittext);
        InputMethodManager keyboard = (InputMethodManager) app().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard must already show when the screen opens, before any tap.
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        press(field);
        // The field is both pressed and clicked, and the keyboard must still show after both.
        field.performClick();
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        // Digits come from the on-screen keypad buttons: nine, eight, zero give 980, and
        // press_cross then removes the last digit, leaving 98.
        press(number.findViewById(R.id.press_nine));
        press(number.findViewById(R.id.press_eight));
        press(number.findViewById(R.id.press_zero));
        assertEquals("980", field.getText().toString());
        press(number.findViewById(R.id.press_cross));
        assertEquals("98", field.getText().toString());
    }

    /** Job 13: the first-run choice and the change in settings are stored, and the texts follow. */
    @Test
    public void languageChosenAtFirstRunAndChangedInSettings() {
        SelectLanguage first = Robolectric.buildActivity(SelectLanguage.class).setup().get();
        // Row 1 is the second language; tapping it stores hn at once, without pressing next.
        tapRow((ListView) first.findViewById(R.id.language_list_view), 1);
        assertEquals("hn", PreferenceManager.getDefaultSharedPreferences(app()).getString("language", ""));
        // The next button must change its text on the same screen, without a restart, to the
        // expected escaped string.
        assertEquals("\u0906\u0917\u0947 \u092c\u0921\u093c\u0947", ((Button) first.findViewById(R.id.next)).getText().toString());
        // A screen built afterwards reads the stored language and must show the
        // hindiWhatsyournumber text.
        Registration number = Robolectric.buildActivity(Registration.class).setup().get();
        assertEquals(number.getString(R.string.hindiWhatsyournumber),
                ((TextView) number.findViewById(R.id.whats_your_number)).getText().toString());

        ChangeLanguage settings = Robolectric.buildActivity(ChangeLanguage.class).setup().get();
        // In settings, tapping row 0 selects the first language, but the preference only changes
        // after the dialog is confirmed.
        tapRow((ListView) settings.findViewById(R.id.language_list_view), 0);
        settings.findViewById(R.id.next).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(confirm);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The preference is read only after idle(), once the confirm click's effects have run.
        idle();
        assertEquals("en", PreferenceManager.getDefaultSharedPreferences(app()).getString("language", ""));
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(Splash.class.getName(), restart.getComponent().getClassName());
        // CLEAR_TASK must be set so the restart through Splash leaves no older screen on the back
        // stack.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(settings.isFinishing());
    }
}
