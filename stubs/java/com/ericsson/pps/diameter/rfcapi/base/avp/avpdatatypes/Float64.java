// Stand-in for Ericsson's Diameter RFC API stack: a Float64 AVP.
package com.ericsson.pps.diameter.rfcapi.base.avp.avpdatatypes;

import com.ericsson.pps.diameter.rfcapi.base.avp.Avp;
import com.ericsson.pps.diameter.rfcapi.base.avp.AvpDataException;

import java.nio.ByteBuffer;

public class Float64 extends Avp {
    public Float64(int code) {
        super(code);
    }

    public Float64(int code, int vendorId) {
        super(code, vendorId);
    }

    /** A view of an existing AVP. */
    public Float64(Avp avp) {
        super(avp);
    }

    public double getValue() throws AvpDataException {
        return ByteBuffer.wrap(getData(8, "Float64")).getDouble();
    }

    public void setValue(double value) {
        setData(ByteBuffer.allocate(8).putDouble(value).array());
    }
}
