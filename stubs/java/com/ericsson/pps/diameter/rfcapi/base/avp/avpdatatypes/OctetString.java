// Stand-in for Ericsson's Diameter RFC API stack: an OctetString AVP.
package com.ericsson.pps.diameter.rfcapi.base.avp.avpdatatypes;

import com.ericsson.pps.diameter.rfcapi.base.avp.Avp;

public class OctetString extends Avp {
    public OctetString(int code) {
        super(code);
    }

    public OctetString(int code, int vendorId) {
        super(code, vendorId);
    }

    /** A view of an existing AVP. */
    public OctetString(Avp avp) {
        super(avp);
    }

    public byte[] getValue() {
        return getData();
    }

    public void setValue(byte[] value) {
        setData(value);
    }
}
