package pbx;

import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.RouteHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Stands in for the PBX that the app's SIP accounts register with (a SIP server is a host, not a
 * library). Over UDP on one address it is a registrar that checks digest (MD5) answers against the
 * users given at start (401 challenge, 403 for a wrong password) and a stateless proxy that relays
 * MESSAGE, INVITE and in-dialog requests (ACK, BYE, CANCEL, re-INVITE) and their responses between
 * registered users, with 404 for a user that isn't registered.
 *
 * Run: java -cp "jain-sip-ri.jar:jain-sip-api.jar:log4j.jar" stubs/pbx/SipServer.java 5070 1001:secret 1002:secret
 */
public class SipServer implements SipListener {

    private final String host;
    private final int port;
    private final Map<String, String> users;
    private final String realm;
    private final Map<String, SipURI> bindings = new ConcurrentHashMap<String, SipURI>();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private SipStack stack;
    private SipProvider provider;
    private AddressFactory addresses;
    private HeaderFactory headers;
    private MessageFactory messages;

    public SipServer(String host, int port, Map<String, String> users) {
        this.host = host;
        this.port = port;
        this.users = users;
        this.realm = host;
    }

    public void start() throws Exception {
        SipFactory factory = SipFactory.getInstance();
        factory.setPathName("gov.nist");
        Properties p = new Properties();
        p.setProperty("javax.sip.STACK_NAME", "pbx-" + port + "-" + System.nanoTime());
        p.setProperty("javax.sip.AUTOMATIC_DIALOG_SUPPORT", "off");
        p.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
        stack = factory.createSipStack(p);
        addresses = factory.createAddressFactory();
        headers = factory.createHeaderFactory();
        messages = factory.createMessageFactory();
        ListeningPoint lp = stack.createListeningPoint(host, port, "udp");
        provider = stack.createSipProvider(lp);
        provider.addSipListener(this);
        stack.start();
    }

    public void stop() {
        if (stack != null) {
            stack.stop();
            stack = null;
        }
    }

    /** True while the user has a binding. */
    public boolean isRegistered(String user) {
        return bindings.containsKey(user);
    }

    @Override
    public void processRequest(RequestEvent ev) {
        Request req = ev.getRequest();
        try {
            if (Request.REGISTER.equals(req.getMethod())) {
                register(req);
            } else {
                forward(req);
            }
        } catch (Exception e) {
            if (stack != null) {
                e.printStackTrace();
            }
        }
    }

