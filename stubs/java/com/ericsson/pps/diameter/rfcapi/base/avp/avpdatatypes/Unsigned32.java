// Stand-in for Ericsson's Diameter RFC API stack: an Unsigned32 AVP (value as long).
package com.ericsson.pps.diameter.rfcapi.base.avp.avpdatatypes;

import com.ericsson.pps.diameter.rfcapi.base.avp.Avp;
import com.ericsson.pps.diameter.rfcapi.base.avp.AvpDataException;

import java.nio.ByteBuffer;

public class Unsigned32 extends Avp {
    public Unsigned32(int code) {
        super(code);
    }

    public Unsigned32(int code, int vendorId) {
        super(code, vendorId);
    }

    /** A view of an existing AVP. */
    public Unsigned32(Avp avp) {
        super(avp);
    }

    public long getValue() throws AvpDataException {
        return ByteBuffer.wrap(getData(4, "Unsigned32")).getInt() & 0xFFFFFFFFL;
    }

    public void setValue(long value) {
        if (value < 0 || value > 0xFFFFFFFFL) {
            throw new IllegalArgumentException(value + " is out of the Unsigned32 range");
        }
        setData(ByteBuffer.allocate(4).putInt((int) value).array());
    }
}
