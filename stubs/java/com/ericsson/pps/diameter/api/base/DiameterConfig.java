// Stand-in for Ericsson's SCAP API: the static configuration and start/stop of the stack.
package com.ericsson.pps.diameter.api.base;

import com.ericsson.pps.diameter.rfcapi.base.PeerConnectionListener;
import com.ericsson.pps.diameter.rfcapi.base.avp.avpdatatypes.DiameterUri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DiameterConfig {

    /** How long start() waits at most for the route peers' CER/CEA (a failed connect attempt fires no event). */
    private static final long START_WAIT_MS = 10000;

    private static final Map<String, String> values = new HashMap<>();
    private static final List<String> routeUris = new ArrayList<>();

    private DiameterConfig() {
    }

    /** Names the rfcapi stack calls otherwise; every other name goes through unchanged. */
    private static String rfcName(String name) {
        return "ReconnectTimer".equals(name) ? "TCTimer" : name;
    }

    /** Returns false for a name the stack does not know. */
    public static synchronized boolean setValue(String name, String value) {
        values.put(name, value);
        return config().setValue(rfcName(name), value);
    }

    public static synchronized boolean setValue(String name, int value) {
        values.put(name, String.valueOf(value));
        return config().setValue(rfcName(name), value);
    }

    public static synchronized boolean setValue(String name, boolean value) {
        values.put(name, String.valueOf(value));
        return config().setValue(rfcName(name), value);
    }

    /** A route to a peer; the vendor id is not used, application -1 means every application. */
    public static synchronized void addStaticRoute(String realm, int vendorId, int applicationId, String uri,
            boolean isStatic) {
        routeUris.add(uri);
        config().addStaticRoute(realm, applicationId, uri);
    }

    /** Starts the stack; returns once every route peer answered the CER or its connection failed (10 s at most). */
    public static void start() throws URISyntaxException, UnknownServiceException, IOException {
        parseOwnUri();
        com.ericsson.pps.diameter.rfcapi.base.DiameterStack stack = DiameterStack.getRfcStack();
        if (stack.isStarted()) {
            return;
        }
        final Set<String> pending;
        synchronized (DiameterConfig.class) {
            pending = new HashSet<>(routeUris);
        }
        stack.addPeerConnectionListener(new PeerConnectionListener() {
            public void peerAdded(String uri, boolean isStatic) {
            }

            public void peerConnected(String uri) {
                done(uri);
            }

            public void peerDisconnected(String uri, int reason, int dprCause) {
                done(uri);
            }

            public void peerRemoved(String uri) {
                done(uri);
            }

            private void done(String uri) {
                synchronized (pending) {
                    pending.remove(uri);
                    pending.notifyAll();
                }
            }
        });
        stack.start();
        long end = System.currentTimeMillis() + START_WAIT_MS;
        synchronized (pending) {
            long left;
            while (!pending.isEmpty() && (left = end - System.currentTimeMillis()) > 0) {
                try {
                    pending.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public static boolean isStarted() {
        return DiameterStack.getRfcStack().isStarted();
    }

    public static void stop() {
        DiameterStack.getRfcStack().stop();
    }

    /** The host of OwnDiameterURI (for Origin-Host), null when it is unset or malformed. */
    public static String getOwnHost() {
        try {
            return parseOwnUri();
        } catch (Exception e) {
            return null;
        }
    }

    public static synchronized String getOwnRealm() {
        return values.get("OwnRealm");
    }

    private static String parseOwnUri() throws URISyntaxException, UnknownServiceException {
        String uri;
        synchronized (DiameterConfig.class) {
            uri = values.get("OwnDiameterURI");
        }
        if (uri == null) {
            throw new URISyntaxException("OwnDiameterURI is not set");
        }
        try {
            return new DiameterUri(uri).getHost();
        } catch (java.net.URISyntaxException e) {
            throw new URISyntaxException(e.getMessage());
        } catch (java.net.UnknownServiceException e) {
            throw new UnknownServiceException(e.getMessage());
        }
    }

    private static com.ericsson.pps.diameter.rfcapi.base.DiameterConfig config() {
        return DiameterStack.getRfcStack().getDiameterConfig();
    }

    /** Forgets values and routes (after shutDown the next stack is configured afresh). */
    static synchronized void reset() {
        values.clear();
        routeUris.clear();
    }
}
