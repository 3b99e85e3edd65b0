/*
 * Converts between decimal text and Float64 AVPs through the library Float64 type. It also copies
 * an existing AVP into a Float64 with the same code, vendor and data.
 */
package cmg.tools.ffs.plugins.diameter.datatypes;

import com.ericsson.pps.diameter.rfcapi.base.avp.Avp;
import com.ericsson.pps.diameter.rfcapi.base.avp.AvpDataException;
import com.ericsson.pps.diameter.rfcapi.base.avp.avpdatatypes.Float64;

public class DatatypeFloat64
        implements Datatype {
    public Avp createAvp(int code, int vendorID, String value)
            throws Exception {
        Float64 localAvp;
        // A vendorID above zero picks the vendor constructor; zero or a negative value builds a
        // code-only AVP.
        if (0 < vendorID) {
            localAvp = new Float64(code, vendorID);
        } else {
            localAvp = new Float64(code);
        }
        // Double.parseDouble also accepts forms like "1e3" or "NaN". Any failure becomes a plain
        // Exception naming the AVP code, with only the original message kept.
        try {
            double doubleValue = Double.parseDouble(value);
            localAvp.setValue(doubleValue);
            return localAvp;
        } catch (Exception e) {
            throw new Exception("Error creating AVP (code: " + code + "): " + e.getMessage());
        }
    }

    public String getValue(Avp avp)
            throws Exception {
        Float64 typedAvp = new Float64(avp);
        try {
            return String.valueOf(typedAvp.getValue());
        } catch (AvpDataException e) {
            throw e;
        }
    }

    public String toString() {
        return "Float64";
    }

    public Avp createAvp(Avp avp) {
        Avp localAvp = new Float64(avp.getAvpCode(), avp.getVendorId());
        localAvp.setData(avp.getData());
        return localAvp;
    }
}
