/*
 * Exercises WingsRequest against a local HttpServer that records the path and form body of each
 * request it receives. The server always answers with the same JSON status, using a status code
 * the test can change. Each test goes through send, which keeps idling the Robolectric main looper
 * until the Outcome listener has heard two events (start, then a result or an error). That way the
 * request's background work and its hand-back to the main thread have both finished before
 * anything is asserted. The handler writes its fields on the server's thread while the test reads
 * them on its own thread, which is why they are volatile.
 */
package com.elnovio.wings.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.elnovio.wings.model.CallParams;
import com.elnovio.wings.utility.AppPreferences;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** Server requests (feedback, account checks): where they go and how their outcome reaches the screen. */
@RunWith(RobolectricTestRunner.class)
public class WingsRequestTest {

    /**
     * Robolectric's application, used both to build the preferences and as the request's context.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Status code the handler answers with; it starts at 200 in each fresh test instance, and the
     * failure test switches it to 500 before its second send.
     */
    private volatile int answerCode = 200;
    /**
     * The request URI (path plus query) and the form body decoded as UTF-8, both from the last
     * request the handler served.
     */
    private volatile String seenPath;
    private volatile String seenForm;

    @Before
    public void setUp() throws Exception {
        // Clearing the cached singleton makes getInstance build preferences again for this test,
        // so a server_host set by an earlier test cannot redirect this one.
        AppPreferences.instance = null;
        AppPreferences.getInstance(context);
        // Port 0 lets the system choose a free port, which the tests read back from getAddress; a
        // backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seenPath = exchange.getRequestURI().toString();
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Copies the request body in 1 KB chunks until read returns -1 at end of stream, so
            // the whole posted form is captured before answering.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            seenForm = body.toString("UTF-8");
            // Every request gets this same body, so a result event shows that the listener
            // received the raw response text together with the request's tag.
            byte[] answer = "{\"status\":\"1\"}".getBytes("UTF-8");
            // The exact length is given, so the body is sent without chunking; with 500 the same
            // body still goes out, and only the code marks the failure.
            exchange.sendResponseHeaders(answerCode, answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Delay 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** A refused connection and an HTTP 500 each end in onError, on the main thread, never in onResult. */
    @Test
    public void failuresEndInOnErrorOnTheMainThread() throws Exception {
        // Binding to port 0 and closing straight away yields a local port with no listener, so the
        // connection is refused rather than left to time out.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int refusingPort = closed.getLocalPort();
        closed.close();
        Outcome refused = send("http://127.0.0.1:" + refusingPort + "/wings/feedback", null);
        assertEquals("[start, error]", refused.events.toString());
        assertTrue(refused.onMainThread);

        // Only the status changes and the body stays the same, so an error here comes from the 500
        // alone.
        answerCode = 500;
        Outcome failed = send("http://127.0.0.1:" + server.getAddress().getPort() + "/wings/feedback", null);
        assertEquals("[start, error]", failed.events.toString());
        assertTrue(failed.onMainThread);
    }

    /** server_host replaces only scheme://host:port (path and query kept); unset, the url goes as given; only set fields are posted. */
    @Test
    public void serverHostReplacesOnlyTheServer() throws Exception {
        int port = server.getAddress().getPort();
        // The trailing slash does not double up in seenPath: only scheme, host and port are
        // swapped, and the path and query are kept.
        AppPreferences.putString("server_host", "http://127.0.0.1:" + port + "/");
        CallParams params = new CallParams();
        params.name = "Asha Rao";
        params.email = "asha@example.com";
        // The host in this URL is not one the test serves; the request reaches the local server
        // only because server_host replaces it.
        Outcome moved = send("http://feedback-service.example:8080/wings/feedback?lang=hn", params);
        assertEquals("[start, result feedback {\"status\":\"1\"}]", moved.events.toString());
        assertEquals("/wings/feedback?lang=hn", seenPath);
        // Form encoding turns the space into + and the at sign into %40.
        assertTrue(seenForm.contains("name=Asha+Rao"));
        assertTrue(seenForm.contains("email=asha%40example.com"));
        // CallParams fields left unset are absent from the form entirely, not sent as empty
        // values.
        assertFalse(seenForm.contains("number="));
        assertFalse(seenForm.contains("feedback="));

        // An empty server_host counts as unset, so the URL is used exactly as given.
        AppPreferences.putString("server_host", "");
        Outcome direct = send("http://127.0.0.1:" + port + "/direct", null);
        assertEquals("[start, result feedback {\"status\":\"1\"}]", direct.events.toString());
        assertEquals("/direct", seenPath);
    }

    /** What the listener heard, once the request has ended (10 s at most). */
    private Outcome send(String url, CallParams params) throws Exception {
        final Outcome outcome = new Outcome();
        new WingsRequest(context, outcome, "feedback", url, params);
        // Polls every 20 ms: idling the main looper runs the callbacks the request posted there,
        // and the sleep gives its background thread time to work.
        long end = System.currentTimeMillis() + 10000;
        while (outcome.events.size() < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (outcome.events.size() < 2) {
            fail("no outcome within 10 s: " + outcome.events);
        }
        // After two events, a short pause and one more idle let any extra callback arrive, so
        // events would reveal both onResult and onError having fired.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        return outcome;
    }

    /**
     * Records each callback in arrival order and notes whether all of them ran on the main looper;
     * onMainThread starts true, and &= keeps it false once any callback runs elsewhere.
     */
    private static final class Outcome implements WingsRequest.RequestListener {
        final List<String> events = new ArrayList<String>();
        boolean onMainThread = true;

        private void heard(String event) {
            onMainThread &= Looper.myLooper() == Looper.getMainLooper();
            events.add(event);
        }

        @Override
        public void onStart() {
            heard("start");
        }

        @Override
        public void onResult(String requestTag, String response) {
            heard("result " + requestTag + " " + response);
        }

        @Override
        public void onError() {
            heard("error");
        }
    }
}
