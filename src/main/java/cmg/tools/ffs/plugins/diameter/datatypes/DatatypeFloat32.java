/*
 * Converts between decimal text and Float32 AVPs through the library Float32 type. It also copies
 * an existing AVP into a new Float32 with the same code, vendor and data.
 */
package cmg.tools.ffs.plugins.diameter.datatypes;

import com.ericsson.pps.diameter.rfcapi.base.avp.Avp;
import com.ericsson.pps.diameter.rfcapi.base.avp.AvpDataException;
import com.ericsson.pps.diameter.rfcapi.base.avp.avpdatatypes.Float32;

public class DatatypeFloat32 implements Datatype {
    public Avp createAvp(int code, int vendorID, String value)
            throws Exception {
        Float32 localAvp;
        if (0 < vendorID) {
            localAvp = new Float32(code, vendorID);
        } else {
            localAvp = new Float32(code);
        }
        // Parse failures, such as "1,5", are rethrown as a plain Exception that adds the AVP code
        // and keeps only the original message.
        try {
            float floatValue = Float.parseFloat(value);
            localAvp.setValue(floatValue);
            return localAvp;
        } catch (Exception e) {
            throw new Exception("Error creating AVP (code: " + code + "): " + e.getMessage());
        }
    }

    public String getValue(Avp avp)
            throws Exception {
        Float32 typedAvp = new Float32(avp);
        try {
            // String.valueOf prints the float in Java's own form, e.g. "1.5" or "1.0E10".
            return String.valueOf(typedAvp.getValue());
        } catch (AvpDataException e) {
            throw e;
        }
    }

    public String toString() {
        return "Float32";
    }

    public Avp createAvp(Avp avp) {
        Avp localAvp = new Float32(avp.getAvpCode(), avp.getVendorId());
        localAvp.setData(avp.getData());
        return localAvp;
    }
}
