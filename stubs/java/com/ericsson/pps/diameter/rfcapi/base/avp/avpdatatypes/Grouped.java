// Stand-in for Ericsson's Diameter RFC API stack: a Grouped AVP (its data holds the encoded sub-AVPs).
package com.ericsson.pps.diameter.rfcapi.base.avp.avpdatatypes;

import com.ericsson.pps.diameter.rfcapi.base.avp.Avp;

public class Grouped extends Avp {
    public Grouped(int code) {
        super(code);
    }

    public Grouped(int code, int vendorId) {
        super(code, vendorId);
    }

    /** A view of an existing AVP. */
    public Grouped(Avp avp) {
        super(avp);
    }
}
