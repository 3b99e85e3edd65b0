// Stand-in for Ericsson's Diameter RFC API stack: a Diameter request (R-bit set) and its sending.
package com.ericsson.pps.diameter.rfcapi.base.message;

import com.ericsson.pps.diameter.rfcapi.base.DiameterStack;

public class DiameterRequest extends DiameterMessage {
    private static final long serialVersionUID = 1L;
    private final transient DiameterStack stack;

    /** Made by DiameterStack.createDiameterRequest; a received request has no stack. */
    public DiameterRequest(DiameterStack stack, int commandCode, int applicationId) {
        super(FLAG_R, commandCode, applicationId);
        this.stack = stack;
    }

    /**
     * Sends the request to the peer chosen by its Destination-Host / Destination-Realm; the listener gets
     * the answer, or null when none came within DefaultMessageTimeout. Throws IllegalStateException when
     * there is no open peer connection (the listener is then not called).
     */
    public void send(DiameterAnswerListener listener) {
        if (stack == null) {
            throw new IllegalStateException("A received request cannot be sent");
        }
        stack.send(this, listener);
    }

    public void setDestinationHost(String host) {
        setIdentity(293, host);
    }

    public void setDestinationRealm(String realm) {
        setIdentity(283, realm);
    }
}
