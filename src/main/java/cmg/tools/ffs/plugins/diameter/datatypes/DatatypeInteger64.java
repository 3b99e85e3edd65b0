/*
 * Converts between decimal text and Integer64 AVPs through the library Integer64 type. It also
 * copies an existing AVP into a new Integer64, keeping code, vendor and data.
 */
package cmg.tools.ffs.plugins.diameter.datatypes;

import com.ericsson.pps.diameter.rfcapi.base.avp.Avp;
import com.ericsson.pps.diameter.rfcapi.base.avp.AvpDataException;
import com.ericsson.pps.diameter.rfcapi.base.avp.avpdatatypes.Integer64;

public class DatatypeInteger64
        implements Datatype {
    public String getValue(Avp avp)
            throws Exception {
        Integer64 typedAvp = new Integer64(avp);
        try {
            return String.valueOf(typedAvp.getValue());
        } catch (AvpDataException e) {
            throw e;
        }
    }

    public Avp createAvp(int code, int vendorID, String value)
            throws Exception {
        Integer64 localAvp;
        // A vendorID above zero selects the vendor constructor; otherwise the AVP carries only its
        // code.
        if (0 < vendorID) {
            localAvp = new Integer64(code, vendorID);
        } else {
            localAvp = new Integer64(code);
        }
        try {
            // Long.parseLong accepts at most 9223372036854775807, so "9223372036854775808" or text
            // with a decimal point fails. The failure is rewrapped with the AVP code.
            long longValue = Long.parseLong(value);
            localAvp.setValue(longValue);
            return localAvp;
        } catch (Exception e) {
            throw new Exception("Error creating AVP (code: " + code + "): " + e.getMessage());
        }
    }

    public String toString() {
        return "Integer64";
    }

    public Avp createAvp(Avp avp) {
        Avp localAvp = new Integer64(avp.getAvpCode(), avp.getVendorId());
        localAvp.setData(avp.getData());
        return localAvp;
    }
}
