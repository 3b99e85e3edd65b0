/*
 * Converts between decimal text and Unsigned32 AVPs through the library Unsigned32 type. It also
 * copies an existing AVP into a new Unsigned32 with the same code, vendor and data.
 */
package cmg.tools.ffs.plugins.diameter.datatypes;

import com.ericsson.pps.diameter.rfcapi.base.avp.Avp;
import com.ericsson.pps.diameter.rfcapi.base.avp.AvpDataException;
import com.ericsson.pps.diameter.rfcapi.base.avp.avpdatatypes.Unsigned32;

public class DatatypeUnsigned32 implements Datatype {
    public String getValue(Avp avp)
            throws Exception {
        Unsigned32 typedAvp = new Unsigned32(avp);
        try {
            return String.valueOf(typedAvp.getValue());
        } catch (AvpDataException e) {
            throw e;
        }
    }

    public Avp createAvp(int code, int vendorID, String value)
            throws Exception {
        Unsigned32 localAvp;
        // A vendorID above zero picks the vendor constructor; otherwise a code-only AVP is built.
        if (0 < vendorID) {
            localAvp = new Unsigned32(code, vendorID);
        } else {
            localAvp = new Unsigned32(code);
        }
        try {
            // Parsing into a long lets values above the int limit, up to 4294967295, be read. A
            // negative or larger number also parses here, because this method itself has no range
            // check.
            long longValue = Long.parseLong(value);
            localAvp.setValue(longValue);
            return localAvp;
        } catch (Exception e) {
            throw new Exception("Error creating AVP (code: " + code + "): " + e.getMessage());
        }
    }

    public String toString() {
        return "Unsigned32";
    }

    public Avp createAvp(Avp avp) {
        Avp localAvp = new Unsigned32(avp.getAvpCode(), avp.getVendorId());
        localAvp.setData(avp.getData());
        return localAvp;
    }
}
