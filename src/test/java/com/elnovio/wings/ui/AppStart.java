/*
 * Runs one scripted launch of the app from Splash through its first screens, printing each
 * screen's visible text and, at the end, every account's state. start brings up the SIP and
 * feedback servers, points server_host at the feedback server and prepares the services the app
 * binds, then advances from screen to screen with next. Between steps, runSystem does the system's
 * part: it delivers due alarms and starts the services the app requested. The services map keeps
 * one controller per service class name, so bindable and runSystem reuse the same instance, and
 * the finally block destroys each one once.
 */
package com.elnovio.wings.ui;

import static com.elnovio.wings.ui.JobTestSupport.app;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.blikoon.qrcodescanner.QrCodeActivity;
import com.elnovio.wings.R;
import com.elnovio.wings.contact.syncing.ContactSyncingService;
import com.elnovio.wings.utility.AppPreferences;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.normetix.api.SipProfile;
import com.normetix.api.SipProfileState;
import com.normetix.service.SipService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import feedback.FeedbackServer;
import pbx.SipServer;

/**
 * Starts the app the way its host does and prints what each screen shows (not part of the test
 * suite; README: mvn -B test -Dtest=AppStart [-Dqr='account QR JSON']). The stand-in SIP server
 * (on the QR code's sip_port, 5070 without one, with the QR code's user) and the feedback server
 * come up on 127.0.0.1; Splash is launched by the launcher intent; the alarm, the services the
 * app starts and binds, and the camera (a picture of the QR code) work as the system gives them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Service controllers keyed by class name, filled by bindable and runSystem and destroyed
     * together when start ends.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Test
    public void start() throws Exception {
        JobTestSupport.freshProcess();
        // An empty qr property means no account: the QR step is skipped and the SIP server knows
        // no user.
        String qr = System.getProperty("qr", "");
        JSONObject account = qr.isEmpty() ? null : new JSONObject(qr);
        Map<String, String> users = new HashMap<>();
        int sipPort = 5070;
        if (account != null) {
            // The QR code's username and password become the only user the SIP server accepts.
            users.put(account.getString("sip_username"), account.getString("sip_password"));
            sipPort = Integer.parseInt(account.getString("sip_port"));
        }
        SipServer sip = new SipServer("127.0.0.1", sipPort, users);
        sip.start();
        FeedbackServer feedback = new FeedbackServer("127.0.0.1", 0);
        feedback.start();
        // Sends the app's server requests to the local feedback server on the port it was given.
        AppPreferences.getInstance(app()).putString("server_host", "http://127.0.0.1:" + feedback.getPort());
        System.out.println("SIP server on 127.0.0.1:" + sipPort + " " + users.keySet()
                + ", feedback server on 127.0.0.1:" + feedback.getPort());
        try {
            // Bound services are created before Splash starts, so binds made during its startup
            // already find a binder.
            bindable(ContactSyncingService.class, new Intent(app(), ContactSyncingService.class));
            // SipService is bound both explicitly and by action string within this package; both
            // intents get the same binder.
            bindable(SipService.class, new Intent(app(), SipService.class),
                    new Intent("com.elnovio_wings.service.SipService").setPackage(app().getPackageName()));
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(new ComponentName(app(), Splash.class));
            Splash splash = Robolectric.buildActivity(Splash.class, launcher).setup().get();
            show(splash);
            // One second of main-looper time, plus any alarm or service start that falls due in
            // it.
            runSystem(1000);
            ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
            if (asked != null) {
                System.out.println("(the user allows the permissions asked for)");
                shadowOf(app()).grantPermissions(asked.requestedPermissions);
                // The int array is all zeros, which is PERMISSION_GRANTED for every permission
                // asked.
                splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                        new int[asked.requestedPermissions.length]);
            }
            Activity screen = next(splash);
            // Which screen follows depends on stored state; the QR path is taken only from the
            // language screen, and only when an account was given.
            if (screen instanceof SelectLanguage && account != null) {
                System.out.println("(the user taps Next)");
                screen.findViewById(R.id.next).performClick();
                screen = next(screen);
                System.out.println("(the user chooses to add an account by QR code)");
                screen.findViewById(R.id.qr_code_layout).performClick();
                scan(screen, qr);
                // 2.5 s of looper time for the scanned account to be stored and the app to move
                // on.
                runSystem(2500);
                screen = next(screen);
            }
            if (screen instanceof TabsViewPagerFragmentActivity && !users.isEmpty()) {
                String user = users.keySet().iterator().next();
                // At most 100 rounds of 100 ms looper time plus a 50 ms real sleep, ending early
                // once the QR user is registered.
                for (int i = 0; i < 100 && !SipTestSupport.registered(user); i++) {
                    runSystem(100);
                    Thread.sleep(50);
                }
            }
            printAccounts();
        } finally {
            // Services, then both servers, are stopped even if a step throws.
            for (ServiceController<? extends Service> service : services.values()) {
                service.destroy();
            }
            sip.stop();
            feedback.stop();
        }
    }

    /** The activity the app started last, shown; the same one when it started none. */
    private Activity next(Activity from) throws Exception {
        // Checks the activity's own record first, then the application's, since starts made
        // through the application context are recorded there.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(app()).getNextStartedActivity();
        }
        if (intent == null) {
            return from;
        }
        // Builds the named activity class from the same intent and takes it through setup.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs work posted during setup before the screen is printed.
        runSystem(0);
        show(activity);
        return activity;
    }

    /** The camera sees a picture of the QR code; the scanner's answer goes back to the screen. */
    private void scan(Activity screen, String qr) throws Exception {
        // The screen must already have started the scanner for a result; that intent is reused to
        // build the scanner.
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        // Encodes the text as a 400x400 QR matrix and paints set modules black and the rest white.
        BitMatrix matrix = new QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, 400, 400);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        // The picture is written as qr_frame.png in the app's files directory before the scanner
        // is created.
        ImageIO.write(image, "png", new File(app().getFilesDir(), "qr_frame.png"));
        // Only create is run; whatever result the scanner has set by then is passed back to the
        // screen.
        Activity scanner = Robolectric.buildActivity(QrCodeActivity.class, asked.intent).create().get();
        System.out.println("(the scanner reads the QR code: result " + shadowOf(scanner).getResultCode() + ")");
        shadowOf(screen).receiveResult(asked.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    /**
     * What the system does while time passes: due alarms go to their receivers, and the services
     * the app starts are created, started and handed to the app's binds.
     */
    private void runSystem(long millis) throws Exception {
        // Runs main-looper tasks due within millis first, so alarms they schedule can be seen
        // below.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // Only the next scheduled alarm is checked, so at most one alarm fires per call.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        if (alarm != null && alarm.triggerAtTime <= android.os.SystemClock.elapsedRealtime()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Cancelled before delivery, so the same alarm does not fire again on the next call.
            alarms.cancel(alarm.operation);
            // The receiver class named by the alarm's intent is instantiated directly and handed
            // the intent.
            BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).newInstance();
            receiver.onReceive(app(), intent);
        }
        Intent started;
        while ((started = shadowOf(app()).getNextStartedService()) != null) {
            ResolveInfo info = app().getPackageManager().resolveService(started, 0);
            // A started intent without a component is resolved through the package manager to its
            // service's class name.
            String name = started.getComponent() != null ? started.getComponent().getClassName() : info.serviceInfo.name;
            ServiceController<? extends Service> service = services.get(name);
            // A service is created only once; every later start of the same class only delivers
            // onStartCommand, always with flags 0 and start id 1.
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create();
                services.put(name, service);
            }
            service.withIntent(started).startCommand(0, 1);
        }
        // Runs whatever the receiver and the services posted.
        ShadowLooper.idleMainLooper();
    }

    /** A service the app binds with BIND_AUTO_CREATE: created, its binder handed to those binds. */
    private void bindable(Class<? extends Service> type, Intent... binds) {
        // Created with the first intent; each bind intent is then mapped to this component and to
        // the binder that onBind returns for it.
        ServiceController<? extends Service> service = Robolectric.buildService(type, binds[0]).create();
        services.put(type.getName(), service);
        for (Intent bind : binds) {
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(app(), type), service.get().onBind(bind));
        }
    }

    private static void show(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView(), screen);
    }

    private static void print(View view, Activity screen) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Uses the resource entry name when the view has an id, and an empty label otherwise.
            String id = view.getId() > 0 ? screen.getResources().getResourceEntryName(view.getId()) : "";
            System.out.println("   " + id + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }

    private static void printAccounts() {
        // Each status row becomes a SipProfileState, printed as registered when it can place
        // calls, followed by its status code and text.
        android.database.Cursor c = app().getContentResolver().query(SipProfile.ACCOUNT_STATUS_URI, null, null, null, null);
        try {
            System.out.println("== accounts: " + c.getCount());
            while (c.moveToNext()) {
                SipProfileState state = new SipProfileState(c);
                System.out.println("   " + state.displayName + ": " + (state.canPlaceCalls() ? "registered" : "not registered")
                        + " (" + state.statusCode + " " + state.statusText + ")");
            }
        } finally {
            c.close();
        }
    }
}
