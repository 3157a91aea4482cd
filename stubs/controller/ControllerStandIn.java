// Stand-in for the controlling call server of mode 0, which is not rebuilt: a SIP peer on 127.0.0.1 (UDP and TCP) that answers the keepalive and line REGISTERs (optional digest challenge, X-cisco-referenceID), accepts presence/dialog SUBSCRIBEs and sends the NOTIFYs it is told to.
package controller;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import javax.sip.ClientTransaction;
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
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.EventHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.SubscriptionStateHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class ControllerStandIn implements SipListener, AutoCloseable {
    public static final String REALM = "controller";
    private static final AtomicInteger SEQ = new AtomicInteger();
    private static final SecureRandom RND = new SecureRandom();

    private static final class Sub {
        String dn, pkg, callId, localTag, remoteTag, transport;
        Address local, remote;
        javax.sip.address.URI target;
        long cseq = 1;
    }

    private final int port;
    private final String user;
    private final String password;
    private final SipStack stack;
    private final SipProvider provider;
    private final MessageFactory mf;
    private final HeaderFactory hf;
    private final AddressFactory af;
    private final List<Request> received = new ArrayList<>();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final Set<String> authedCallIds = ConcurrentHashMap.newKeySet();
    private final Map<String, Sub> subs = new ConcurrentHashMap<>();
    private final Map<String, Boolean> registered = new ConcurrentHashMap<>();
    private final Map<ClientTransaction, CompletableFuture<Integer>> pending = new ConcurrentHashMap<>();
    private volatile int refuseStatus = 0;
    private volatile String referenceId = "ctl-" + Long.toHexString(RND.nextLong());
    private volatile boolean offerQop = true;
    private volatile PrintStream log;

    public ControllerStandIn(int port) throws Exception {
        this(port, null, null);
    }

    public ControllerStandIn(int port, String password) throws Exception {
        this(port, null, password);
    }

    /** port 0 picks a free port; user null accepts any user name in the digest. */
    public ControllerStandIn(int port, String user, String password) throws Exception {
        this.port = port > 0 ? port : freePort();
        this.user = user;
        this.password = password;
        SipFactory f = SipFactory.getInstance();
        f.setPathName("gov.nist");
        Properties p = new Properties();
        p.setProperty("javax.sip.STACK_NAME", "controller-stand-in-" + this.port + "-" + SEQ.incrementAndGet());
        p.setProperty("javax.sip.AUTOMATIC_DIALOG_SUPPORT", "off");
        p.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
        stack = f.createSipStack(p);
        mf = f.createMessageFactory();
        hf = f.createHeaderFactory();
        af = f.createAddressFactory();
        ListeningPoint udp = stack.createListeningPoint("127.0.0.1", this.port, ListeningPoint.UDP);
        ListeningPoint tcp = stack.createListeningPoint("127.0.0.1", this.port, ListeningPoint.TCP);
        provider = stack.createSipProvider(udp);
        provider.addListeningPoint(tcp);
        provider.addSipListener(this);
        stack.start();
    }

    private static int freePort() throws Exception {
        for (int i = 0; ; i++) {
            try (ServerSocket s = new ServerSocket(0); DatagramSocket d = new DatagramSocket(s.getLocalPort())) {
                return s.getLocalPort();
            } catch (Exception e) {
                if (i > 20) throw e;
            }
        }
    }

    // ---- API ----

    public int getPort() { return port; }

    public void setLog(PrintStream out) { log = out; }

    /** Answers every REGISTER with this status (e.g. 403, 503); 0 goes back to normal. */
    public void setRefuse(int status) { refuseStatus = status; }

    /** The X-cisco-referenceID put on REGISTER 200s; null leaves the header out. */
    public void setReferenceId(String id) { referenceId = id; }

    public String getReferenceId() { return referenceId; }

    /** Whether the 401 challenge offers qop="auth" (default true). */
    public void setOfferQop(boolean qop) { offerQop = qop; }

    public boolean isRegistered(String dn) { return registered.getOrDefault(dn, false); }

    public boolean hasSubscription(String dn, String pkg) { return subs.containsKey(dn + '|' + pkg); }

    public List<Request> received() {
        synchronized (received) { return new ArrayList<>(received); }
    }

    /** The n-th (1-based) request of this method to this DN (To user; null = any) and event package (null = any), or null after the timeout. */
    public Request awaitRequest(String method, String dn, String pkg, int n, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (true) {
                int seen = 0;
                for (Request r : received) {
                    EventHeader ev = (EventHeader) r.getHeader(EventHeader.NAME);
                    if (r.getMethod().equals(method) && (dn == null || dn.equals(toUser(r)))
                            && (pkg == null || ev != null && pkg.equals(ev.getEventType())) && ++seen == n) {
                        return r;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                received.wait(left);
            }
        }
    }

    public Request awaitRegister(String dn, int n, long timeoutMs) throws InterruptedException {
        return awaitRequest(Request.REGISTER, dn, null, n, timeoutMs);
    }

    public Request awaitSubscribe(String dn, String pkg, int n, long timeoutMs) throws InterruptedException {
        return awaitRequest(Request.SUBSCRIBE, dn, pkg, n, timeoutMs);
    }

    /** Sends a NOTIFY (Subscription-State: active) into the subscription of dn/pkg; returns the answer's status, 408 on a transaction timeout, -1 if none came in 5 s. */
    public int notify(String dn, String pkg, String contentType, String body) throws Exception {
        return send(sub(dn, pkg), "active", contentType, body, 5000);
    }

    /** Ends the subscription of dn/pkg from this side with a terminated NOTIFY (reason e.g. "timeout", "noresource", or null). */
    public int terminate(String dn, String pkg, String reason) throws Exception {
        Sub s = sub(dn, pkg);
        remove(s);
        return send(s, "terminated" + (reason != null ? ";reason=" + reason : ""), null, null, 5000);
    }

    @Override
    public void close() {
        try { stack.stop(); } catch (Exception ignored) { }
    }

    // ---- SIP handling ----

    @Override
    public void processRequest(RequestEvent e) {
        Request req = e.getRequest();
        if (req.getMethod().equals(Request.ACK)) return;
        print("<<< received", req);
        try {
            ServerTransaction st = e.getServerTransaction() != null ? e.getServerTransaction()
                    : provider.getNewServerTransaction(req);
            switch (req.getMethod()) {
                case Request.REGISTER -> register(req, st);
                case Request.SUBSCRIBE -> subscribe(req, st);
                case Request.OPTIONS -> respond(st, response(req, 200, null));
                default -> respond(st, response(req, 501, null));
            }
        } catch (Exception ex) {
            print("!!! error on " + req.getMethod() + ": " + ex, null);
        } finally {
            synchronized (received) {
                received.add(req);
                received.notifyAll();
            }
        }
    }

    private void register(Request req, ServerTransaction st) throws Exception {
        if (refuseStatus != 0) {
            respond(st, response(req, refuseStatus, null));
            return;
        }
        String callId = ((CallIdHeader) req.getHeader(CallIdHeader.NAME)).getCallId();
        if (password != null) {
            AuthorizationHeader a = (AuthorizationHeader) req.getHeader(AuthorizationHeader.NAME);
            if (a == null ? !authedCallIds.contains(callId) : !nonces.contains(a.getNonce())) {
                String nonce = Long.toHexString(RND.nextLong()) + Long.toHexString(System.nanoTime());
                nonces.add(nonce);
                Response r = response(req, 401, null);
                WWWAuthenticateHeader w = hf.createWWWAuthenticateHeader("Digest");
                w.setRealm(REALM);
                w.setNonce(nonce);
                w.setAlgorithm("MD5");
                if (offerQop) w.setQop("auth");
                r.addHeader(w);
                respond(st, r);
                return;
            }
            if (a != null && !digestOk(a, req.getMethod())) {
                respond(st, response(req, 403, null));
                return;
            }
            authedCallIds.add(callId);
        }
        int expires = -1;
        ContactHeader c = (ContactHeader) req.getHeader(ContactHeader.NAME);
        if (c != null) expires = c.getExpires();
        ExpiresHeader eh = (ExpiresHeader) req.getHeader(ExpiresHeader.NAME);
        if (expires < 0) expires = eh != null ? eh.getExpires() : 3600;
        Response r = response(req, 200, null);
        if (expires > 0) {
            for (ListIterator<?> it = req.getHeaders(ContactHeader.NAME); it.hasNext(); ) {
                ContactHeader ch = (ContactHeader) ((ContactHeader) it.next()).clone();
                if (!ch.isWildCard() && ch.getExpires() < 0) ch.setExpires(expires);
                r.addHeader(ch);
            }
        }
        r.addHeader(hf.createExpiresHeader(expires));
        if (referenceId != null) r.addHeader(hf.createHeader("X-cisco-referenceID", referenceId));
        registered.put(toUser(req), expires > 0);
        respond(st, r);
    }

    private boolean digestOk(AuthorizationHeader a, String method) throws Exception {
        if (user != null && !user.equals(a.getUsername()) || !REALM.equals(a.getRealm())) return false;
        String ha1 = md5(a.getUsername() + ':' + REALM + ':' + password);
        String ha2 = md5(method + ':' + a.getURI());
        String qop = a.getQop();
        String expected = qop == null ? md5(ha1 + ':' + a.getNonce() + ':' + ha2)
                : md5(ha1 + ':' + a.getNonce() + ':' + String.format("%08x", a.getNonceCount()) + ':'
                      + a.getCNonce() + ':' + qop + ':' + ha2);
        return expected.equalsIgnoreCase(a.getResponse());
    }

    private static String md5(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            b.append(String.format("%02x", x));
        }
        return b.toString();
    }

    private void subscribe(Request req, ServerTransaction st) throws Exception {
        EventHeader ev = (EventHeader) req.getHeader(EventHeader.NAME);
        String pkg = ev != null ? ev.getEventType() : null;
        if (!"presence".equals(pkg) && !"dialog".equals(pkg)) {
            Response r = response(req, 489, null);
            r.addHeader(hf.createAllowEventsHeader("presence"));
            r.addHeader(hf.createAllowEventsHeader("dialog"));
            respond(st, r);
            return;
        }
        String dn = toUser(req);
        String callId = ((CallIdHeader) req.getHeader(CallIdHeader.NAME)).getCallId();
        String toTag = ((ToHeader) req.getHeader(ToHeader.NAME)).getTag();
        ExpiresHeader eh = (ExpiresHeader) req.getHeader(ExpiresHeader.NAME);
        int expires = eh != null ? eh.getExpires() : 3600;
        String transport = ((ViaHeader) req.getHeader(ViaHeader.NAME)).getTransport().toLowerCase();
        Sub s;
        if (toTag != null) {
            s = subs.values().stream().filter(x -> x.callId.equals(callId) && x.localTag.equals(toTag))
                    .findFirst().orElse(null);
            if (s == null) {
                respond(st, response(req, 481, null));
                return;
            }
        } else {
            s = new Sub();
            s.dn = dn;
            s.pkg = pkg;
            s.callId = callId;
            s.localTag = Long.toHexString(RND.nextLong());
            s.local = (Address) ((ToHeader) req.getHeader(ToHeader.NAME)).getAddress().clone();
            FromHeader from = (FromHeader) req.getHeader(FromHeader.NAME);
            s.remote = (Address) from.getAddress().clone();
            s.remoteTag = from.getTag();
            s.transport = transport;
        }
        ContactHeader c = (ContactHeader) req.getHeader(ContactHeader.NAME);
        if (c != null) {
            s.target = (javax.sip.address.URI) c.getAddress().getURI().clone();
            if (s.target instanceof SipURI u && u.getTransportParam() == null && !transport.equals("udp")) {
                u.setTransportParam(transport);
            }
        }
        Response r = response(req, 200, s.localTag);
        r.addHeader(hf.createExpiresHeader(expires));
        respond(st, r);
        if (expires == 0) {
            remove(s);
            sendAsync(s, "terminated;reason=timeout");
        } else {
            subs.put(dn + '|' + pkg, s);
            sendAsync(s, "active;expires=" + expires);
        }
    }

    private Response response(Request req, int code, String tag) throws Exception {
        Response r = mf.createResponse(code, req);
        ToHeader to = (ToHeader) r.getHeader(ToHeader.NAME);
        if (to.getTag() == null) to.setTag(tag != null ? tag : Long.toHexString(RND.nextLong()));
        if (code / 100 == 2 && !req.getMethod().equals(Request.REGISTER)) {
            r.addHeader(contact(((ViaHeader) req.getHeader(ViaHeader.NAME)).getTransport()));
        }
        return r;
    }

    private ContactHeader contact(String transport) throws Exception {
        SipURI u = af.createSipURI("controller", "127.0.0.1");
        u.setPort(port);
        u.setTransportParam(transport.toLowerCase());
        return hf.createContactHeader(af.createAddress(u));
    }

    private void respond(ServerTransaction st, Response r) throws Exception {
        print(">>> sent", r);
        st.sendResponse(r);
    }

    private int send(Sub s, String state, String contentType, String body, long waitMs) throws Exception {
        CompletableFuture<Integer> f = new CompletableFuture<>();
        ClientTransaction ct;
        synchronized (s) {
            List<ViaHeader> via = new ArrayList<>();
            via.add(hf.createViaHeader("127.0.0.1", port, s.transport, "z9hG4bK" + Long.toHexString(RND.nextLong())));
            Request n = mf.createRequest(s.target, Request.NOTIFY, hf.createCallIdHeader(s.callId),
                    hf.createCSeqHeader(s.cseq++, Request.NOTIFY), hf.createFromHeader(s.local, s.localTag),
                    hf.createToHeader(s.remote, s.remoteTag), via, hf.createMaxForwardsHeader(70));
            n.addHeader(hf.createEventHeader(s.pkg));
            n.addHeader(hf.createHeader(SubscriptionStateHeader.NAME, state));
            n.addHeader(contact(s.transport));
            if (body != null) {
                n.setContent(body.getBytes(StandardCharsets.UTF_8),
                        (ContentTypeHeader) hf.createHeader(ContentTypeHeader.NAME, contentType));
            }
            ct = provider.getNewClientTransaction(n);
            pending.put(ct, f);
            print(">>> sent", n);
            ct.sendRequest();
        }
        if (waitMs <= 0) return 0;
        try {
            return f.get(waitMs, TimeUnit.MILLISECONDS);
        } catch (java.util.concurrent.TimeoutException e) {
            return -1;
        } finally {
            pending.remove(ct);
        }
    }

    private void sendAsync(Sub s, String state) {
        try {
            send(s, state, null, null, 0);
        } catch (Exception ex) {
            print("!!! NOTIFY not sent: " + ex, null);
        }
    }

    private Sub sub(String dn, String pkg) {
        Sub s = subs.get(dn + '|' + pkg);
        if (s == null) throw new IllegalStateException("no " + pkg + " subscription of " + dn);
        return s;
    }

    private void remove(Sub s) {
        subs.remove(s.dn + '|' + s.pkg, s);
    }

    private static String toUser(Request r) {
        return ((ToHeader) r.getHeader(ToHeader.NAME)).getAddress().getURI() instanceof SipURI u ? u.getUser() : null;
    }

    private void print(String what, Object msg) {
        PrintStream o = log;
        if (o != null) {
            synchronized (o) {
                o.println(what + (msg == null ? "" : System.lineSeparator() + msg));
            }
        }
    }

    @Override
    public void processResponse(ResponseEvent e) {
        Response r = e.getResponse();
        print("<<< received", r);
        CompletableFuture<Integer> f = e.getClientTransaction() != null && r.getStatusCode() >= 200
                ? pending.remove(e.getClientTransaction()) : null;
        if (f != null) f.complete(r.getStatusCode());
    }

    @Override
    public void processTimeout(TimeoutEvent e) {
        if (e.isServerTransaction()) return;
        print("!!! no answer to " + e.getClientTransaction().getRequest().getMethod(), null);
        CompletableFuture<Integer> f = pending.remove(e.getClientTransaction());
        if (f != null) f.complete(408);
    }

    @Override
    public void processIOException(IOExceptionEvent e) {
        print("!!! I/O error towards " + e.getHost() + ':' + e.getPort() + '/' + e.getTransport(), null);
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent e) { }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent e) { }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: ControllerStandIn <port> [password]");
            System.exit(2);
        }
        ControllerStandIn c = new ControllerStandIn(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
        c.setLog(System.out);
        Runtime.getRuntime().addShutdownHook(new Thread(c::close));
        System.out.println("controller stand-in on 127.0.0.1:" + c.getPort() + " (udp, tcp)"
                + (args.length > 1 ? ", digest realm " + REALM : "") + ", referenceID " + c.getReferenceId());
        String help = "commands: notify <dn> <presence|dialog> <file> [content-type] | terminate <dn> <pkg> [reason]"
                + " | refuse <status|0> | refid [id] | quit";
        System.out.println(help);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            try {
                switch (w[0]) {
                    case "notify" -> System.out.println("NOTIFY answered " + c.notify(w[1], w[2],
                            w.length > 4 ? w[4] : w[2].equals("presence") ? "application/pidf+xml" : "application/csta+xml",
                            Files.readString(Path.of(w[3]))));
                    case "terminate" -> System.out.println("NOTIFY answered " + c.terminate(w[1], w[2], w.length > 3 ? w[3] : null));
                    case "refuse" -> c.setRefuse(Integer.parseInt(w[1]));
                    case "refid" -> c.setReferenceId(w.length > 1 ? w[1] : null);
                    case "quit" -> System.exit(0);
                    case "" -> { }
                    default -> System.out.println(help);
                }
            } catch (Exception ex) {
                System.out.println("error: " + ex);
            }
        }
        Thread.currentThread().join();
    }
}
