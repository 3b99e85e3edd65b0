/*
 * Converts between decimal text and Integer32 AVPs through the library Integer32 type. It also
 * copies an existing AVP into a new Integer32, keeping code, vendor and data.
 */
package cmg.tools.ffs.plugins.diameter.datatypes;

import com.ericsson.pps.diameter.rfcapi.base.avp.Avp;
import com.ericsson.pps.diameter.rfcapi.base.avp.AvpDataException;
import com.ericsson.pps.diameter.rfcapi.base.avp.avpdatatypes.Integer32;

public class DatatypeInteger32 implements Datatype {
    public String getValue(Avp avp)
            throws Exception {
        Integer32 typedAvp = new Integer32(avp);
        try {
            // Decoding errors from the library reach the caller unchanged as AvpDataException.
            return String.valueOf(typedAvp.getValue());
        } catch (AvpDataException e) {
            throw e;
        }
    }

    public Avp createAvp(int code, int vendorID, String value)
            throws Exception {
        Integer32 localAvp;
        if (0 < vendorID) {
            localAvp = new Integer32(code, vendorID);
        } else {
            localAvp = new Integer32(code);
        }
        // Integer.parseInt rejects anything outside the int range, so "2147483648" fails here. It
        // is rethrown as a plain Exception carrying the AVP code and the original message.
        try {
            int intValue = Integer.parseInt(value);
            localAvp.setValue(intValue);
            return localAvp;
        } catch (Exception e) {
            throw new Exception("Error creating AVP (code: " + code + "): " + e.getMessage());
        }
    }

    public String toString() {
        return "Integer32";
    }

    public Avp createAvp(Avp avp) {
        Avp localAvp = new Integer32(avp.getAvpCode(), avp.getVendorId());
        localAvp.setData(avp.getData());
        return localAvp;
    }
}
