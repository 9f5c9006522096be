/*
 * Runs the app's SIP signalling on one JAIN-SIP stack. Binder calls and broadcasts become tasks on
 * a single worker thread, which sends every request, while responses, requests and timeouts arrive
 * through the SipListener methods and are matched to their purpose through the pending map.
 * Accounts live in accounts and calls in calls, each guarded by its own monitor. Database writes,
 * broadcasts and screen starts are posted to the main thread. The stack is started by the first
 * request that needs it, and its local address and port then go into every Via, Contact and SDP
 * body.
 */
package com.normetix.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.SurfaceView;

import com.elnovio.wings.WingsDatabaseHelper;
import com.elnovio.wings.constants.AppConfig;
import com.elnovio.wings.model.Message2;
import com.normetix.api.ISipService;
import com.normetix.api.SipCallSession;
import com.normetix.api.SipConfigManager;
import com.normetix.api.SipProfile;
import com.normetix.api.SipProfileState;
import com.normetix.db.DBProvider;
import com.normetix.db.SipContactDb;
import com.normetix.utils.SipLog;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ProxyAuthenticateHeader;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * The SIP layer of the app, over JAIN-SIP on UDP from this machine's address: registers every
 * active account of DBProvider and keeps its state row current, sends and receives text messages,
 * and places, receives, answers, holds and ends calls (signalling only: the media of a call belong
 * to a device). Its binder is an ISipService.Stub used in the app's own process.
 * <p>
 * The in-call screen (com.normetix.ui.incall.InCallActivity) is started for each new call with
 * extra "call_info" (a SipCallSession), and every change of a call is broadcast with action
 * ACTION_CALL_CHANGED and the same extra.
 */
public class SipService extends Service implements SipListener {

    private static final String THIS_FILE = "SipService";

    public static final String ACTION_CALL_CHANGED = "com.elnovio_wings.service.CALL_CHANGED";
    public static final String EXTRA_CALL_INFO = "call_info";
    /**
     * Control actions handled by the receiver registered in onCreate.
     */
    private static final String ACTION_RESTART = "com.elnovio_wings.service.ACTION_SIP_REQUEST_RESTART";
    private static final String ACTION_REGISTER_AGAIN = "com.elnovio_wings.service.ACTION_SIP_REGISTER_AGAIN";
    private static final String ACTION_UNREGISTER = "com.elnovio_wings.service.ACTION_OUTGOING_UNREGISTER";
    private static final String IN_CALL_ACTIVITY = "com.normetix.ui.incall.InCallActivity";

    /** Seconds a registration is asked to hold; it is renewed before it runs out. */
    private static final int REGISTER_EXPIRES = 300;

    /** The audio codecs offered, with their static RTP payload types (see AudioCodecsFragment). */
    private static final String[] AUDIO_CODECS = {"PCMU", "PCMA", "G722", "GSM"};
    /**
     * Index-aligned with AUDIO_CODECS: entry i is the payload type written for codec i in sdp().
     */
    private static final int[] AUDIO_PAYLOADS = {0, 8, 9, 3};

    /**
     * Set in onCreate and cleared in onDestroy; volatile because isRunning is read from other
     * threads.
     */
    private static volatile boolean running;

    /**
     * Posts to the main thread; database writes, broadcasts and the in-call screen start go
     * through it.
     */
    private Handler handler;
    /**
     * The one thread that sends requests, starts and stops the stack and runs registration
     * renewals; tasks run in the order they were queued, which onDestroy relies on.
     */
    private ScheduledExecutorService worker;
    private BroadcastReceiver controlReceiver;
    private ContentObserver accountObserver;
    /**
     * Source of From and To tags and of digest cnonces, see newTag.
     */
    private final Random random = new Random();

    private SipStack sipStack;
    private SipProvider sipProvider;
    private AddressFactory addressFactory;
    private HeaderFactory headerFactory;
    private MessageFactory messageFactory;
    /**
     * Filled by startStack and written into every Via, Contact and SDP body; not valid before the
     * stack has started.
     */
    private String localIp;
    private int localPort;

    /**
     * Current accounts by row id, in load order, guarded by synchronizing on the map. Whether an
     * entry is still the same object tells late callbacks whether their account is still current.
     */
    private final Map<Long, Account> accounts = new LinkedHashMap<Long, Account>();
    /**
     * Calls by the app-side id the screens use (session.callId), guarded by the map's monitor;
     * endCall removes them.
     */
    private final Map<Integer, Call> calls = new LinkedHashMap<Integer, Call>();
    /**
     * What each sent client transaction was for. It is concurrent because the worker adds entries
     * while stack threads remove them in processResponse and processTimeout.
     */
    private final Map<ClientTransaction, Pending> pending = new ConcurrentHashMap<ClientTransaction, Pending>();
    /**
     * Next app-side call id; starts at 0 and only grows while the service lives.
     */
    private int nextCallId;

    /**
     * Whether the service runs.
     */
    public static boolean isRunning() {
        return running;
    }

    /**
     * Hands a video window to the renderer of a call. Video is drawn by a device's media engine,
     * which this SIP layer does not hold, so the window is left as it is.
     */
    public static void setVideoWindow(int callId, SurfaceView window, boolean local) {
    }

    /** One account as registered: its settings from DBProvider and its registration state. */
    private static final class Account {
        long id;
        String accId;
        String name;
        String regUri;
        String proxy;
        String realm;
        String authUser;
        String password;
        String user;
        String domain;
        /**
         * SIP Call-ID kept for every REGISTER of this account, so renewals and the unregister
         * continue one registration.
         */
        String callId;
        /**
         * Next REGISTER CSeq; it goes up for each REGISTER and for each authorized retry of one.
         */
        long cseq = 1;
        /**
         * -1 until a first answer or failure is recorded.
         */
        int statusCode = -1;
        String statusText = "";
        /**
         * Seconds granted by the last successful REGISTER; 0 when not registered.
         */
        int expires;
        /**
         * Pending renewal task, cancelled whenever the account is replaced, unregistered or gets a
         * new result.
         */
        ScheduledFuture<?> refresh;

        /**
         * The settings whose change makes loadAccounts replace the account. The name is not part
         * of it, so a rename keeps the current registration.
         */
        String key() {
            return accId + "|" + regUri + "|" + proxy + "|" + realm + "|" + authUser + "|" + password;
        }
    }

    /** One call: its session as the screens see it and its SIP dialog. */
    private static final class Call {
        /**
         * Live state changed from several threads; screens only get new SipCallSession objects
         * built from it.
         */
        final SipCallSession session = new SipCallSession();
        Account account;
        /**
         * SIP Call-ID, set in sendInvite or taken from an incoming INVITE. It is null until an
         * outgoing INVITE is built, so findCall(String) skips that call.
         */
        String callId;
        String number;
        /**
         * To-tag chosen for an incoming call and put on every response to its INVITE, so all of
         * them belong to one dialog.
         */
        String toTag;
        /**
         * invite and inviteSt are set only for incoming calls and inviteTx only for outgoing ones.
         * inviteTx follows an authorized retry, so a CANCEL targets the transaction in flight.
         */
        Request invite;
        ClientTransaction inviteTx;
        ServerTransaction inviteSt;
        Dialog dialog;
        /**
         * Wall-clock times for the call log; connected stays 0 until the call is answered, and
         * endCall reads 0 as not answered.
         */
        long start;
        long connected;
    }

