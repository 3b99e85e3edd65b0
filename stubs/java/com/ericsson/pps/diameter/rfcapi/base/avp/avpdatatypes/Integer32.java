// Stand-in for Ericsson's Diameter RFC API stack: an Integer32 AVP.
package com.ericsson.pps.diameter.rfcapi.base.avp.avpdatatypes;

import com.ericsson.pps.diameter.rfcapi.base.avp.Avp;
import com.ericsson.pps.diameter.rfcapi.base.avp.AvpDataException;

import java.nio.ByteBuffer;

public class Integer32 extends Avp {
    public Integer32(int code) {
        super(code);
    }

    public Integer32(int code, int vendorId) {
        super(code, vendorId);
    }

    /** A view of an existing AVP. */
    public Integer32(Avp avp) {
        super(avp);
    }

    public int getValue() throws AvpDataException {
        return ByteBuffer.wrap(getData(4, "Integer32")).getInt();
    }

    public void setValue(int value) {
        setData(ByteBuffer.allocate(4).putInt(value).array());
    }
}
