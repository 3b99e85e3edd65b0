// Stand-in for Ericsson's SCAP API: a Diameter message as an AVP list with its end-to-end id.
package com.ericsson.pps.diameter.api.base;

import java.util.ArrayList;
import java.util.List;

public class DiameterMessage {

    private final List<Avp> avps = new ArrayList<>();
    private int endId;

    public void add(Avp avp) {
        avps.add(avp);
    }

    public void removeAll(int code, int vendorId) {
        avps.removeIf(a -> a.getAvpCode() == code && a.getRfcAvp().getVendorId() == vendorId);
    }

    /** The first AVP with this code, null when there is none. */
    public Avp getAvp(int code) {
        for (Avp avp : avps) {
            if (avp.getAvpCode() == code) {
                return avp;
            }
        }
        return null;
    }

    public List<Avp> getAvps() {
        return avps;
    }

    /** The end-to-end id the message is sent with (for an answer: the one it came with). */
    public void setEndId(int endId) {
        this.endId = endId;
    }

    public int getEndId() {
        return endId;
    }

    /** The same end-to-end id, as an unsigned 32-bit value. */
    public long getEndToEnd() {
        return endId & 0xFFFFFFFFL;
    }

    @Override
    public String toString() {
        return avps.toString();
    }
}
