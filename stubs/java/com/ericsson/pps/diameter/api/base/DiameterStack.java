// Stand-in for Ericsson's SCAP API: the stack singleton, holding the one rfcapi DiameterStack everything runs on.
package com.ericsson.pps.diameter.api.base;

public final class DiameterStack {

    private static final DiameterStack INSTANCE = new DiameterStack();
    private static com.ericsson.pps.diameter.rfcapi.base.DiameterStack rfcStack;

    private DiameterStack() {
    }

    public static DiameterStack getInstance() {
        return INSTANCE;
    }

    /** The rfcapi stack underneath; made on first use and again after shutDown(). */
    public static synchronized com.ericsson.pps.diameter.rfcapi.base.DiameterStack getRfcStack() {
        if (rfcStack == null) {
            rfcStack = new com.ericsson.pps.diameter.rfcapi.base.DiameterStack();
        }
        return rfcStack;
    }

    /** Stops the rfcapi stack and forgets it and the configuration, so a new start begins afresh. */
    public void shutDown() {
        synchronized (DiameterStack.class) {
            if (rfcStack != null && rfcStack.isStarted()) {
                rfcStack.stop();
            }
            rfcStack = null;
        }
        DiameterConfig.reset();
    }
}
