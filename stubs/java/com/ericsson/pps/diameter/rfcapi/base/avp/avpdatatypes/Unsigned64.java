// Stand-in for Ericsson's Diameter RFC API stack: an Unsigned64 AVP (value as BigInteger).
package com.ericsson.pps.diameter.rfcapi.base.avp.avpdatatypes;

import com.ericsson.pps.diameter.rfcapi.base.avp.Avp;
import com.ericsson.pps.diameter.rfcapi.base.avp.AvpDataException;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public class Unsigned64 extends Avp {
    public Unsigned64(int code) {
        super(code);
    }

    public Unsigned64(int code, int vendorId) {
        super(code, vendorId);
    }

    /** A view of an existing AVP. */
    public Unsigned64(Avp avp) {
        super(avp);
    }

    public BigInteger getValue() throws AvpDataException {
        return new BigInteger(1, getData(8, "Unsigned64"));
    }

    public void setValue(BigInteger value) {
        if (value.signum() < 0 || value.bitLength() > 64) {
            throw new IllegalArgumentException(value + " is out of the Unsigned64 range");
        }
        setData(ByteBuffer.allocate(8).putLong(value.longValue()).array());
    }
}
