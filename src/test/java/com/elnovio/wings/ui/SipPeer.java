/*
 * A JAIN SIP endpoint on the NIST stack, bound to a free UDP port on loopback, that plays a second
 * phone in tests. request() builds every outgoing request and routes it loosely through the server
 * port. register answers a 401 challenge with a digest retry, while message, call, answer and bye
 * drive the other flows. Stack callbacks run on the stack's threads and write requests,
 * registered, lastStatus and dialog, which is why the fields read by tests are copy-on-write or
 * volatile. answer needs a received INVITE and bye needs a dialog; stop ends the stack.
 */
package com.elnovio.wings.ui;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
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
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * The other party of a test: a SIP phone on 127.0.0.1 that registers with the stand-in server as
 * user, answers MESSAGEs 200, rings on an INVITE and keeps every request it gets.
 */
final class SipPeer implements SipListener {

    final String user;
    /**
     * Every request received, ACK included, in arrival order. The stack thread adds to it while
     * tests read it.
     */
    final List<Request> requests = new CopyOnWriteArrayList<Request>();
    /**
     * True after a final 200 to REGISTER, false after any other final answer to it.
     */
    volatile boolean registered;
    /**
     * Status of the last final response to any request; 401 never lands here, because it is
     * answered with a retry first.
     */
    volatile int lastStatus;
    private final String password;
    private final int serverPort;
    private final int port;
    private final SipStack stack;
    private final SipProvider provider;
    private final AddressFactory addresses;
    private final HeaderFactory headers;
    private final MessageFactory messages;
    /**
     * Server transaction of the last new INVITE, kept so that answer() and an incoming CANCEL can
     * respond to it.
     */
    private ServerTransaction inviteTransaction;
    /**
     * Set by call, answer and a 200 to an INVITE; bye uses it.
     */
    private Dialog dialog;

    SipPeer(String user, String password, int serverPort) throws Exception {
        this.user = user;
        this.password = password;
        this.serverPort = serverPort;
        port = freePort();
        SipFactory factory = SipFactory.getInstance();
        factory.setPathName("gov.nist");
        Properties p = new Properties();
        // The user and nanoTime in the stack name give each peer, and each repeated test, a stack
        // of its own.
        p.setProperty("javax.sip.STACK_NAME", "peer-" + user + "-" + System.nanoTime());
        p.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
        stack = factory.createSipStack(p);
        addresses = factory.createAddressFactory();
        headers = factory.createHeaderFactory();
        messages = factory.createMessageFactory();
        provider = stack.createSipProvider(stack.createListeningPoint("127.0.0.1", port, "udp"));
        provider.addSipListener(this);
        stack.start();
    }

    static int freePort() throws Exception {
        // Binds an ephemeral UDP port on loopback and closes it at once, only to learn a free port
        // number.
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        int free = socket.getLocalPort();
        socket.close();
        return free;
    }

    void register() throws Exception {
        Request register = request(Request.REGISTER, addresses.createURI("sip:127.0.0.1:" + serverPort), user);
        // Asks for a 300-second registration.
        register.addHeader(headers.createExpiresHeader(300));
        provider.getNewClientTransaction(register).sendRequest();
    }

    /** The REGISTER again with the digest answer to the challenge. */
    private void authorize(Request sent, Response challenge) throws Exception {
        // The clone keeps the Call-ID, From tag and To. CSeq is raised to 2 and the Via is
        // replaced with one that has no branch, so the stack sends it as a new transaction.
        Request request = (Request) sent.clone();
        WWWAuthenticateHeader asked = (WWWAuthenticateHeader) challenge.getHeader(WWWAuthenticateHeader.NAME);
        AuthorizationHeader answer = headers.createAuthorizationHeader("Digest");
        answer.setUsername(user);
        answer.setRealm(asked.getRealm());
        answer.setNonce(asked.getNonce());
        answer.setURI(request.getRequestURI());
        // Digest without qop: MD5 of "MD5(user:realm:password):nonce:MD5(method:uri)", with each
        // hash written as lower-case hex.
        answer.setResponse(md5(md5(user + ":" + asked.getRealm() + ":" + password) + ":" + asked.getNonce() + ":"
                + md5(request.getMethod() + ":" + request.getRequestURI())));
        request.setHeader(answer);
        ((CSeqHeader) request.getHeader(CSeqHeader.NAME)).setSeqNumber(2L);
        request.removeHeader(ViaHeader.NAME);
        request.addHeader(headers.createViaHeader("127.0.0.1", port, "udp", null));
        provider.getNewClientTransaction(request).sendRequest();
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
            // Two hex digits per byte, so the 16-byte digest becomes 32 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    void message(String to, String body) throws Exception {
        // A MESSAGE to that user, sent through the server, with a text/plain body.
        Request message = request(Request.MESSAGE, uri(to), to);
        message.setContent(body, headers.createContentTypeHeader("text", "plain"));
        provider.getNewClientTransaction(message).sendRequest();
    }

