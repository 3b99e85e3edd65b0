// Stand-in for Ericsson's Diameter RFC API stack: the Diameter node (RFC 6733 over TCP): peers, routing, CER/DWR/DPR.
package com.ericsson.pps.diameter.rfcapi.base;

import com.ericsson.pps.diameter.rfcapi.base.avp.Avp;
import com.ericsson.pps.diameter.rfcapi.base.avp.AvpDataException;
import com.ericsson.pps.diameter.rfcapi.base.avp.avpdatatypes.ApplicationId;
import com.ericsson.pps.diameter.rfcapi.base.avp.avpdatatypes.DiameterUri;
import com.ericsson.pps.diameter.rfcapi.base.avp.avpdatatypes.Grouped;
import com.ericsson.pps.diameter.rfcapi.base.avp.avpdatatypes.IPAddress;
import com.ericsson.pps.diameter.rfcapi.base.avp.avpdatatypes.OctetString;
import com.ericsson.pps.diameter.rfcapi.base.avp.avpdatatypes.UTF8String;
import com.ericsson.pps.diameter.rfcapi.base.avp.avpdatatypes.Unsigned32;
import com.ericsson.pps.diameter.rfcapi.base.message.ApplicationRequestListener;
import com.ericsson.pps.diameter.rfcapi.base.message.DiameterAnswer;
import com.ericsson.pps.diameter.rfcapi.base.message.DiameterAnswerListener;
import com.ericsson.pps.diameter.rfcapi.base.message.DiameterMessage;
import com.ericsson.pps.diameter.rfcapi.base.message.DiameterRequest;
import com.ericsson.pps.diameter.rfcapi.util.DiameterLoggerFactory;
import com.ericsson.pps.diameter.rfcapi.util.DiameterLoggerInterface;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.UnknownServiceException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class DiameterStack {
    private static final int CER = 257;
    private static final int DWR = 280;
    private static final int DPR = 282;
    // Time to connect and to complete CER/CEA
    private static final int HANDSHAKE_TIMEOUT = 10000;
    // Time stop() waits for the DPAs
    private static final int DPA_WAIT = 1000;

    public final DiameterConfig diameterConfig = new DiameterConfig(this);
    private final List<PeerConnectionListener> peerListeners = new CopyOnWriteArrayList<PeerConnectionListener>();
    private final List<PeerConnection> connections = new CopyOnWriteArrayList<PeerConnection>();
    private final Map<Integer, Pending> pending = new ConcurrentHashMap<Integer, Pending>();
    private final AtomicInteger hopByHop = new AtomicInteger(new Random().nextInt());
    // Incoming requests whose answer is not sent yet
    private final AtomicInteger answering = new AtomicInteger();
    private final AtomicInteger endToEnd = new AtomicInteger(
            (int) (System.currentTimeMillis() / 1000) << 20 | new Random().nextInt(1 << 20));
    private final DiameterLoggerInterface log = DiameterLoggerFactory.logger("DiameterStack");
    private volatile boolean started;
    private ServerSocket serverSocket;
    private ScheduledExecutorService timer;
    private ExecutorService workers;
    // Peer events, one at a time in the order they happened
    private ExecutorService events;
    private String ownHost;
    private int ownPort;

    public DiameterConfig getDiameterConfig() {
        return diameterConfig;
    }

    public void addPeerConnectionListener(PeerConnectionListener listener) {
        peerListeners.add(listener);
    }

    public boolean isStarted() {
        return started;
    }

    public DiameterRequest createDiameterRequest(int commandCode, int applicationId) {
        DiameterRequest request = new DiameterRequest(this, commandCode, applicationId);
        request.setEndToEndId(endToEnd.incrementAndGet());
        return request;
    }

    /** Listens on the own URI's host and port, then connects to every static route's peer (every TCTimer). */
    public synchronized void start() throws IOException {
        if (started) {
            return;
        }
        DiameterUri own;
        try {
            own = new DiameterUri(diameterConfig.ownUri);
        } catch (URISyntaxException | UnknownServiceException e) {
            throw new IOException("Bad OwnDiameterURI " + diameterConfig.ownUri + ": " + e.getMessage(), e);
        }
        ownHost = own.getHost();
        ownPort = own.getPort();
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        try {
            server.bind(new InetSocketAddress(listenAddress(ownHost), ownPort));
        } catch (IOException e) {
            server.close();
            throw new IOException("Cannot listen on " + diameterConfig.ownUri + ": " + e.getMessage(), e);
        }
        serverSocket = server;
        timer = Executors.newSingleThreadScheduledExecutor(threads("timer"));
        workers = Executors.newCachedThreadPool(threads("worker"));
        events = Executors.newSingleThreadExecutor(threads("events"));
        started = true;
        threads("accept").newThread(this::acceptLoop).start();
        for (DiameterConfig.Route route : diameterConfig.routes) {
            fire(l -> l.peerAdded(route.uri, true));
        }
        timer.scheduleWithFixedDelay(() -> {
            for (DiameterConfig.Route route : diameterConfig.routes) {
                connect(route);
            }
        }, 0, Math.max(100, diameterConfig.tcTimer), TimeUnit.MILLISECONDS);
        log.fine("Diameter stack started, listening on " + server.getLocalSocketAddress() + " as " + diameterConfig.ownUri);
    }

    /** Sends DPR to the connected peers, closes every connection and the listening socket, stops the threads. */
    public void stop() {
        // Answers that are being made still go out first
        for (long end = System.currentTimeMillis() + DPA_WAIT; answering.get() > 0 && System.currentTimeMillis() < end;) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        List<PeerConnection> open = new ArrayList<PeerConnection>();
        synchronized (this) {
            if (!started) {
                return;
            }
            started = false;
            try {
                serverSocket.close();
            } catch (IOException e) {
                // closing anyway
            }
            for (DiameterConfig.Route route : diameterConfig.routes) {
                if (route.conn != null && route.conn.open) {
                    fire(l -> l.peerDisconnected(route.uri, 4, -1));
                }
                route.conn = null;
                route.attempt = null;
                fire(l -> l.peerRemoved(route.uri));
            }
            for (PeerConnection c : connections) {
                if (c.open) {
                    open.add(c);
                }
            }
        }
        for (PeerConnection c : open) {
            try {
                DiameterRequest dpr = baseRequest(DPR);
                dpr.add(unsigned(273, 0)); // Disconnect-Cause REBOOTING
                c.write(dpr);
            } catch (IOException e) {
                c.dpaReceived.countDown();
            }
        }
        long deadline = System.currentTimeMillis() + DPA_WAIT;
        try {
            for (PeerConnection c : open) {
                c.dpaReceived.await(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (PeerConnection c : connections) {
            c.close();
        }
        connections.clear();
        for (Integer hopByHopId : pending.keySet()) {
            Pending p = pending.remove(hopByHopId);
            if (p != null) {
                deliver(p, null);
            }
        }
        timer.shutdownNow();
        workers.shutdown();
        events.shutdown();
        try {
            events.awaitTermination(DPA_WAIT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        log.fine("Diameter stack " + diameterConfig.ownUri + " stopped");
    }

    /** Connects now to the static route's peer, when not connected. */
    public void reinitiateConnection(String uri) throws URISyntaxException, UnknownServiceException {
        DiameterUri target = new DiameterUri(uri);
        for (DiameterConfig.Route route : diameterConfig.routes) {
            if (route.uri.equals(uri) || route.host.equalsIgnoreCase(target.getHost()) && route.port == target.getPort()) {
                connect(route);
                return;
            }
        }
        throw new UnknownServiceException("No static route to " + uri);
    }

    /** Used by DiameterRequest.send: routes the request, sends it and waits for its answer. */
    public void send(DiameterRequest request, DiameterAnswerListener listener) {
        if (!started) {
            throw new IllegalStateException("The Diameter stack is not started");
        }
        addOrigin(request);
        PeerConnection c = findPeer(request);
        if (c == null) {
            throw new IllegalStateException("No open peer connection to send the request (command "
                    + request.getCommandCode() + ") to");
        }
        int hopByHopId = hopByHop.incrementAndGet();
        request.setHopByHopId(hopByHopId);
        if (listener != null) {
            Pending p = new Pending(request, listener);
            pending.put(hopByHopId, p);
            p.timeout = timer.schedule(() -> timeout(hopByHopId), diameterConfig.messageTimeout, TimeUnit.MILLISECONDS);
        }
        try {
            c.write(request);
            if (log.isDebugLevel()) {
                log.debug("Sent to " + c + ": " + request);
            }
        } catch (IOException e) {
            Pending p = pending.remove(hopByHopId);
            if (p != null) {
                p.timeout.cancel(false);
            }
            lost(c, 2);
            throw new UncheckedIOException("Could not send the request to " + c + ": " + e.getMessage(), e);
        }
    }

    // Called by DiameterConfig.addStaticRoute
    void routeAdded(DiameterConfig.Route route) {
        synchronized (this) {
            if (!started) {
                return;
            }
            fire(l -> l.peerAdded(route.uri, true));
        }
        connect(route);
    }

    private void acceptLoop() {
        ServerSocket server = serverSocket;
        while (started) {
            try {
                Socket socket = server.accept();
                socket.setSoTimeout(HANDSHAKE_TIMEOUT);
                PeerConnection c = new PeerConnection(socket, false, null);
                synchronized (this) {
                    if (!started) {
                        c.close();
                        return;
                    }
                    connections.add(c);
                    workers.execute(() -> serve(c));
                }
                log.fine("Accepted a connection from " + socket.getRemoteSocketAddress());
            } catch (IOException e) {
                if (started) {
                    log.error("Accepting connections on " + diameterConfig.ownUri + " failed: " + e.getMessage());
                }
            }
        }
    }

    private void connect(DiameterConfig.Route route) {
        PeerConnection c;
        synchronized (this) {
            if (!started || route.conn != null || route.attempt != null) {
                return;
            }
            c = new PeerConnection(new Socket(), true, route);
            route.attempt = c;
            connections.add(c);
            workers.execute(() -> {
                try {
                    c.socket.connect(new InetSocketAddress(route.host, route.port), HANDSHAKE_TIMEOUT);
                    c.socket.setSoTimeout(HANDSHAKE_TIMEOUT);
                    DiameterRequest cer = baseRequest(CER);
                    addCapabilities(cer, c);
                    c.write(cer);
                    log.fine("Connected to " + route.uri + ", sent CER");
                } catch (IOException e) {
                    log.fine("Could not connect to " + route.uri + ": " + e.getMessage());
                    lost(c, 2);
                    return;
                }
                serve(c);
            });
        }
    }

    // Reads the connection's messages until it ends
    private void serve(PeerConnection c) {
        int reason = 2;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(c.socket.getInputStream()));
            while (true) {
                try {
                    received(c, c.read(in));
                } catch (AvpDataException e) {
                    log.error("Dropped a malformed message from " + c + ": " + e.getMessage());
                }
            }
        } catch (EOFException e) {
            reason = 1;
        } catch (SocketTimeoutException e) {
            log.error("No CER/CEA from " + c + " within " + HANDSHAKE_TIMEOUT + " ms");
        } catch (IOException e) {
            if (!c.closed) {
                log.error("Connection to " + c + " failed: " + e.getMessage());
            }
        }
        lost(c, reason);
    }

    private void received(PeerConnection c, DiameterMessage message) throws IOException {
        if (log.isDebugLevel()) {
            log.debug("Received from " + c + ": " + message);
        }
        int command = message.getCommandCode();
        if (message.isRequest()) {
            DiameterRequest request = (DiameterRequest) message;
            if (command == CER) {
                onCer(c, request);
            } else if (command == DWR) {
                reply(c, new DiameterAnswer(request, 2001));
            } else if (command == DPR) {
                c.dprCause = intValue(request.getAvp(273, 0)); // Disconnect-Cause
                reply(c, new DiameterAnswer(request, 2001));
                log.fine("DPR from " + c + " (Disconnect-Cause " + c.dprCause + "), answered");
                lost(c, 1);
            } else if (!c.open) {
                log.error("Dropped a request from " + c + " before CER/CEA");
            } else {
                dispatch(c, request);
            }
            return;
        }
        DiameterAnswer answer = (DiameterAnswer) message;
        if (command == CER) {
            onCea(c, answer);
        } else if (command == DWR) {
            c.dwrOutstanding = false;
        } else if (command == DPR) {
            c.dpaReceived.countDown();
        } else {
            Pending p = pending.remove(answer.getHopByHopId());
            if (p == null) {
                log.error("Dropped an answer from " + c + " that matches no waiting request: " + answer);
                return;
            }
            p.timeout.cancel(false);
            deliver(p, answer);
        }
    }

    // An incoming request goes to the listener of its application, on a worker thread
    private void dispatch(PeerConnection c, DiameterRequest request) throws IOException {
        ApplicationRequestListener listener = diameterConfig.requestListeners.get(request.getApplicationId());
        if (listener == null) {
            log.error("No listener for application " + request.getApplicationId() + ", answering 3007 to " + c);
            reply(c, errorAnswer(request, 3007));
            return;
        }
        answering.incrementAndGet();
        try {
            workers.execute(() -> {
                try {
                    answer(c, listener, request);
                } finally {
                    answering.decrementAndGet();
                }
            });
        } catch (RejectedExecutionException e) {
            answering.decrementAndGet(); // stopped
        }
    }

    private void answer(PeerConnection c, ApplicationRequestListener listener, DiameterRequest request) {
        DiameterAnswer answer;
        try {
            answer = listener.processRequest(request);
        } catch (RuntimeException e) {
            log.exception("The request listener failed, answering 5012: " + e);
            answer = errorAnswer(request, 5012);
        }
        if (answer == null || c.route == null && !diameterConfig.sendReplyToUnknownPeers) {
            return;
        }
        try {
            reply(c, answer);
        } catch (IOException e) {
            log.error("Could not send the answer to " + c + ": " + e.getMessage());
            lost(c, 2);
        }
    }

    private void onCer(PeerConnection c, DiameterRequest cer) throws IOException {
        String host = identity(cer, 264);
        DiameterConfig.Route route = null;
        boolean wasConnected = false;
        long resultCode = 2001;
        synchronized (this) {
            if (host == null) {
                resultCode = 5005; // DIAMETER_MISSING_AVP
            } else {
                route = findRoute(host);
                if (route == null && !diameterConfig.acceptUnknownPeers) {
                    resultCode = 3010; // DIAMETER_UNKNOWN_PEER
                }
            }
            if (route != null) {
                PeerConnection ours = route.conn != null ? route.conn : route.attempt;
                wasConnected = route.conn != null && route.conn.open;
                if (ours != null && ours != c && !ours.closed && ours.initiator && winsElection(host, route)) {
                    resultCode = 4003; // DIAMETER_ELECTION_LOST: both sides connected, ours stays
                } else {
                    if (ours != null && ours != c) {
                        ours.close();
                    }
                    route.attempt = null;
                    route.conn = c;
                    c.route = route;
                }
            }
            c.peerHost = host;
        }
        DiameterAnswer cea = new DiameterAnswer(cer, resultCode);
        if (resultCode == 2001) {
            addCapabilities(cea, c);
        }
        reply(c, cea);
        if (resultCode != 2001) {
            log.fine("CER from " + host + " answered with " + resultCode + ", closing that connection");
            c.close();
            return;
        }
        c.socket.setSoTimeout(0);
        synchronized (this) {
            if (c.closed || route != null && route.conn != c) {
                return;
            }
            c.open = true;
            startWatchdog(c);
            if (route != null && !wasConnected) {
                String uri = route.uri;
                fire(l -> l.peerConnected(uri));
            }
        }
        log.fine("CER from " + host + " answered, connection open" + (route != null ? " to " + route.uri : " (unknown peer)"));
    }

    private void onCea(PeerConnection c, DiameterAnswer cea) throws IOException {
        DiameterConfig.Route route = c.route;
        if (!c.initiator || route == null) {
            return;
        }
        int resultCode = intValue(cea.getAvp(268, 0));
        synchronized (this) {
            if (route.attempt == c) {
                route.attempt = null;
            }
            if (resultCode == 2001 && started && !c.closed && route.conn == null) {
                c.peerHost = identity(cea, 264);
                c.socket.setSoTimeout(0);
                route.conn = c;
                c.open = true;
                startWatchdog(c);
                fire(l -> l.peerConnected(route.uri));
                log.fine("CEA from " + route.uri + ", connection open");
                return;
            }
        }
        log.fine("Closing the connection to " + route.uri + ": CEA Result-Code " + resultCode
                + (route.conn != null ? ", already connected" : ""));
        c.close();
    }

    // Of two connections between the same peers, the one opened by the greater (host, port) stays
    private boolean winsElection(String peerHost, DiameterConfig.Route route) {
        int order = ownHost.compareToIgnoreCase(peerHost);
        return order != 0 ? order > 0 : ownPort > route.port;
    }

    // Ends the connection; fires peerDisconnected when it was its route's open connection
    private void lost(PeerConnection c, int reason) {
        synchronized (this) {
            c.close();
            connections.remove(c);
            DiameterConfig.Route route = c.route;
            if (route == null) {
                return;
            }
            if (route.attempt == c) {
                route.attempt = null;
            }
            if (route.conn != c) {
                return;
            }
            route.conn = null;
            if (c.open) {
                log.fine("Peer " + route.uri + " disconnected, reason " + reason);
                fire(l -> l.peerDisconnected(route.uri, reason, c.dprCause));
            }
        }
    }

    private void startWatchdog(PeerConnection c) {
        long interval = Math.max(100, diameterConfig.tiTimer);
        try {
            c.watchdog = timer.scheduleWithFixedDelay(() -> watchdog(c, interval), interval, interval, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // stopping
        }
    }

    // DWR after TITimer of silence; no answer within the next TITimer ends the connection
    private void watchdog(PeerConnection c, long interval) {
        if (System.currentTimeMillis() - c.lastReceived < interval) {
            return;
        }
        if (c.dwrOutstanding) {
            log.error("No DWA from " + c + " within " + interval + " ms, closing the connection");
            lost(c, 3);
            return;
        }
        c.dwrOutstanding = true;
        try {
            c.write(baseRequest(DWR));
        } catch (IOException e) {
            lost(c, 2);
        }
    }

    private void timeout(int hopByHopId) {
        Pending p = pending.remove(hopByHopId);
        if (p != null) {
            log.fine("No answer within " + diameterConfig.messageTimeout + " ms to request " + p.request.getCommandCode()
                    + String.format(" (hop-by-hop 0x%08x)", hopByHopId));
            deliver(p, null);
        }
    }

    private void deliver(Pending p, DiameterAnswer answer) {
        execute(workers, () -> {
            try {
                p.listener.processAnswer(answer, p.request);
            } catch (RuntimeException e) {
                log.exception("The answer listener failed: " + e);
            }
        });
    }

    // Destination-Host's peer, else Destination-Realm's route, else any open connection
    private PeerConnection findPeer(DiameterMessage message) {
        String host = identity(message, 293);
        String realm = identity(message, 283);
        if (host != null) {
            for (PeerConnection c : connections) {
                DiameterConfig.Route route = c.route;
                if (c.open && (host.equalsIgnoreCase(c.peerHost) || route != null && host.equalsIgnoreCase(route.host))) {
                    return c;
                }
            }
        }
        PeerConnection any = null;
        for (DiameterConfig.Route route : diameterConfig.routes) {
            PeerConnection c = route.conn;
            if (c != null && c.open) {
                if (route.realm.equals(realm)
                        && (route.applicationId == -1 || route.applicationId == message.getApplicationId())) {
                    return c;
                }
                any = any != null ? any : c;
            }
        }
        for (PeerConnection c : connections) {
            any = any == null && c.open ? c : any;
        }
        return any;
    }

    // The static route of the host, preferring one not yet connected
    private DiameterConfig.Route findRoute(String host) {
        DiameterConfig.Route found = null;
        for (DiameterConfig.Route route : diameterConfig.routes) {
            if (route.host.equalsIgnoreCase(host) && (found == null || found.conn != null && route.conn == null)) {
                found = route;
            }
        }
        return found;
    }

    private void addCapabilities(DiameterMessage message, PeerConnection c) {
        addOrigin(message);
        message.add(mandatory(new OctetString(257), IPAddress.toData(c.socket.getLocalAddress()))); // Host-IP-Address
        message.add(unsigned(266, diameterConfig.ownVendorId & 0xFFFFFFFFL)); // Vendor-Id
        UTF8String product = new UTF8String(269); // Product-Name
        product.setValue(diameterConfig.productName);
        message.add(product);
        for (int vendor : diameterConfig.supportedVendors) {
            message.add(unsigned(265, vendor & 0xFFFFFFFFL)); // Supported-Vendor-Id
        }
        for (ApplicationId id : diameterConfig.applications) {
            long auth = id.getAuthApplicationId() & 0xFFFFFFFFL;
            long acct = id.getAcctApplicationId() & 0xFFFFFFFFL;
            if (id.getVendorId() == 0) {
                if (auth != 0) {
                    message.add(unsigned(258, auth));
                }
                if (acct != 0) {
                    message.add(unsigned(259, acct));
                }
                continue;
            }
            for (int code : new int[] { 258, 259 }) {
                long value = code == 258 ? auth : acct;
                if (value != 0) {
                    Grouped vendorSpecific = new Grouped(260); // Vendor-Specific-Application-Id
                    vendorSpecific.setMBit(true);
                    vendorSpecific.addSubAvp(unsigned(266, id.getVendorId() & 0xFFFFFFFFL));
                    vendorSpecific.addSubAvp(unsigned(code, value));
                    message.add(vendorSpecific);
                }
            }
        }
    }

    private void addOrigin(DiameterMessage message) {
        if (message.getAvp(264, 0) == null) {
            message.add(mandatory(new OctetString(264), ownHost.getBytes(StandardCharsets.UTF_8)));
        }
        if (message.getAvp(296, 0) == null) {
            message.add(mandatory(new OctetString(296), diameterConfig.ownRealm.getBytes(StandardCharsets.UTF_8)));
        }
    }

    private void reply(PeerConnection c, DiameterAnswer answer) throws IOException {
        addOrigin(answer);
        c.write(answer);
        if (log.isDebugLevel()) {
            log.debug("Sent to " + c + ": " + answer);
        }
    }

    private DiameterRequest baseRequest(int command) {
        DiameterRequest request = createDiameterRequest(command, 0);
        request.setHopByHopId(hopByHop.incrementAndGet());
        addOrigin(request);
        return request;
    }

    private static DiameterAnswer errorAnswer(DiameterRequest request, long resultCode) {
        DiameterAnswer answer = new DiameterAnswer(request, resultCode);
        Avp sessionId = request.getAvp(263, 0);
        if (sessionId != null) {
            answer.add(0, sessionId);
        }
        return answer;
    }

    private static Avp mandatory(Avp avp, byte[] data) {
        avp.setMBit(true);
        avp.setData(data);
        return avp;
    }

    private static Avp unsigned(int code, long value) {
        Unsigned32 avp = new Unsigned32(code);
        avp.setMBit(true);
        avp.setValue(value);
        return avp;
    }

    // -1 when absent or not 4 bytes
    private static int intValue(Avp avp) {
        try {
            return avp != null ? avp.getAsInt() : -1;
        } catch (AvpDataException e) {
            return -1;
        }
    }

    private static String identity(DiameterMessage message, int code) {
        Avp avp = message.getAvp(code, 0);
        try {
            return avp != null ? avp.getAsUTF8String() : null;
        } catch (AvpDataException e) {
            return null;
        }
    }

    // The own host's address, or every interface when the host is not an address of this machine
    private static InetAddress listenAddress(String host) {
        try {
            InetAddress address = InetAddress.getByName(host);
            if (address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null) {
                return address;
            }
        } catch (IOException e) {
            // not resolvable here
        }
        return null;
    }

    private void fire(Consumer<PeerConnectionListener> event) {
        execute(events, () -> {
            for (PeerConnectionListener listener : peerListeners) {
                try {
                    event.accept(listener);
                } catch (RuntimeException e) {
                    log.exception("A peer connection listener failed: " + e);
                }
            }
        });
    }

    private static void execute(ExecutorService executor, Runnable task) {
        try {
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            // stopped
        }
    }

    private static ThreadFactory threads(String name) {
        return task -> {
            Thread thread = new Thread(task, "DiameterStack-" + name);
            thread.setDaemon(true);
            return thread;
        };
    }

    private static final class Pending {
        final DiameterRequest request;
        final DiameterAnswerListener listener;
        volatile ScheduledFuture<?> timeout;

        Pending(DiameterRequest request, DiameterAnswerListener listener) {
            this.request = request;
            this.listener = listener;
        }
    }
}
