// Stand-in for Ericsson's Diameter RFC API stack: a Float32 AVP.
package com.ericsson.pps.diameter.rfcapi.base.avp.avpdatatypes;

import com.ericsson.pps.diameter.rfcapi.base.avp.Avp;
import com.ericsson.pps.diameter.rfcapi.base.avp.AvpDataException;

import java.nio.ByteBuffer;

public class Float32 extends Avp {
    public Float32(int code) {
        super(code);
    }

    public Float32(int code, int vendorId) {
        super(code, vendorId);
    }

    /** A view of an existing AVP. */
    public Float32(Avp avp) {
        super(avp);
    }

    public float getValue() throws AvpDataException {
        return ByteBuffer.wrap(getData(4, "Float32")).getFloat();
    }

    public void setValue(float value) {
        setData(ByteBuffer.allocate(4).putFloat(value).array());
    }
}