    void call(String to) throws Exception {
        Request invite = request(Request.INVITE, uri(to), to);
        // A minimal SDP offer: audio with payload 0 on port+2, which keeps it apart from the SIP
        // port. Nothing in this class listens on that port.
        invite.setContent("v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                + "m=audio " + (port + 2) + " RTP/AVP 0\r\n", headers.createContentTypeHeader("application", "sdp"));
        ClientTransaction tx = provider.getNewClientTransaction(invite);
        // The dialog is taken from the client transaction before sending, so bye can use it once
        // the call is up.
        dialog = tx.getDialog();
        tx.sendRequest();
    }

    /** Answers the INVITE last received. */
    void answer() throws Exception {
        // A 200 to the stored INVITE, with the same "peer"+port To tag as the 180, so both
        // responses belong to one dialog.
        Response ok = messages.createResponse(Response.OK, inviteTransaction.getRequest());
        ((ToHeader) ok.getHeader(ToHeader.NAME)).setTag("peer" + port);
        ok.addHeader(contact());
        ok.setContent("v=0\r\no=- 2 2 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                + "m=audio " + (port + 2) + " RTP/AVP 0\r\n", headers.createContentTypeHeader("application", "sdp"));
        dialog = inviteTransaction.getDialog();
        inviteTransaction.sendResponse(ok);
    }

    void bye() throws Exception {
        // A BYE inside the current dialog.
        dialog.sendRequest(provider.getNewClientTransaction(dialog.createRequest(Request.BYE)));
    }

    /** The first request of that method, once one has come (null if none so far). */
    Request received(String method) {
        // Iterating the copy-on-write list reads a snapshot while the stack keeps adding to it.
        for (Request r : requests) {
            if (r.getMethod().equals(method)) {
                return r;
            }
        }
        return null;
    }

    void stop() {
        stack.stop();
    }

    private SipURI uri(String to) throws Exception {
        return addresses.createSipURI(to, "127.0.0.1");
    }

    /**
     * Shared by all outgoing requests. From is this user with a fresh tag, To has no tag, CSeq is
     * 1 and Max-Forwards is 70. A loose-route Route header sends every request through the server
     * port while the request URI still names the target.
     */
    private Request request(String method, javax.sip.address.URI requestUri, String to) throws Exception {
        Address from = addresses.createAddress(addresses.createSipURI(user, "127.0.0.1"));
        Address toAddress = addresses.createAddress(addresses.createSipURI(to, "127.0.0.1"));
        ViaHeader via = headers.createViaHeader("127.0.0.1", port, "udp", null);
        Request request = messages.createRequest(requestUri, method, provider.getNewCallId(),
                headers.createCSeqHeader(1L, method), headers.createFromHeader(from, "t" + System.nanoTime()),
                headers.createToHeader(toAddress, null), java.util.Collections.singletonList(via),
                headers.createMaxForwardsHeader(70));
        request.addHeader(contact());
        // A URI with no user part, set to the server port and marked lr for loose routing.
        SipURI server = addresses.createSipURI(null, "127.0.0.1");
        server.setPort(serverPort);
        server.setLrParam();
        request.addHeader(headers.createRouteHeader(addresses.createAddress(server)));
        return request;
    }

    /**
     * The Contact carries this peer's listening port, so replies and in-dialog requests come back
     * here.
     */
    private javax.sip.header.ContactHeader contact() throws Exception {
        SipURI me = addresses.createSipURI(user, "127.0.0.1");
        me.setPort(port);
        return headers.createContactHeader(addresses.createAddress(me));
    }

    @Override
    public void processRequest(RequestEvent ev) {
        Request request = ev.getRequest();
        try {
            // Recorded before any handling, so even ACKs, which get no response, are kept.
            requests.add(request);
            if (request.getMethod().equals(Request.ACK)) {
                return;
            }
            // Uses the stack's server transaction when there is one, otherwise creates one for the
            // request.
            ServerTransaction st = ev.getServerTransaction() != null ? ev.getServerTransaction()
                    : provider.getNewServerTransaction(request);
            if (request.getMethod().equals(Request.INVITE)
                    && ((ToHeader) request.getHeader(ToHeader.NAME)).getTag() != null) {
                // A re-INVITE of the call going on (hold or unhold): accepted
                Response ok = messages.createResponse(Response.OK, request);
                ok.addHeader(contact());
                st.sendResponse(ok);
                return;
            }
            // A new INVITE only rings: the transaction is stored and a 180 with a To tag is sent.
            // The 200 waits for answer().
            if (request.getMethod().equals(Request.INVITE)) {
                inviteTransaction = st;
                Response ringing = messages.createResponse(Response.RINGING, request);
                ((ToHeader) ringing.getHeader(ToHeader.NAME)).setTag("peer" + port);
                st.sendResponse(ringing);
                return;
            }
            // Every other method (MESSAGE, BYE, CANCEL and so on) gets a 200.
            st.sendResponse(messages.createResponse(Response.OK, request));
            // A CANCEL also ends the pending INVITE with a 487 carrying the same To tag as the
            // ringing answer.
            if (request.getMethod().equals(Request.CANCEL) && inviteTransaction != null) {
                Response terminated = messages.createResponse(Response.REQUEST_TERMINATED, inviteTransaction.getRequest());
                ((ToHeader) terminated.getHeader(ToHeader.NAME)).setTag("peer" + port);
                inviteTransaction.sendResponse(terminated);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void processResponse(ResponseEvent ev) {
        Response response = ev.getResponse();
        String method = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod();
        try {
            // Any 401 is answered with a digest retry; a 401 to that retry would be answered again
            // the same way.
            if (response.getStatusCode() == Response.UNAUTHORIZED) {
                authorize(ev.getClientTransaction().getRequest(), response);
                return;
            }
            // Provisional answers such as 180 change no state.
            if (response.getStatusCode() < 200) {
                return;
            }
            lastStatus = response.getStatusCode();
            if (method.equals(Request.REGISTER)) {
                registered = response.getStatusCode() == Response.OK;
            } else if (method.equals(Request.INVITE) && response.getStatusCode() == Response.OK) {
                dialog = ev.getDialog();
                // A 200 to an INVITE is ACKed inside its dialog, using the INVITE's CSeq number.
                dialog.sendAck(dialog.createAck(((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Timeouts, I/O errors and terminated transactions or dialogs are ignored; tests notice them
     * only through the state that does not change.
     */
    @Override
    public void processTimeout(TimeoutEvent ev) {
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
}
