// Stand-in for Ericsson's Diameter RFC API stack: the receiver of incoming requests of an application.
package com.ericsson.pps.diameter.rfcapi.base.message;

public interface ApplicationRequestListener {
    /** Returns the answer to send back, null to send none. */
    DiameterAnswer processRequest(DiameterRequest request);
}
