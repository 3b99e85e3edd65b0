// Stand-in for Ericsson's Diameter RFC API stack: the node's settings, applications, listeners and static routes.
package com.ericsson.pps.diameter.rfcapi.base;

import com.ericsson.pps.diameter.rfcapi.base.avp.avpdatatypes.ApplicationId;
import com.ericsson.pps.diameter.rfcapi.base.avp.avpdatatypes.DiameterUri;
import com.ericsson.pps.diameter.rfcapi.base.message.ApplicationRequestListener;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class DiameterConfig {
    // Accepted and ignored: the stand-in speaks TCP only
    private static final Set<String> SCTP_NAMES = new HashSet<String>(Arrays.asList("SctpNumOutstreams",
            "SctpMaxInstreams", "SctpMaxInitAttempts", "SctpMaxInitTimeout", "SctpRtoInitial", "SctpRtoMax",
            "SctpRtoMin", "SctpAsocMaxRxt", "SctpValidCookieLife", "SctpHbInterval", "SctpPathMaxRxt"));

    private final DiameterStack stack;
    volatile String ownUri = "aaa://localhost:3868";
    volatile String ownRealm = "localdomain";
    volatile String productName = "FFS Diameter";
    volatile long ownVendorId;
    volatile long tcTimer = 3000;
    volatile long tiTimer = 30000;
    volatile long messageTimeout = 10000;
    volatile boolean acceptUnknownPeers = true;
    volatile boolean sendReplyToUnknownPeers = true;
    final List<ApplicationId> applications = new CopyOnWriteArrayList<ApplicationId>();
    final Set<Integer> supportedVendors = new CopyOnWriteArraySet<Integer>();
    final Map<Integer, ApplicationRequestListener> requestListeners = new ConcurrentHashMap<Integer, ApplicationRequestListener>();
    final List<Route> routes = new CopyOnWriteArrayList<Route>();

    DiameterConfig(DiameterStack stack) {
        this.stack = stack;
    }

    public boolean setValue(String name, String value) {
        return set(name, value);
    }

    public boolean setValue(String name, int value) {
        return set(name, value);
    }

    public boolean setValue(String name, long value) {
        return set(name, value);
    }

    public boolean setValue(String name, boolean value) {
        return set(name, value);
    }

    // False for a name the stack does not know or a value of the wrong kind
    private boolean set(String name, Object value) {
        try {
            switch (name) {
            case "OwnDiameterURI":
                ownUri = text(value);
                return true;
            case "OwnRealm":
                ownRealm = text(value);
                return true;
            case "OwnProductName":
                productName = text(value);
                return true;
            case "OwnVendorID":
                ownVendorId = number(value);
                return true;
            case "TCTimer":
                tcTimer = number(value);
                return true;
            case "TITimer":
                tiTimer = number(value);
                return true;
            case "DefaultMessageTimeout":
                messageTimeout = number(value);
                return true;
            case "AcceptUnknownPeers":
                acceptUnknownPeers = flag(value);
                return true;
            case "SendReplyToUnknownPeers":
                sendReplyToUnknownPeers = flag(value);
                return true;
            default:
                return SCTP_NAMES.contains(name);
            }
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static String text(Object value) {
        if (!(value instanceof String)) {
            throw new IllegalArgumentException("not a string");
        }
        return (String) value;
    }

    private static long number(Object value) {
        if (value instanceof Boolean) {
            throw new IllegalArgumentException("not a number");
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }

    private static boolean flag(Object value) {
        String text = value.toString().trim();
        if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false")) {
            throw new IllegalArgumentException("not a boolean");
        }
        return Boolean.parseBoolean(text);
    }

    /** A route to the peer at uri for the realm; applicationId -1 means any application. */
    public void addStaticRoute(String realm, int applicationId, String uri) {
        DiameterUri diameterUri;
        try {
            diameterUri = new DiameterUri(uri);
        } catch (Exception e) {
            throw new IllegalArgumentException("Bad static route URI " + uri + ": " + e.getMessage(), e);
        }
        Route route = new Route(realm, applicationId, uri, diameterUri);
        synchronized (stack) {
            for (Route r : routes) {
                if (r.uri.equals(uri)) {
                    return;
                }
            }
            routes.add(route);
        }
        stack.routeAdded(route);
    }

    /** Advertised in CER/CEA. */
    public void addApplication(ApplicationId applicationId) {
        if (!applications.contains(applicationId)) {
            applications.add(applicationId);
        }
    }

    /** Incoming requests with the application's (accounting or auth) id go to the listener. */
    public synchronized void addRequestListener(ApplicationRequestListener listener, ApplicationId applicationId)
            throws ApplicationAlreadyInUseException {
        Set<Integer> ids = new HashSet<Integer>();
        for (int id : new int[] { applicationId.getAcctApplicationId(), applicationId.getAuthApplicationId() }) {
            if (id != 0) {
                if (requestListeners.containsKey(id)) {
                    throw new ApplicationAlreadyInUseException("Application id " + id + " already has a request listener");
                }
                ids.add(id);
            }
        }
        for (Integer id : ids) {
            requestListeners.put(id, listener);
        }
    }

    /** Advertised as Supported-Vendor-Id in CER/CEA. */
    public void addSupportedVendor(int vendorId) {
        supportedVendors.add(vendorId);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Route r : routes) {
            sb.append(" [").append(r.realm).append(", ").append(r.applicationId).append(", ").append(r.uri).append(']');
        }
        return String.format("DiameterConfig[OwnDiameterURI=%s, OwnRealm=%s, OwnProductName=%s, OwnVendorID=%d, TCTimer=%d, "
                + "TITimer=%d, DefaultMessageTimeout=%d, AcceptUnknownPeers=%b, SendReplyToUnknownPeers=%b, applications=%s, "
                + "supportedVendors=%s, routes:%s]", ownUri, ownRealm, productName, ownVendorId, tcTimer, tiTimer,
                messageTimeout, acceptUnknownPeers, sendReplyToUnknownPeers, applications, supportedVendors, sb);
    }

    /** A static route and the state of its peer connection (guarded by the stack). */
    static final class Route {
        final String realm;
        final int applicationId;
        final String uri;
        final String host;
        final int port;
        // The open (or opening, after CER) connection to the peer
        PeerConnection conn;
        // Our own connection attempt, until its CEA
        PeerConnection attempt;

        Route(String realm, int applicationId, String uri, DiameterUri diameterUri) {
            this.realm = realm;
            this.applicationId = applicationId;
            this.uri = uri;
            this.host = diameterUri.getHost();
            this.port = diameterUri.getPort();
        }
    }
}