    private void register(Request req) throws Exception {
        AuthorizationHeader auth = (AuthorizationHeader) req.getHeader(AuthorizationHeader.NAME);
        if (auth == null || !nonces.contains(auth.getNonce())) {
            Response challenge = messages.createResponse(Response.UNAUTHORIZED, req);
            WWWAuthenticateHeader www = headers.createWWWAuthenticateHeader("Digest");
            String nonce = UUID.randomUUID().toString().replace("-", "");
            nonces.add(nonce);
            www.setRealm(realm);
            www.setNonce(nonce);
            www.setAlgorithm("MD5");
            challenge.addHeader(www);
            provider.sendResponse(challenge);
            return;
        }
        String password = users.get(auth.getUsername());
        if (password == null || !digestMatches(req, auth, password)) {
            provider.sendResponse(messages.createResponse(Response.FORBIDDEN, req));
            return;
        }
        String user = ((SipURI) ((ToHeader) req.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();
        ContactHeader contact = (ContactHeader) req.getHeader(ContactHeader.NAME);
        ExpiresHeader expiresHeader = req.getExpires();
        int expires = expiresHeader != null ? expiresHeader.getExpires() : 3600;
        if (contact != null && contact.getExpires() >= 0) {
            expires = contact.getExpires();
        }
        Response ok = messages.createResponse(Response.OK, req);
        if (contact == null || contact.isWildCard() || expires == 0) {
            bindings.remove(user);
        } else {
            bindings.put(user, (SipURI) contact.getAddress().getURI());
            ContactHeader bound = headers.createContactHeader(contact.getAddress());
            bound.setExpires(expires);
            ok.addHeader(bound);
            ok.addHeader(headers.createExpiresHeader(expires));
        }
        provider.sendResponse(ok);
    }

    private boolean digestMatches(Request req, AuthorizationHeader auth, String password) throws Exception {
        String ha1 = md5(auth.getUsername() + ":" + auth.getRealm() + ":" + password);
        String ha2 = md5(req.getMethod() + ":" + auth.getURI());
        String expected;
        if (auth.getQop() != null) {
            expected = md5(ha1 + ":" + auth.getNonce() + ":" + String.format("%08x", auth.getNonceCount())
                    + ":" + auth.getCNonce() + ":" + auth.getQop() + ":" + ha2);
        } else {
            expected = md5(ha1 + ":" + auth.getNonce() + ":" + ha2);
        }
        return expected.equalsIgnoreCase(auth.getResponse());
    }

    private void forward(Request req) throws Exception {
        Request out = (Request) req.clone();
        RouteHeader route = (RouteHeader) out.getHeader(RouteHeader.NAME);
        if (route != null && isMe(route.getAddress().getURI())) {
            out.removeFirst(RouteHeader.NAME);
        }
        if (out.getHeader(RouteHeader.NAME) == null) {
            SipURI target = target((SipURI) out.getRequestURI());
            if (target == null) {
                if (!Request.ACK.equals(req.getMethod())) {
                    provider.sendResponse(messages.createResponse(Response.NOT_FOUND, req));
                }
                return;
            }
            out.setRequestURI(target);
        }
        MaxForwardsHeader maxForwards = (MaxForwardsHeader) out.getHeader(MaxForwardsHeader.NAME);
        if (maxForwards != null) {
            if (maxForwards.getMaxForwards() <= 0) {
                provider.sendResponse(messages.createResponse(Response.TOO_MANY_HOPS, req));
                return;
            }
            maxForwards.decrementMaxForwards();
        }
        if (Request.INVITE.equals(req.getMethod())) {
            SipURI me = addresses.createSipURI(null, host);
            me.setPort(port);
            me.setLrParam();
            out.addFirst(headers.createRecordRouteHeader(addresses.createAddress(me)));
        }
        // The branch comes from the incoming one, so a CANCEL or an ACK to an error follows its INVITE.
        ViaHeader incoming = (ViaHeader) req.getHeader(ViaHeader.NAME);
        out.addFirst(headers.createViaHeader(host, port, "udp", "z9hG4bK" + md5(incoming.getBranch() + host + port)));
        provider.sendRequest(out);
    }

    /** A registered contact is used as it is; any other uri is a user looked up by name. */
    private SipURI target(SipURI uri) {
        for (SipURI contact : bindings.values()) {
            if (contact.getHost().equals(uri.getHost()) && portOf(contact) == portOf(uri)) {
                return uri;
            }
        }
        return uri.getUser() == null ? null : bindings.get(uri.getUser());
    }

    private boolean isMe(URI uri) {
        return uri instanceof SipURI && host.equals(((SipURI) uri).getHost()) && portOf((SipURI) uri) == port;
    }

    private static int portOf(SipURI uri) {
        return uri.getPort() > 0 ? uri.getPort() : 5060;
    }

    @Override
    public void processResponse(ResponseEvent ev) {
        try {
            Response out = (Response) ev.getResponse().clone();
            ViaHeader top = (ViaHeader) out.getHeader(ViaHeader.NAME);
            if (top == null || !host.equals(top.getHost()) || top.getPort() != port) {
                return;
            }
            out.removeFirst(ViaHeader.NAME);
            if (out.getHeader(ViaHeader.NAME) != null) {
                provider.sendResponse(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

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

    /** Args: port, then user:password pairs. Listens on 127.0.0.1 until stopped. */
    public static void main(String[] args) throws Exception {
        Map<String, String> users = new LinkedHashMap<String, String>();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split(":", 2);
            users.put(pair[0], pair[1]);
        }
        new SipServer("127.0.0.1", Integer.parseInt(args[0]), users).start();
        System.out.println("SIP server on udp 127.0.0.1:" + args[0] + " users " + users.keySet());
    }
}