    /** What a client transaction was sent for. */
    private static final class Pending {
        /**
         * The field that is set tells processResponse and processTimeout what kind of request this
         * was. messageId marks a MESSAGE; call marks an INVITE, with reinvite for in-dialog ones
         * and hold for the direction asked. Anything else is a REGISTER asking for expires
         * seconds, where 0 means unregister.
         */
        Account account;
        int expires;
        String messageId;
        String messageTo;
        Call call;
        boolean reinvite;
        boolean hold;
    }

    /**
     * Runs on binder or caller threads; everything that sends SIP is handed to the worker, so
     * requests go out from one thread.
     */
    private final ISipService.Stub binder = new ISipService.Stub() {

        @Override
        public SipCallSession[] getCalls() {
            // Built under the lock from the live sessions, so callers never hold the objects the
            // worker keeps changing.
            synchronized (calls) {
                SipCallSession[] result = new SipCallSession[calls.size()];
                int i = 0;
                for (Call call : calls.values()) {
                    result[i++] = new SipCallSession(call.session);
                }
                return result;
            }
        }

        @Override
        public void makeCallWithOptions(String callee, int accId, Bundle options) {
            // accountFor falls back to a registered account, or to any account, when accId matches
            // none. With no account at all, or an empty callee, the call is dropped without a
            // trace.
            final Account account = accountFor(accId);
            if (account == null || TextUtils.isEmpty(callee)) {
                return;
            }
            final Call call = new Call();
            call.account = account;
            call.start = System.currentTimeMillis();
            // Brackets and spaces are removed and a bare number gets the account's domain, e.g. "
            // <1001 > " becomes sip:1001@ followed by the domain.
            String target = callee.trim().replaceAll("[<>\\s]", "");
            if (!target.startsWith("sip:") && !target.startsWith("sips:")) {
                target = "sip:" + target + "@" + account.domain;
            }
            // The number for the call log is the user part: sip:1001@host gives 1001.
            call.number = target.replaceFirst("^sips?:", "").replaceFirst("@.*$", "");
            SipCallSession session = call.session;
            session.remoteContact = "<" + target + ">";
            session.accId = account.id;
            session.mediaHasVideo = options != null && options.getBoolean("opt_call_video");
            session.callState = SipCallSession.STATE_CALLING;
            // The call is listed and its screen started before the INVITE is built, so the screen
            // shows STATE_CALLING at once.
            addCall(call);
            startInCall(call);
            notifyCall(call);
            final String targetUri = target;
            // Building and sending the INVITE may start the stack, so it runs on the worker and
            // not on the caller's thread.
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    sendInvite(call, targetUri);
                }
            });
        }

        @Override
        public void answer(final int callId, final int status) {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    answerCall(callId, status);
                }
            });
        }

        @Override
        public void hangup(final int callId, final int status) {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    hangupCall(callId, status);
                }
            });
        }

        @Override
        public void reinvite(final int callId, final boolean unhold) {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    reinviteCall(callId, unhold);
                }
            });
        }

        @Override
        public void sendMessage(final String body, final String to, long accId) {
            // ChatWindow puts the id of the message's row under ids_msg just before sending
            final String messageId = new WingsDatabaseHelper(SipService.this).getDataValue(AppConfig.idsMessageKey);
            // Looked up now; a null account is turned into a failed message in sendTextMessage.
            final Account account = accountFor(accId);
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    sendTextMessage(account, body, to, messageId);
                }
            });
        }

        @Override
        public void ensureRegistered() {
            // Registers only accounts not yet known; accounts already in the map keep their
            // registration.
            loadAccounts(false);
        }

        @Override
        public void skipNextOutgoingCall(String remoteUri) {
            // Nothing here intercepts outgoing calls, so there is no call to let pass.
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        handler = new Handler(Looper.getMainLooper());
        // Single thread: SIP tasks never run in parallel, and a scheduled renewal waits behind
        // queued sends.
        worker = Executors.newSingleThreadScheduledExecutor();
        controlReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ACTION_RESTART.equals(action)) {
                    restart();
                } else if (ACTION_REGISTER_AGAIN.equals(action)) {
                    loadAccounts(true);
                } else if (ACTION_UNREGISTER.equals(action) && !intent.hasExtra("outgoing_activity")) {
                    // Exit names no screen. A screen giving up its outgoing registration leaves the
                    // accounts registered while the service runs; onDestroy unregisters them.
                    unregisterAll();
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_RESTART);
        filter.addAction(ACTION_REGISTER_AGAIN);
        filter.addAction(ACTION_UNREGISTER);
        registerReceiver(controlReceiver, filter);
        // An account added, edited, turned off or deleted is registered again or unregistered
        accountObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                loadAccounts(false);
            }
        };
        // Descendant URIs are watched too, so a change to one account's row also triggers a
        // reload.
        getContentResolver().registerContentObserver(SipProfile.ACCOUNT_URI, true, accountObserver);
        // The first load registers every active account, since the map is still empty.
        loadAccounts(false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY: the system recreates the service after killing it, and onCreate then loads
        // the accounts again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        running = false;
        unregisterReceiver(controlReceiver);
        getContentResolver().unregisterContentObserver(accountObserver);
        // Queues an unregister REGISTER per account on the worker; the stop task below is queued
        // after them.
        unregisterAll();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // Lets the unregistrations go out before the stack closes
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    // stop at once
                }
                stopStack();
            }
        });
        // shutdown lets the queued unregisters and the stop run but refuses any new task.
        worker.shutdown();
        super.onDestroy();
    }

    // ---- Accounts ----

    /**
     * Reads the active accounts and registers those that are new or changed (all of them when
     * again is set); accounts that are gone are unregistered.
     */
    private void loadAccounts(boolean again) {
        ArrayList<SipProfile> profiles = SipProfile.getAccounts(this, true, DBProvider.ACCOUNT_FULL_PROJECTION);
        // Rows that toAccount rejects are missing from found and so count as gone.
        Map<Long, Account> found = new LinkedHashMap<Long, Account>();
        for (SipProfile profile : profiles) {
            Account account = toAccount(profile);
            if (account != null) {
                found.put(account.id, account);
            }
        }
        ArrayList<Account> toRegister = new ArrayList<Account>();
        ArrayList<Account> toRemove = new ArrayList<Account>();
        synchronized (accounts) {
            // Iterates a copy because entries are removed inside the loop.
            for (Account old : new ArrayList<Account>(accounts.values())) {
                Account now = found.get(old.id);
                // An account is replaced when its row is gone or its key() differs. Cancelling its
                // renewal keeps the old object from registering again.
                if (now == null || !now.key().equals(old.key())) {
                    accounts.remove(old.id);
                    cancelRefresh(old);
                    // A changed account's new registration replaces the old one on the server
                    if (now == null || !now.accId.equals(old.accId)) {
                        toRemove.add(old);
                    }
                }
            }
            // Ids not in the map are added and registered. Unchanged accounts are registered again
            // only when again is set, reusing the old object so its Call-ID and CSeq carry on.
            for (Account account : found.values()) {
                Account old = accounts.get(account.id);
                if (old == null) {
                    accounts.put(account.id, account);
                    toRegister.add(account);
                } else if (again) {
                    toRegister.add(old);
                }
            }
        }
        // These objects were already removed from the map, so publishAccount and registrationDone
        // ignore them and their unregister writes no state row.
        for (final Account old : toRemove) {
            unregister(old);
        }
        for (final Account account : toRegister) {
            // Shown as 100 Registering until the worker's REGISTER gets an answer.
            account.statusCode = Response.TRYING;
            account.statusText = "Registering";
            publishAccount(account, false);
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    register(account, REGISTER_EXPIRES);
                }
            });
        }
    }

    private Account toAccount(SipProfile profile) {
        // Accounts with an empty B or C are skipped: accId and regUri come from them, and every
        // request needs both.
        if (TextUtils.isEmpty(profile.B) || TextUtils.isEmpty(profile.C)) {
            return null;
        }
        Account account = new Account();
        account.id = profile.u;
        account.accId = profile.B;
        account.name = profile.v;
        account.regUri = profile.C.trim();
        // A proxy is used only when b is "yes" in any case. The first entry of M that is not empty
        // once a sip: or sips: prefix is removed wins, so an entry of just "sip:" is skipped.
        if ("yes".equalsIgnoreCase(profile.b) && profile.M != null) {
            for (String proxy : profile.M) {
                if (proxy != null && proxy.trim().replaceFirst("^sips?:", "").length() > 0) {
                    account.proxy = proxy.trim();
                    break;
                }
            }
        }
        account.realm = profile.N;
        // authUser falls back to v when O is empty.
        account.authUser = TextUtils.isEmpty(profile.O) ? profile.v : profile.O;
        account.password = profile.R;
        // "<sip:1001@host>" becomes "1001@host", giving user 1001 and domain host. Without an '@'
        // the user is v and the whole string is the domain.
        String uri = profile.B.replaceAll("[<>]", "").replaceFirst("^sips?:", "");
        int at = uri.indexOf('@');
        account.user = at >= 0 ? uri.substring(0, at) : profile.v;
        account.domain = at >= 0 ? uri.substring(at + 1) : uri;
        return account;
    }

    /** The account of that row id, else the first registered one, else the first one. */
    private Account accountFor(long accId) {
        synchronized (accounts) {
            Account account = accounts.get(accId);
            if (account != null) {
                return account;
            }
            for (Account a : accounts.values()) {
                // Registered means a 200 with seconds still granted, the same test publishAccount
                // uses.
                if (a.statusCode == Response.OK && a.expires > 0) {
                    return a;
                }
            }
            // The map keeps load order, so this is the first account loaded.
            return accounts.isEmpty() ? null : accounts.values().iterator().next();
        }
    }

    private void restart() {
        // Accounts are dropped without an unregister; stopping the stack then also clears pending.
        synchronized (accounts) {
            for (Account account : accounts.values()) {
                cancelRefresh(account);
            }
            accounts.clear();
        }
        // The stack stops on the worker, after the tasks already queued. The reload is posted back
        // to the main thread, where the receiver and observer also call loadAccounts, and the next
        // request builds a new stack with a fresh local address.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                stopStack();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadAccounts(true);
                    }
                });
            }
        });
    }

    private void unregisterAll() {
        ArrayList<Account> all;
        synchronized (accounts) {
            // Copied under the lock so that unregister, which also publishes and queues work, runs
            // outside it.
            all = new ArrayList<Account>(accounts.values());
        }
        for (Account account : all) {
            unregister(account);
        }
    }

    private void unregister(final Account account) {
        cancelRefresh(account);
        // The account shows as unregistered at once. A later final answer only replaces the code
        // and text, and a timeout or send failure leaves this state.
        account.expires = 0;
        account.statusCode = Response.OK;
        account.statusText = "";
        publishAccount(account, false);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // With no running stack no REGISTER is sent; register would otherwise start a new
                // stack just to unregister.
                if (sipProvider != null) {
                    register(account, 0);
                }
            }
        });
    }

    private void cancelRefresh(Account account) {
        if (account.refresh != null) {
            // cancel(false) lets a renewal that is already running finish.
            account.refresh.cancel(false);
            account.refresh = null;
        }
    }

    /** Sends a REGISTER for the account; expires 0 removes the registration. Runs on the worker. */
    private void register(Account account, int expires) {
        try {
            // Starts the stack on first use, with the local address on the route to this account's
            // proxy or registrar.
            startStack(account);
            Address aor = addressFactory.createAddress(account.accId);
            if (account.callId == null) {
                account.callId = sipProvider.getNewCallId().getCallId();
            }
            // From and To carry the account's own address; the From tag is new for each REGISTER
            // while Call-ID and CSeq continue the registration.
            Request request = messageFactory.createRequest(addressFactory.createURI(account.regUri),
                    Request.REGISTER, headerFactory.createCallIdHeader(account.callId),
                    headerFactory.createCSeqHeader(account.cseq++, Request.REGISTER),
                    headerFactory.createFromHeader(aor, newTag()), headerFactory.createToHeader(aor, null),
                    viaHeaders(), headerFactory.createMaxForwardsHeader(70));
            request.addHeader(contactHeader(account));
            request.addHeader(headerFactory.createExpiresHeader(expires));
            addRoute(request, account);
            Pending p = new Pending();
            p.account = account;
            p.expires = expires;
            // send puts the pending entry in before the request leaves.
            send(request, p);
        } catch (Exception e) {
            SipLog.e(THIS_FILE, "Can't register " + account.name + ": " + e);
            // A failed unregister is not recorded. A failed registration shows as 503, which also
            // means no renewal is scheduled.
            if (expires > 0) {
                registrationDone(account, expires, Response.SERVICE_UNAVAILABLE, "Service Unavailable");
            }
        }
    }

    /**
     * Records the outcome of a REGISTER asking for expires seconds (0 = unregister): on a 2xx the
     * seconds granted, else the error; a registration is renewed before it runs out.
     */
    private void registrationDone(final Account account, int expires, int code, String reason) {
        synchronized (accounts) {
            // Results for an account replaced or removed since its REGISTER was sent are dropped,
            // so they can neither overwrite nor reschedule the current one.
            if (accounts.get(account.id) != account) {
                return;
            }
        }
        account.statusCode = code;
        account.statusText = reason;
        // Only a 2xx keeps the seconds granted. An unregister stores 0 either way, and any other
        // answer leaves the account not registered.
        account.expires = code / 100 == 2 ? expires : 0;
        cancelRefresh(account);
        if (account.expires > 0) {
            // Renewal comes at max(expires/2, expires-60) seconds: 300 gives 240 and 90 gives 45.
            // A short grant is renewed halfway through and a long one a minute before it runs out.
            // After a failure nothing is scheduled, and only loadAccounts or restart try again.
            account.refresh = worker.schedule(new Runnable() {
                @Override
                public void run() {
                    register(account, REGISTER_EXPIRES);
                }
            }, Math.max(account.expires / 2, account.expires - 60), TimeUnit.SECONDS);
        }
        // Only a REGISTER that asked for time counts as an attempt for account_f_status and
        // broad_reg.
        publishAccount(account, expires > 0);
    }

    /**
     * Writes the account's state row and tells the screens: sip_registration and
     * sip_registration_s with the overall status, and after a registration attempt
     * account_f_status (the account's name, "Forbidden : " first on a 403) and broad_reg.
     */
    private void publishAccount(final Account account, final boolean attempt) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean registered = false;
                synchronized (accounts) {
                    // Skipped for an account no longer in the map, i.e. one that was removed or
                    // replaced.
                    if (accounts.get(account.id) != account) {
                        return;
                    }
                    // The overall status is Registered when any one account holds a registration.
                    for (Account a : accounts.values()) {
                        registered |= a.statusCode == Response.OK && a.expires > 0;
                    }
                }
                ContentValues values = new ContentValues();
                values.put(SipProfileState.ACCOUNT_ID, account.id);
                values.put(SipProfileState.ACC_ID, account.accId);
                values.put(SipProfileState.DISPLAY_NAME, account.name);
                values.put(SipProfileState.ACTIVE, 1);
                values.put(SipProfileState.STACK_ID, account.id);
                values.put(SipProfileState.REG_URI, account.regUri);
                values.put(SipProfileState.ADDED_STATUS, 0);
                values.put(SipProfileState.STATUS_CODE, account.statusCode);
                values.put(SipProfileState.STATUS_TEXT, account.statusText);
                values.put(SipProfileState.EXPIRES, account.expires);
                getContentResolver().insert(SipProfile.ACCOUNT_STATUS_URI, values);

                String status = registered ? "Registered" : "Unregistered";
                sendBroadcast(new Intent("sip_registration").putExtra("status", status));
                sendBroadcast(new Intent("sip_registration_s").putExtra("status", status));
                // For an account named Office: a 200 gives "Office", a 403 with reason Forbidden
                // gives "Forbidden : Forbidden Office", and a 408 gives "Office : 408 Request
                // Timeout".
                if (attempt) {
                    String result = account.name;
                    if (account.statusCode == Response.FORBIDDEN) {
                        result = "Forbidden : " + account.statusText + " " + account.name;
                    } else if (account.statusCode != Response.OK) {
                        result = account.name + " : " + account.statusCode + " " + account.statusText;
                    }
                    new WingsDatabaseHelper(SipService.this).putData("account_f_status", result);
                    sendBroadcast(new Intent("broad_reg"));
                }
            }
        });
    }

    // ---- Messages ----

    private void sendTextMessage(Account account, String body, String to, String messageId) {
        try {
            // A missing account goes through the catch, so the message's row is still marked
            // failed.
            if (account == null) {
                throw new IllegalStateException("no account");
            }
            startStack(account);
            SipURI target = targetUri(to, account);
            // Each MESSAGE stands outside any dialog, with a new Call-ID, CSeq 1 and a new From
            // tag.
            Request request = messageFactory.createRequest(target, Request.MESSAGE, sipProvider.getNewCallId(),
                    headerFactory.createCSeqHeader(1L, Request.MESSAGE),
                    headerFactory.createFromHeader(addressFactory.createAddress(account.accId), newTag()),
                    headerFactory.createToHeader(addressFactory.createAddress(target), null),
                    viaHeaders(), headerFactory.createMaxForwardsHeader(70));
            addRoute(request, account);
            request.setContent(body, headerFactory.createContentTypeHeader("text", "plain;charset=UTF-8"));
            // The pending entry keeps the row's id and the recipient, so the final answer or a
            // timeout can mark that row.
            Pending p = new Pending();
            p.account = account;
            p.messageId = messageId;
            p.messageTo = to;
            send(request, p);
        } catch (Exception e) {
            SipLog.e(THIS_FILE, "Can't send message: " + e);
            messageDone(messageId, to, false);
        }
    }

    /** The sent message's row goes to 182 (sent) or 184 (failed, may be sent again). */
    private void messageDone(final String messageId, final String to, final boolean sent) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("message_status", sent ? "182" : "184");
                // A new helper and writable database are opened for each update and closed in
                // finally.
                SQLiteDatabase db = new WingsDatabaseHelper(SipService.this).getWritableDatabase();
                try {
                    db.update("tbl_messages", values, "message_id=?", new String[]{messageId});
                } finally {
                    db.close();
                }
                // sender is the recipient string as sendMessage got it.
                sendBroadcast(new Intent("sip_im_broadcast").putExtra("sender", to));
            }
        });
    }

    /** Stores an incoming message, unread unless its chat is open, and announces it. */
    private void messageReceived(final String sender, final String number, final String body) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                WingsDatabaseHelper db = new WingsDatabaseHelper(SipService.this);
                Date now = new Date();
                Message2 message = new Message2();
                // The row's message id is the current time in milliseconds.
                message.messageId = "" + System.currentTimeMillis();
                message.direction = AppConfig.directionIncoming;
                message.toFrom = number;
                message.type = "151";
                message.body = body;
                // Date and time are stored as text in the default locale: day-month-year, and a
                // 12-hour clock with AM/PM.
                message.date = new SimpleDateFormat("dd-MMM-yyyy").format(now);
                message.time = new SimpleDateFormat("hh:mm a").format(now);
                // Status 192 when this number equals the value stored under chatOpenForKey, else
                // 191; the "" + turns a null number into text instead of throwing.
                message.status = ("" + number).equals(db.getDataValue(AppConfig.chatOpenForKey)) ? "192" : "191";
                db.insertMessage(message);
                // Both broadcasts carry the full From URI as sender, while the stored row holds
                // only the user part.
                sendBroadcast(new Intent("sip_im_broadcast").putExtra("sender", sender));
                sendBroadcast(new Intent("$#.-=-.#$").putExtra("sender", sender));
            }
        });
    }

    // ---- Calls ----

    private void addCall(Call call) {
        synchronized (calls) {
            // Ids are handed out under the calls lock, so two calls never share one.
            call.session.callId = nextCallId++;
            calls.put(call.session.callId, call);
        }
    }

    private Call findCall(int callId) {
        synchronized (calls) {
            return calls.get(callId);
        }
    }

    /**
     * Linear scan; a call whose Call-ID is not set yet never matches.
     */
    private Call findCall(String sipCallId) {
        synchronized (calls) {
            for (Call call : calls.values()) {
                if (sipCallId.equals(call.callId)) {
                    return call;
                }
            }
            return null;
        }
    }

    private void sendInvite(Call call, String target) {
        Account account = call.account;
        try {
            startStack(account);
            SipURI uri = targetUri(target, account);
            // The Call-ID is stored before sending, so BYEs, CANCELs and re-INVITEs from the other
            // side can be matched to this call.
            CallIdHeader callId = sipProvider.getNewCallId();
            call.callId = callId.getCallId();
            Request invite = messageFactory.createRequest(uri, Request.INVITE, callId,
                    headerFactory.createCSeqHeader(1L, Request.INVITE),
                    headerFactory.createFromHeader(addressFactory.createAddress(account.accId), newTag()),
                    headerFactory.createToHeader(addressFactory.createAddress(uri), null),
                    viaHeaders(), headerFactory.createMaxForwardsHeader(70));
            invite.addHeader(contactHeader(account));
            addRoute(invite, account);
            invite.setContent(sdp(call.session.mediaHasVideo, "sendrecv"),
                    headerFactory.createContentTypeHeader("application", "sdp"));
            Pending p = new Pending();
            p.account = account;
            p.call = call;
            // inviteTx is kept for the CANCEL in hangupCall.
            call.inviteTx = send(invite, p);
        } catch (Exception e) {
            SipLog.e(THIS_FILE, "Can't place call: " + e);
            // A call that can't be sent is ended at once, which reaches the screens as
            // disconnected and writes its log row.
            endCall(call);
        }
    }

    private void answerCall(int callId, int status) {
        Call call = findCall(callId);
        // Only a call still awaiting an answer can be answered; an answer after a CANCEL or a
        // hangup is ignored.
        if (call == null || !call.session.isAwaitingAnswer()) {
            return;
        }
        try {
            // Status 0 becomes 200 with Contact and SDP. A 180 goes out as a provisional response
            // and the call keeps waiting, while a 486 refuses the call and ends it.
            int code = status == 0 ? Response.OK : status;
            Response response = messageFactory.createResponse(code, call.invite);
            ((ToHeader) response.getHeader(ToHeader.NAME)).setTag(call.toTag);
            if (code / 100 == 2) {
                response.addHeader(contactHeader(call.account));
                response.setContent(sdp(call.session.mediaHasVideo, "sendrecv"),
                        headerFactory.createContentTypeHeader("application", "sdp"));
            }
            // Sent on the INVITE's own server transaction, with the To-tag given in the 180.
            call.inviteSt.sendResponse(response);
            if (code / 100 == 2) {
                connected(call);
            } else if (code >= 300) {
                endCall(call);
            }
        } catch (Exception e) {
            SipLog.e(THIS_FILE, "Can't answer: " + e);
        }
    }

    /**
     * Ends a call: an incoming one not yet answered is refused (603 unless a code is given), an
     * outgoing one not yet answered is cancelled, an answered one gets a BYE.
     */
    private void hangupCall(int callId, int status) {
        Call call = findCall(callId);
        if (call == null) {
            return;
        }
        SipCallSession session = call.session;
        try {
            // Status 0 or any code below 300 becomes 603; 486, for example, is sent as given.
            if (session.isIncoming() && session.isBeforeConfirmed()) {
                int code = status >= 300 ? status : Response.DECLINE;
                Response response = messageFactory.createResponse(code, call.invite);
                ((ToHeader) response.getHeader(ToHeader.NAME)).setTag(call.toTag);
                call.inviteSt.sendResponse(response);
            } else if (session.isBeforeConfirmed()) {
                // With no inviteTx the INVITE has not gone out yet, and the call is only ended
                // locally.
                if (call.inviteTx != null) {
                    // If a 200 still arrives after this, inviteResponse finds the call ended and
                    // sends a BYE.
                    sipProvider.getNewClientTransaction(call.inviteTx.createCancel()).sendRequest();
                }
            } else if (session.isConfirmed() && call.dialog != null) {
                sendBye(call.dialog);
            }
        } catch (Exception e) {
            SipLog.e(THIS_FILE, "Can't hang up: " + e);
        }
        // Ended locally whatever was sent or failed, so the screens never keep a call that was
        // hung up.
        endCall(call);
    }

    private void sendBye(Dialog dialog) throws Exception {
        // Built by the dialog, which supplies its route, tags and next CSeq.
        Request bye = dialog.createRequest(Request.BYE);
        dialog.sendRequest(sipProvider.getNewClientTransaction(bye));
    }

    /** Puts an answered call on hold (a=sendonly) or takes it off hold. */
    private void reinviteCall(int callId, boolean unhold) {
        Call call = findCall(callId);
        // Only a confirmed call with a dialog can be put on or off hold.
        if (call == null || !call.session.isConfirmed() || call.dialog == null) {
            return;
        }
        try {
            Request request = call.dialog.createRequest(Request.INVITE);
            request.setHeader(contactHeader(call.account));
            request.setContent(sdp(call.session.mediaHasVideo, unhold ? "sendrecv" : "sendonly"),
                    headerFactory.createContentTypeHeader("application", "sdp"));
            ClientTransaction tx = sipProvider.getNewClientTransaction(request);
            Pending p = new Pending();
            p.account = call.account;
            p.call = call;
            p.reinvite = true;
            p.hold = !unhold;
            // dialog.sendRequest bypasses send(), so the pending entry is put in here before
            // sending.
            pending.put(tx, p);
            call.dialog.sendRequest(tx);
        } catch (Exception e) {
            SipLog.e(THIS_FILE, "Can't re-invite: " + e);
        }
    }

    private void connected(Call call) {
        SipCallSession session = call.session;
        session.callState = SipCallSession.STATE_CONFIRMED;
        session.mediaStatus = SipCallSession.MEDIA_ACTIVE;
        session.mediaActive = true;
        session.videoActive = session.mediaHasVideo;
        // connectStart uses the elapsedRealtime clock, which wall-clock changes don't move;
        // call.connected is wall time for the log duration.
        session.connectStart = SystemClock.elapsedRealtime();
        call.connected = System.currentTimeMillis();
        notifyCall(call);
    }

    private void setCallState(Call call, int state) {
        call.session.callState = state;
        notifyCall(call);
    }

    /** Marks the call ended, tells the screens, forgets it and writes its call-log row. */
    private void endCall(final Call call) {
        synchronized (calls) {
            // The first caller marks the call disconnected under the lock; later callers, such as
            // a 487 after a CANCEL, return here.
            if (call.session.callState == SipCallSession.STATE_DISCONNECTED) {
                return;
            }
            call.session.callState = SipCallSession.STATE_DISCONNECTED;
            call.session.mediaStatus = SipCallSession.MEDIA_NONE;
            call.session.mediaActive = false;
            calls.remove(call.session.callId);
        }
        notifyCall(call);
        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean video = call.session.mediaHasVideo;
                int type;
                // An outgoing call is logged as outgoing whether it was answered or not; an
                // incoming one is incoming once answered, else missed.
                if (!call.session.isIncoming()) {
                    type = video ? AppConfig.VIDEO_CALL_OUTGOING : AppConfig.CALL_OUTGOING;
                } else if (call.connected > 0) {
                    type = video ? AppConfig.VIDEO_CALL_INCOMING : AppConfig.CALL_INCOMING;
                } else {
                    type = video ? AppConfig.VIDEO_CALL_MISSED : AppConfig.CALL_MISSED;
                }
                // Whole seconds since the answer: answered 95,400 ms before the end gives 95, and
                // unanswered gives 0.
                long duration = call.connected > 0 ? (System.currentTimeMillis() - call.connected) / 1000 : 0;
                new SipContactDb(SipService.this).addCallLog(call.number,
                        SipContactDb.getContactName(call.number, SipService.this), type, call.start, duration);
            }
        });
    }

    private void startInCall(final Call call) {
        // Taken before posting, so the screen starts with the state the call had when it was
        // added, even if the worker changes the call first.
        final SipCallSession session = new SipCallSession(call.session);
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClassName(getPackageName(), IN_CALL_ACTIVITY);
                // NEW_TASK is needed to start an activity from a service.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(EXTRA_CALL_INFO, session);
                startActivity(intent);
            }
        });
    }

    private void notifyCall(Call call) {
        // Built now, so each broadcast carries the state of this change, not whatever the live
        // session holds when the main thread gets to it.
        final SipCallSession session = new SipCallSession(call.session);
        handler.post(new Runnable() {
            @Override
            public void run() {
                sendBroadcast(new Intent(ACTION_CALL_CHANGED).putExtra(EXTRA_CALL_INFO, session));
            }
        });
    }

    private void incomingInvite(RequestEvent ev) throws Exception {
        Request request = ev.getRequest();
        ServerTransaction st = ev.getServerTransaction();
        // A server transaction is created when the stack delivered the request without one.
        if (st == null) {
            st = sipProvider.getNewServerTransaction(request);
        }
        String sipCallId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
        Call existing = findCall(sipCallId);
        // A known Call-ID with a To-tag is a re-INVITE inside an existing call, not a new call.
        if (existing != null && ((ToHeader) request.getHeader(ToHeader.NAME)).getTag() != null) {
            // The other party puts the call on hold or takes it off hold
            String offer = request.getRawContent() == null ? "" : new String(request.getRawContent(), "UTF-8");
            // sendonly or inactive in the offer means the other side is holding the call; the
            // answer is then recvonly, otherwise sendrecv.
            boolean held = offer.contains("a=sendonly") || offer.contains("a=inactive");
            Response ok = messageFactory.createResponse(Response.OK, request);
            ok.addHeader(contactHeader(existing.account));
            ok.setContent(sdp(existing.session.mediaHasVideo, held ? "recvonly" : "sendrecv"),
                    headerFactory.createContentTypeHeader("application", "sdp"));
            st.sendResponse(ok);
            existing.session.remoteHeld = held;
            existing.session.mediaStatus = held ? SipCallSession.MEDIA_REMOTE_HOLD : SipCallSession.MEDIA_ACTIVE;
            notifyCall(existing);
            return;
        }
        FromHeader from = (FromHeader) request.getHeader(FromHeader.NAME);
        SipURI fromUri = (SipURI) from.getAddress().getURI();
        String toUser = ((SipURI) ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();
        Account account = null;
        // Picks the account whose user equals the To user; if several match, the last in the map
        // wins, and with none accountFor(-1) chooses.
        synchronized (accounts) {
            for (Account a : accounts.values()) {
                if (a.user.equals(toUser)) {
                    account = a;
                }
            }
        }
        if (account == null) {
            account = accountFor(-1);
        }
        Call call = new Call();
        call.account = account;
        call.callId = sipCallId;
        call.number = fromUri.getUser();
        call.invite = request;
        call.inviteSt = st;
        call.dialog = st.getDialog();
        call.toTag = newTag();
        call.start = System.currentTimeMillis();
        String offer = request.getRawContent() == null ? "" : new String(request.getRawContent(), "UTF-8");
        SipCallSession session = call.session;
        session.isIncoming = true;
        session.remoteContact = from.getAddress().toString();
        session.accId = account.id;
        // The call is a video call when the offer has an m=video line.
        session.mediaHasVideo = offer.contains("m=video");
        session.callState = SipCallSession.STATE_INCOMING;
        addCall(call);
        // 180 Ringing goes out at once with the new To-tag and a Contact; the final answer comes
        // later from answerCall, hangupCall or a CANCEL.
        Response ringing = messageFactory.createResponse(Response.RINGING, request);
        ((ToHeader) ringing.getHeader(ToHeader.NAME)).setTag(call.toTag);
        ringing.addHeader(contactHeader(account));
        st.sendResponse(ringing);
        startInCall(call);
        notifyCall(call);
    }

    // ---- SIP events ----

    @Override
    public void processRequest(RequestEvent ev) {
        Request request = ev.getRequest();
        String method = request.getMethod();
        try {
            if (Request.INVITE.equals(method)) {
                // With no account at all an INVITE gets a 404, sent without a server transaction.
                if (accountFor(-1) == null) {
                    sipProvider.sendResponse(messageFactory.createResponse(Response.NOT_FOUND, request));
                    return;
                }
                incomingInvite(ev);
                return;
            }
            // ACKs get no response.
            if (Request.ACK.equals(method)) {
                return;
            }
            ServerTransaction st = ev.getServerTransaction();
            if (st == null) {
                st = sipProvider.getNewServerTransaction(request);
            }
            String sipCallId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
            // BYE is answered 200 even for an unknown Call-ID.
            if (Request.BYE.equals(method)) {
                st.sendResponse(messageFactory.createResponse(Response.OK, request));
                Call call = findCall(sipCallId);
                if (call != null) {
                    endCall(call);
                }
            } else if (Request.CANCEL.equals(method)) {
                // The CANCEL gets its own 200. The INVITE it cancels gets 487 with the call's
                // To-tag, but only while that call still awaits an answer.
                st.sendResponse(messageFactory.createResponse(Response.OK, request));
                Call call = findCall(sipCallId);
                if (call != null && call.session.isAwaitingAnswer()) {
                    Response terminated = messageFactory.createResponse(Response.REQUEST_TERMINATED, call.invite);
                    ((ToHeader) terminated.getHeader(ToHeader.NAME)).setTag(call.toTag);
                    call.inviteSt.sendResponse(terminated);
                    endCall(call);
                }
            } else if (Request.MESSAGE.equals(method)) {
                // Answered 200 before the message is stored; the row keeps the From user as its
                // number.
                st.sendResponse(messageFactory.createResponse(Response.OK, request));
                FromHeader from = (FromHeader) request.getHeader(FromHeader.NAME);
                byte[] content = request.getRawContent();
                messageReceived(from.getAddress().getURI().toString(),
                        ((SipURI) from.getAddress().getURI()).getUser(),
                        content == null ? "" : new String(content, "UTF-8"));
            } else {
                // OPTIONS gets 200 and any other method 501.
                st.sendResponse(messageFactory.createResponse(
                        Request.OPTIONS.equals(method) ? Response.OK : Response.NOT_IMPLEMENTED, request));
            }
        } catch (Exception e) {
            SipLog.e(THIS_FILE, "Can't handle " + method + ": " + e);
        }
    }

    @Override
    public void processResponse(ResponseEvent ev) {
        Response response = ev.getResponse();
        ClientTransaction tx = ev.getClientTransaction();
        // Responses that arrive without a client transaction are ignored.
        if (tx == null) {
            return;
        }
        int code = response.getStatusCode();
        // A final response removes the entry; a provisional one leaves it for the responses that
        // follow.
        Pending p = code >= 200 ? pending.remove(tx) : pending.get(tx);
        // Unknown transactions, including those cleared by stopStack, end here.
        if (p == null) {
            return;
        }
        String method = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod();
        try {
            Request sent = tx.getRequest();
            // A 401 or 407 is answered once with credentials. If the request already carried them,
            // the challenge falls through and is handled below as a failure, e.g. a REGISTER
            // recording 401.
            if ((code == Response.UNAUTHORIZED || code == Response.PROXY_AUTHENTICATION_REQUIRED)
                    && sent.getHeader(AuthorizationHeader.NAME) == null
                    && sent.getHeader(ProxyAuthorizationHeader.NAME) == null) {
                ClientTransaction retry = sipProvider.getNewClientTransaction(authorize(sent, response, p.account));
                pending.put(retry, p);
                if (p.call != null && !p.reinvite) {
                    p.call.inviteTx = retry;
                }
                retry.sendRequest();
                return;
            }
            if (Request.REGISTER.equals(method)) {
                if (code >= 200) {
                    int expires = p.expires;
                    ContactHeader contact = (ContactHeader) response.getHeader(ContactHeader.NAME);
                    // A positive Contact expires in the answer replaces the seconds asked, except
                    // when unregistering, and only the first Contact is read. Asking 300 and being
                    // granted 120 gives a renewal after 60 s.
                    if (expires > 0 && contact != null && contact.getExpires() > 0) {
                        expires = contact.getExpires();
                    }
                    registrationDone(p.account, expires, code, response.getReasonPhrase());
                }
            } else if (Request.MESSAGE.equals(method)) {
                if (code >= 200) {
                    // Any 2xx marks the message sent; every other final code marks it failed.
                    messageDone(p.messageId, p.messageTo, code / 100 == 2);
                }
            } else if (Request.INVITE.equals(method)) {
                inviteResponse(p, ev, code);
            }
        } catch (Exception e) {
            SipLog.e(THIS_FILE, "Can't handle response " + code + " to " + method + ": " + e);
        }
    }

    private void inviteResponse(Pending p, ResponseEvent ev, int code) throws Exception {
        Call call = p.call;
        if (code < 200) {
            // 180 and 183 move a call not yet confirmed to STATE_EARLY; provisional answers to a
            // re-INVITE change nothing.
            if (!p.reinvite && (code == Response.RINGING || code == Response.SESSION_PROGRESS)
                    && call.session.isBeforeConfirmed()) {
                setCallState(call, SipCallSession.STATE_EARLY);
            }
            return;
        }
        if (code / 100 == 2) {
            // The dialog comes from the event, or else from the transaction.
            Dialog dialog = ev.getDialog() != null ? ev.getDialog() : ev.getClientTransaction().getDialog();
            long cseq = ((CSeqHeader) ev.getResponse().getHeader(CSeqHeader.NAME)).getSeqNumber();
            // The ACK for a 2xx is sent here, with the CSeq number of the INVITE being answered.
            dialog.sendAck(dialog.createAck(cseq));
            if (p.reinvite) {
                // A 2xx to a re-INVITE only sets the media status: local hold when hold was asked,
                // active otherwise.
                call.session.mediaStatus = p.hold ? SipCallSession.MEDIA_LOCAL_HOLD : SipCallSession.MEDIA_ACTIVE;
                notifyCall(call);
            } else if (call.session.isAfterEnded()) {
                // Answered while it was being cancelled
                sendBye(dialog);
            } else {
                // The dialog is kept for the BYE and the re-INVITEs that follow.
                call.dialog = dialog;
                connected(call);
            }
        } else if (!p.reinvite) {
            endCall(call);
        }
    }

    @Override
    public void processTimeout(TimeoutEvent ev) {
        // Timeouts of server transactions change nothing.
        if (ev.isServerTransaction()) {
            return;
        }
        Pending p = pending.remove(ev.getClientTransaction());
        if (p == null) {
            return;
        }
        // The kind is decided as message, then call, then registration; a timed-out unregister
        // (expires 0) changes nothing.
        if (p.messageId != null) {
            messageDone(p.messageId, p.messageTo, false);
        } else if (p.call != null) {
            if (!p.reinvite) {
                endCall(p.call);
            }
        } else if (p.expires > 0) {
            // Recorded as 408, which leaves the account not registered and schedules no renewal.
            registrationDone(p.account, p.expires, Response.REQUEST_TIMEOUT, "Request Timeout");
        }
    }

    @Override
    public void processIOException(IOExceptionEvent ev) {
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent ev) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent ev) {
    }

    // ---- The stack and its messages ----

    /**
     * Starts the SIP stack, if it isn't running, on the local address of the route to the
     * account's proxy or registrar and a free UDP port.
     */
    private synchronized void startStack(Account account) throws Exception {
        // Already running: the account that started the stack decided the local address used for
        // all accounts.
        if (sipProvider != null) {
            return;
        }
        // "sip:host:5080;transport=udp" becomes "host:5080", giving host and port 5080; "sip:host"
        // gives port 5060.
        String next = (account.proxy != null ? account.proxy : account.regUri)
                .replaceFirst("^sips?:", "").replaceFirst(";.*$", "").replaceFirst("^.*@", "");
        int colon = next.lastIndexOf(':');
        String host = colon >= 0 ? next.substring(0, colon) : next;
        int port = colon >= 0 && colon < next.length() - 1 ? Integer.parseInt(next.substring(colon + 1)) : ListeningPoint.PORT_5060;
        // Connecting a UDP socket sends nothing; it only makes the system choose the local address
        // of the route to host.
        DatagramSocket probe = new DatagramSocket();
        probe.connect(InetAddress.getByName(host), port);
        InetAddress local = probe.getLocalAddress();
        probe.close();
        // With no usable local address the stack listens on the loopback address.
        localIp = local == null || local.isAnyLocalAddress() ? "127.0.0.1" : local.getHostAddress();
        // Binding port 0 gets a free port, which is released here and then taken by the listening
        // point.
        DatagramSocket free = new DatagramSocket(0, InetAddress.getByName(localIp));
        localPort = free.getLocalPort();
        free.close();

        SipFactory factory = SipFactory.getInstance();
        // Selects the stack implementation under gov.nist.
        factory.setPathName("gov.nist");
        Properties properties = new Properties();
        // Each stack gets a new name, as one is built again after every restart.
        properties.setProperty("javax.sip.STACK_NAME", "wings-" + System.nanoTime());
        properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
        sipStack = factory.createSipStack(properties);
        addressFactory = factory.createAddressFactory();
        headerFactory = factory.createHeaderFactory();
        messageFactory = factory.createMessageFactory();
        ListeningPoint point = sipStack.createListeningPoint(localIp, localPort, ListeningPoint.UDP);
        SipProvider provider = sipStack.createSipProvider(point);
        provider.addSipListener(this);
        sipStack.start();
        // sipProvider is set last: if any step above throws it stays null, and the next request
        // tries to start the stack again.
        sipProvider = provider;
    }

    private synchronized void stopStack() {
        if (sipStack != null) {
            sipStack.stop();
        }
        sipStack = null;
        sipProvider = null;
        // Transactions of the stopped stack will never be answered, so their entries are dropped.
        pending.clear();
    }

    private ClientTransaction send(Request request, Pending p) throws Exception {
        // The entry is put in before sendRequest, so even an immediate response finds it.
        ClientTransaction tx = sipProvider.getNewClientTransaction(request);
        pending.put(tx, p);
        tx.sendRequest();
        return tx;
    }

    /**
     * The request again, with the account's digest (MD5) answer to the challenge and the next
     * CSeq. The realm is the account's, or the challenge's when the account's is "*".
     */
    private Request authorize(Request sent, Response challenge, Account account) throws Exception {
        // The clone keeps every header of the sent request; only the credentials, CSeq and Via are
        // changed below.
        Request request = (Request) sent.clone();
        boolean proxy = challenge.getStatusCode() == Response.PROXY_AUTHENTICATION_REQUIRED;
        WWWAuthenticateHeader asked = (WWWAuthenticateHeader) challenge.getHeader(
                proxy ? ProxyAuthenticateHeader.NAME : WWWAuthenticateHeader.NAME);
        String uri = request.getRequestURI().toString();
        // The realm comes from the challenge when the account's realm is empty or "*".
        String realm = TextUtils.isEmpty(account.realm) || "*".equals(account.realm) ? asked.getRealm() : account.realm;
        // ha1 hashes user, realm and password; ha2 hashes the method and the Request-URI.
        String ha1 = md5(account.authUser + ":" + realm + ":" + account.password);
        String ha2 = md5(request.getMethod() + ":" + uri);
        AuthorizationHeader answer = proxy ? headerFactory.createProxyAuthorizationHeader("Digest")
                : headerFactory.createAuthorizationHeader("Digest");
        answer.setUsername(account.authUser);
        answer.setRealm(realm);
        answer.setNonce(asked.getNonce());
        answer.setURI(request.getRequestURI());
        answer.setAlgorithm("MD5");
        if (asked.getOpaque() != null) {
            answer.setOpaque(asked.getOpaque());
        }
        // With qop auth the response is md5 of ha1:nonce:00000001:cnonce:auth:ha2, where 00000001
        // matches the nonce count 1 and cnonce is fresh; without qop it is md5 of ha1:nonce:ha2.
        if (asked.getQop() != null && asked.getQop().contains("auth")) {
            String cnonce = newTag();
            answer.setQop("auth");
            answer.setNonceCount(1);
            answer.setCNonce(cnonce);
            answer.setResponse(md5(ha1 + ":" + asked.getNonce() + ":00000001:" + cnonce + ":auth:" + ha2));
        } else {
            answer.setResponse(md5(ha1 + ":" + asked.getNonce() + ":" + ha2));
        }
        request.setHeader(answer);
        CSeqHeader cseq = (CSeqHeader) request.getHeader(CSeqHeader.NAME);
        // A retried REGISTER takes the account's next CSeq, so the registration's numbers keep
        // rising. Any other request goes up by one, so INVITE 1 becomes 2.
        cseq.setSeqNumber(Request.REGISTER.equals(request.getMethod()) ? account.cseq++ : cseq.getSeqNumber() + 1);
        // The old Via, with the first transaction's branch, is replaced by a fresh one.
        request.removeHeader(ViaHeader.NAME);
        request.addHeader(viaHeaders().get(0));
        return request;
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Lower-case hex, two digits per byte, so 32 characters for MD5.
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private ArrayList<ViaHeader> viaHeaders() throws Exception {
        ArrayList<ViaHeader> vias = new ArrayList<ViaHeader>();
        // One Via with this stack's address and port; requests only go out over UDP.
        vias.add(headerFactory.createViaHeader(localIp, localPort, ListeningPoint.UDP, null));
        return vias;
    }

    private ContactHeader contactHeader(Account account) throws Exception {
        // The Contact is the account's user at this stack's address and port, so requests inside
        // the dialog come straight back here.
        SipURI contact = addressFactory.createSipURI(account.user, localIp);
        contact.setPort(localPort);
        return headerFactory.createContactHeader(addressFactory.createAddress(contact));
    }

    /** Requests go out through the account's outbound proxy, else through its registrar. */
    private void addRoute(Request request, Account account) throws Exception {
        SipURI next = (SipURI) addressFactory.createURI(account.proxy != null ? account.proxy : account.regUri);
        // The lr parameter means loose routing: the request travels through the proxy or registrar
        // while its Request-URI stays the target. The cast requires proxy and regUri to be sip: or
        // sips: URIs.
        next.setLrParam();
        request.addHeader(headerFactory.createRouteHeader(addressFactory.createAddress(next)));
    }

    /** A number becomes sip:number@the account's domain; a sip: uri is kept. */
    private SipURI targetUri(String to, Account account) throws Exception {
        // " <1001> " becomes "1001" and then 1001 at the account's domain; a value with a sip: or
        // sips: prefix is parsed as it is.
        String target = to.trim().replaceAll("[<>\\s]", "");
        if (target.startsWith("sip:") || target.startsWith("sips:")) {
            return (SipURI) addressFactory.createURI(target);
        }
        return addressFactory.createSipURI(target, account.domain);
    }

    private String newTag() {
        // Masking the sign bit gives a non-negative number of at most 16 hex digits.
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    /**
     * The session description of a call: the audio codecs that are on in the SIP preferences
     * (band "wb" when codecs_per_bandwidth is set, else "nb"), plus video when asked.
     */
    private String sdp(boolean video, String direction) {
        String band = SipConfigManager.getPreferenceBooleanValue(this, "codecs_per_bandwidth") ? "wb" : "nb";
        // The current milliseconds serve as both session id and version in the o= line.
        long version = System.currentTimeMillis();
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\no=- ").append(version).append(' ').append(version).append(" IN IP4 ").append(localIp)
                .append("\r\ns=-\r\nc=IN IP4 ").append(localIp).append("\r\nt=0 0\r\n");
        StringBuilder formats = new StringBuilder();
        StringBuilder maps = new StringBuilder();
        for (int i = 0; i < AUDIO_CODECS.length; i++) {
            // Codec i is offered when its preference for the chosen band is on.
            if (SipConfigManager.getPreferenceBooleanValue(this, SipConfigManager.getCodecKey(AUDIO_CODECS[i], band))) {
                formats.append(' ').append(AUDIO_PAYLOADS[i]);
                maps.append("a=rtpmap:").append(AUDIO_PAYLOADS[i]).append(' ').append(AUDIO_CODECS[i]).append("/8000\r\n");
            }
        }
        // With port 40000 and PCMU and G722 on, this writes "m=audio 40002 RTP/AVP 0 9 101" plus
        // their rtpmap lines. Payload 101 (telephone-event) is always offered, even when no codec
        // is on.
        sdp.append("m=audio ").append(localPort + 2).append(" RTP/AVP").append(formats).append(" 101\r\n")
                .append(maps).append("a=rtpmap:101 telephone-event/8000\r\na=").append(direction).append("\r\n");
        // Video uses the port plus 4 and payload 96 for H264, with the same direction attribute as
        // the audio.
        if (video) {
            sdp.append("m=video ").append(localPort + 4).append(" RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=")
                    .append(direction).append("\r\n");
        }
        return sdp.toString();
    }
}
