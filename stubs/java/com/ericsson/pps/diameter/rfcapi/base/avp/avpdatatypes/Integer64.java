// Stand-in for Ericsson's Diameter RFC API stack: an Integer64 AVP.
package com.ericsson.pps.diameter.rfcapi.base.avp.avpdatatypes;

import com.ericsson.pps.diameter.rfcapi.base.avp.Avp;
import com.ericsson.pps.diameter.rfcapi.base.avp.AvpDataException;

import java.nio.ByteBuffer;

public class Integer64 extends Avp {
    public Integer64(int code) {
        super(code);
    }

    public Integer64(int code, int vendorId) {
        super(code, vendorId);
    }

    /** A view of an existing AVP. */
    public Integer64(Avp avp) {
        super(avp);
    }

    public long getValue() throws AvpDataException {
        return ByteBuffer.wrap(getData(8, "Integer64")).getLong();
    }

    public void setValue(long value) {
        setData(ByteBuffer.allocate(8).putLong(value).array());
    }
}
