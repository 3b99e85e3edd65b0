// Stand-in for Ericsson's Diameter RFC API stack: the receiver of peer events; uri is the static route's URI as given.
package com.ericsson.pps.diameter.rfcapi.base;

public interface PeerConnectionListener {
    /** A static route was added (once a route, not on reconnects). */
    void peerAdded(String uri, boolean isStatic);

    /** CER/CEA with the route's peer completed. */
    void peerConnected(String uri);

    /**
     * The open connection to the route's peer ended. reason: 1 the peer closed it or sent DPR,
     * 2 transport error, 3 no DWA in time, 4 this stack stopped. dprCause: the DPR's Disconnect-Cause, else -1.
     */
    void peerDisconnected(String uri, int reason, int dprCause);

    /** The route went away (the stack stopped). */
    void peerRemoved(String uri);
}
