// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipLlApi;

import com.dynamicsoft.DsLibs.DsSipObject.DsBindingInfo;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipRequest;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipResponse;
import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserException;
import com.dynamicsoft.DsLibs.DsUtil.DsConfigManager;
import com.dynamicsoft.DsLibs.DsUtil.DsException;
import com.dynamicsoft.DsLibs.DsUtil.DsLog4j;
import gov.nist.javax.sip.ClientTransactionExt;
import gov.nist.javax.sip.RequestEventExt;
import gov.nist.javax.sip.ResponseEventExt;
import gov.nist.javax.sip.Utils;
import gov.nist.javax.sip.message.SIPMessage;
import gov.nist.javax.sip.parser.StringMsgParser;
import org.apache.log4j.Logger;

import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.PeerUnavailableException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.Transaction;
import javax.sip.TransactionAlreadyExistsException;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.TransactionUnavailableException;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.ContactHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.RouteHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TooManyListenersException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * The transaction layer: one jain-sip stack (no jain-sip dialogs) with one provider per local port (UDP, plus TCP once
 * listenPort asks for it). Messages cross to and from jain-sip as wire text.
 */
public class DsSipTransactionManager {
    static final Logger LOG = Logger.getLogger("com.dynamicsoft.DsLibs.DsSipLlApi");
    private static final String ANY_ADDRESS = "0.0.0.0";
    private static final Object CANCEL_MARK = new Object();
    private static volatile DsSipTransactionManager instance;

