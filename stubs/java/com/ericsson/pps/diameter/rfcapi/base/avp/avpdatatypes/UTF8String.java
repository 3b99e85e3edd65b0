// Stand-in for Ericsson's Diameter RFC API stack: a UTF8String AVP.
package com.ericsson.pps.diameter.rfcapi.base.avp.avpdatatypes;

import com.ericsson.pps.diameter.rfcapi.base.avp.Avp;
import com.ericsson.pps.diameter.rfcapi.base.avp.AvpDataException;

import java.nio.charset.StandardCharsets;

public class UTF8String extends Avp {
    public UTF8String(int code) {
        super(code);
    }

    public UTF8String(int code, int vendorId) {
        super(code, vendorId);
    }

    /** A view of an existing AVP. */
    public UTF8String(Avp avp) {
        super(avp);
    }

    public String getValue() throws AvpDataException {
        return getAsUTF8String();
    }

    public void setValue(String value) {
        setData(value.getBytes(StandardCharsets.UTF_8));
    }
}