    private final SipStack stack;
    final MessageFactory messageFactory;
    final HeaderFactory headerFactory;
    private final AddressFactory addressFactory;
    private final DsSipTransportLayer transportLayer = new DsSipTransportLayer(this);
    private final Map<String, DsSipRequestInterface> handlers = new ConcurrentHashMap<>();
    private final Map<Integer, SipProvider> providers = new HashMap<>();
    private final Listener listener = new Listener();
    private final ExecutorService async = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "DsSipTransactionManager-async");
        t.setDaemon(true);
        return t;
    });
    private volatile SipProvider provider;
    private volatile String localHost;
    private volatile int localPort;
    private volatile Consumer<DsSipResponse> strayHandler;

    private DsSipTransactionManager() throws IOException {
        Properties p = new Properties();
        p.setProperty("javax.sip.STACK_NAME", "DsSipStandIn");
        p.setProperty("javax.sip.AUTOMATIC_DIALOG_SUPPORT", "off");
        p.setProperty("gov.nist.javax.sip.DELIVER_UNSOLICITED_NOTIFY", "true");
        p.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
        SipFactory factory = SipFactory.getInstance();
        factory.setPathName("gov.nist");
        try {
            stack = factory.createSipStack(p);
            messageFactory = factory.createMessageFactory();
            headerFactory = factory.createHeaderFactory();
            addressFactory = factory.createAddressFactory();
        } catch (PeerUnavailableException e) {
            throw new IOException("cannot create the SIP stack", e);
        }
        localHost = InetAddress.getLocalHost().getHostAddress();
    }

    // stand-in glue: creates the singleton once and opens UDP on the given port (called by SipTransactionManagerInitilizer)
    public static synchronized DsSipTransactionManager init(int udpPort) throws IOException {
        if (instance == null) {
            DsSipTransactionManager tm = new DsSipTransactionManager();
            tm.listen(udpPort, false, null);
            instance = tm;
        }
        return instance;
    }

    public static DsSipTransactionManager getTransactionManager() throws DsException {
        DsSipTransactionManager tm = instance;
        if (tm == null) {
            throw new DsException("the transaction manager is not initialized");
        }
        return tm;
    }

    public static DsSipTransportLayer getTransportLayer() {
        DsSipTransactionManager tm = instance;
        return tm == null ? null : tm.transportLayer;
    }

    public void setRequestInterface(DsSipRequestInterface handler, String method) {
        handlers.put(method.toUpperCase(), handler);
    }

    public DsSipClientTransaction createClientTransaction(DsSipRequest request, DsSipClientTransactionInterface callback, Object unused)
            throws IOException, DsException {
        Request r = prepare((Request) toJain(request));
        return new DsSipClientTransaction(this, r, (DsSipRequest) toDs(r), callback);
    }

    public DsSipClientTransaction startClientTransaction(DsSipRequest request, DsSipClientTransactionInterface callback, Object unused)
            throws IOException, DsException {
        DsSipClientTransaction t = createClientTransaction(request, callback, unused);
        t.start();
        return t;
    }

    // stand-in glue: sends a request (e.g. the ACK to a 2xx) or a response without a transaction
    public void sendStateless(DsSipMessage message) throws IOException {
        try {
            Message m = toJain(message);
            if (m instanceof Request) {
                provider.sendRequest(prepare((Request) m));
            } else {
                provider.sendResponse((Response) m);
            }
        } catch (DsException | SipException e) {
            throw new IOException("cannot send " + firstLine(message), e);
        }
    }

    // stand-in glue: receives responses that match no transaction (e.g. retransmitted 2xx to an INVITE)
    public void setStrayResponseInterface(Consumer<DsSipResponse> handler) {
        strayHandler = handler;
    }

    /** Opens UDP (and TCP if asked) on the port, on all local addresses; addr becomes the Via sent-by host. */
    synchronized void listen(int port, boolean tcp, InetAddress addr) throws IOException {
        SipProvider p = providers.get(port);
        try {
            if (p == null) {
                p = stack.createSipProvider(stack.createListeningPoint(ANY_ADDRESS, port, ListeningPoint.UDP));
                p.addSipListener(listener);
                providers.put(port, p);
            }
            if (tcp && p.getListeningPoint(ListeningPoint.TCP) == null) {
                p.addListeningPoint(stack.createListeningPoint(ANY_ADDRESS, port, ListeningPoint.TCP));
            }
        } catch (SipException | InvalidArgumentException | TooManyListenersException e) {
            throw new IOException("cannot listen on port " + port, e);
        }
        if (addr != null && !addr.isAnyLocalAddress()) {
            localHost = addr.getHostAddress();
        }
        provider = p;
        localPort = port;
        LOG.debug("listening on port " + port + (tcp ? " UDP+TCP" : " UDP") + ", sent-by " + localHost);
    }

    /** Adds what the project leaves out of outgoing requests: Via (or its branch), From tag and Max-Forwards. */
    private Request prepare(Request r) throws DsException {
        try {
            ViaHeader via = (ViaHeader) r.getHeader(ViaHeader.NAME);
            if (via == null) {
                via = headerFactory.createViaHeader(localHost, localPort, firstHopTransport(r), null);
                r.setHeader(via);
            }
            if (via.getBranch() == null) {
                via.setBranch(newBranch());
            }
            FromHeader from = (FromHeader) r.getHeader(FromHeader.NAME);
            if (from != null && from.getTag() == null) {
                from.setTag(Utils.getInstance().generateTag());
            }
            if (r.getHeader(MaxForwardsHeader.NAME) == null) {
                r.setHeader(headerFactory.createMaxForwardsHeader(70));
            }
            return r;
        } catch (ParseException | InvalidArgumentException e) {
            throw new DsException("cannot complete the request: " + e.getMessage(), e);
        }
    }

    ContactHeader localContact(String transport) throws ParseException {
        SipURI uri = addressFactory.createSipURI(null, localHost);
        uri.setPort(localPort);
        if (ListeningPoint.TCP.equalsIgnoreCase(transport)) {
            uri.setTransportParam("tcp");
        }
        return headerFactory.createContactHeader(addressFactory.createAddress(uri));
    }

    private static String firstHopTransport(Request r) {
        RouteHeader route = (RouteHeader) r.getHeader(RouteHeader.NAME);
        String t = route == null ? null : transportParam(route.getAddress().getURI());
        if (t == null) {
            t = transportParam(r.getRequestURI());
        }
        return t == null ? ListeningPoint.UDP : t.toUpperCase();
    }

    private static String transportParam(URI uri) {
        return uri instanceof SipURI ? ((SipURI) uri).getTransportParam() : null;
    }

    String newBranch() {
        return Utils.getInstance().generateBranchId();
    }

    static int t1() {
        return DsConfigManager.getTimerValue((byte) 0);
    }

    ClientTransaction newClientTransaction(Request r, Object owner, int retries) throws SipException {
        ClientTransaction ct = provider.getNewClientTransaction(r);
        ct.setApplicationData(owner);
        if (t1() > 0) {
            ct.setRetransmitTimer(t1());
        }
        if (retries > 0) {
            ((ClientTransactionExt) ct).setNotifyOnRetransmit(true);
        }
        return ct;
    }

    void sendCancel(ClientTransaction invite) throws IOException, DsException {
        try {
            ClientTransaction ct = newClientTransaction(invite.createCancel(), CANCEL_MARK, 0);
            ct.sendRequest();
        } catch (SipException e) {
            throw failure("cannot send CANCEL", e);
        }
    }

    void sendStatelessResponse(Transaction t, Response r) throws IOException, DsException {
        try {
            ((gov.nist.javax.sip.TransactionExt) t).getSipProvider().sendResponse(r);
        } catch (SipException e) {
            throw failure("cannot send the response", e);
        }
    }

    void runAsync(Runnable r) {
        async.execute(r);
    }

    /** Throws an IOException when an IO error caused e, else returns the DsException to throw. */
    static DsException failure(String what, SipException e) throws IOException {
        if (isTransportFailure(e)) {
            throw new IOException(what + ": " + e.getMessage(), e);
        }
        return new DsException(what + ": " + e.getMessage(), e);
    }

    static boolean isTransportFailure(Throwable e) {
        for (Throwable c = e; c != null; c = c.getCause()) {
            if (c instanceof IOException) {
                return true;
            }
        }
        return false;
    }

    Message toJain(DsSipMessage m) throws DsException {
        if (DsLog4j.wireCat.isDebugEnabled()) {
            DsLog4j.wireCat.debug("sending:\n" + m);
        }
        try {
            return new StringMsgParser().parseSIPMessage(m.toString().getBytes(StandardCharsets.ISO_8859_1), true, false, null);
        } catch (ParseException e) {
            throw new DsException("cannot parse the outgoing message: " + e.getMessage(), e);
        }
    }

    DsSipMessage toDs(Message m) throws DsException {
        ViaHeader via = (ViaHeader) m.getHeader(ViaHeader.NAME);
        try {
            return DsSipMessage.createMessage(((SIPMessage) m).encodeAsBytes(via == null ? ListeningPoint.UDP : via.getTransport()));
        } catch (DsSipParserException e) {
            throw new DsException("cannot convert the message: " + e.getMessage(), e);
        }
    }

    private DsSipMessage received(Message m, String remoteIp, int remotePort) throws DsException, IOException {
        DsSipMessage ds = toDs(m);
        ViaHeader via = (ViaHeader) m.getHeader(ViaHeader.NAME);
        int transport = via != null && ListeningPoint.TCP.equalsIgnoreCase(via.getTransport()) ? 2 : 1;
        ds.setBindingInfo(new DsBindingInfo(InetAddress.getByName(remoteIp), remotePort, transport));
        if (DsLog4j.wireCat.isDebugEnabled()) {
            DsLog4j.wireCat.debug("received from " + remoteIp + ':' + remotePort + ":\n" + ds);
        }
        return ds;
    }

    private static String firstLine(DsSipMessage m) {
        String s = m.toString();
        int i = s.indexOf('\r');
        return i < 0 ? s : s.substring(0, i);
    }

    private final class Listener implements SipListener {
        @Override
        public void processRequest(RequestEvent ev) {
            Request r = ev.getRequest();
            String method = r.getMethod();
            ServerTransaction st = null;
            try {
                if (!Request.ACK.equals(method)) {
                    st = ev.getServerTransaction();
                    if (st == null) {
                        st = ((SipProvider) ev.getSource()).getNewServerTransaction(r);
                    }
                    if (t1() > 0) {
                        st.setRetransmitTimer(t1());
                    }
                }
                RequestEventExt ext = (RequestEventExt) ev;
                DsSipServerTransaction t = new DsSipServerTransaction(DsSipTransactionManager.this, st, r,
                        (DsSipRequest) received(r, ext.getRemoteIpAddress(), ext.getRemotePort()));
                DsSipRequestInterface h = handlers.get(method);
                if (h != null) {
                    h.request(t);
                } else if (st != null) {
                    Response resp = messageFactory.createResponse(Response.METHOD_NOT_ALLOWED, r);
                    if (!handlers.isEmpty()) {
                        resp.setHeader(headerFactory.createAllowHeader(String.join(", ", handlers.keySet())));
                    }
                    t.send(resp);
                }
            } catch (TransactionAlreadyExistsException e) {
                LOG.debug("retransmitted " + method + " dropped");
            } catch (TransactionUnavailableException e) {
                LOG.debug("bad " + method + ": " + e.getMessage());
                try {
                    ((SipProvider) ev.getSource()).sendResponse(messageFactory.createResponse(Response.BAD_REQUEST, r));
                } catch (Exception ignored) {
                    LOG.debug("cannot answer 400", ignored);
                }
            } catch (Exception e) {
                LOG.debug("cannot handle the incoming " + method, e);
                if (st != null) {
                    try {
                        st.sendResponse(messageFactory.createResponse(Response.SERVER_INTERNAL_ERROR, r));
                    } catch (Exception ignored) {
                        LOG.debug("cannot answer 500", ignored);
                    }
                }
            }
        }

        @Override
        public void processResponse(ResponseEvent ev) {
            Response r = ev.getResponse();
            ClientTransaction ct = ev.getClientTransaction();
            Object owner = ct == null ? null : ct.getApplicationData();
            if (owner == CANCEL_MARK) {
                return;
            }
            try {
                ResponseEventExt ext = (ResponseEventExt) ev;
                DsSipResponse ds = (DsSipResponse) received(r, ext.getRemoteIpAddress(), ext.getRemotePort());
                if (owner instanceof DsSipClientTransaction && ((DsSipClientTransaction) owner).response(ct, r, ds)) {
                    return;
                }
                Consumer<DsSipResponse> h = strayHandler;
                if (h != null) {
                    h.accept(ds);
                }
            } catch (Exception e) {
                LOG.debug("cannot handle the response " + r.getStatusCode(), e);
            }
        }

        @Override
        public void processTimeout(TimeoutEvent ev) {
            if (!ev.isServerTransaction() && ev.getClientTransaction().getApplicationData() instanceof DsSipClientTransaction) {
                ((DsSipClientTransaction) ev.getClientTransaction().getApplicationData()).timeout(ev.getClientTransaction(), ev.getTimeout());
            }
        }

        @Override
        public void processIOException(IOExceptionEvent ev) {
            LOG.debug("IO error towards " + ev.getHost() + ":" + ev.getPort() + "/" + ev.getTransport());
            if (ev.getSource() instanceof ClientTransaction) {
                ClientTransaction ct = (ClientTransaction) ev.getSource();
                if (ct.getApplicationData() instanceof DsSipClientTransaction) {
                    ((DsSipClientTransaction) ct.getApplicationData()).transportError(ct);
                }
            }
        }

        @Override
        public void processTransactionTerminated(TransactionTerminatedEvent ev) {
        }

        @Override
        public void processDialogTerminated(DialogTerminatedEvent ev) {
        }
    }
}
