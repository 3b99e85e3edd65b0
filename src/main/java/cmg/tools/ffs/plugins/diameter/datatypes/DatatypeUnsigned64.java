/*
 * Converts between decimal text and Unsigned64 AVPs through the library Unsigned64 type. It also
 * copies an existing AVP into a new Unsigned64 with the same code, vendor and data.
 */
package cmg.tools.ffs.plugins.diameter.datatypes;

import com.ericsson.pps.diameter.rfcapi.base.avp.Avp;
import com.ericsson.pps.diameter.rfcapi.base.avp.AvpDataException;
import com.ericsson.pps.diameter.rfcapi.base.avp.avpdatatypes.Unsigned64;

import java.math.BigInteger;

public class DatatypeUnsigned64 implements Datatype {
    public String getValue(Avp avp)
            throws Exception {
        Unsigned64 typedAvp = new Unsigned64(avp);
        try {
            return String.valueOf(typedAvp.getValue());
        } catch (AvpDataException e) {
            throw e;
        }
    }

    public Avp createAvp(int code, int vendorID, String value)
            throws Exception {
        Unsigned64 localAvp;
        // A vendorID above zero picks the vendor constructor; zero or below builds the AVP with
        // its code only.
        if (0 < vendorID) {
            localAvp = new Unsigned64(code, vendorID);
        } else {
            localAvp = new Unsigned64(code);
        }
        try {
            // BigInteger accepts any number of decimal digits with an optional sign. So
            // "18446744073709551615", which is beyond the long range, parses, and this method adds
            // no range check. Non-numeric text is rewrapped with the AVP code.
            BigInteger bigintValue = new BigInteger(value);
            localAvp.setValue(bigintValue);
            return localAvp;
        } catch (Exception e) {
            throw new Exception("Error creating AVP (code: " + code + "): " + e.getMessage());
        }
    }

    public String toString() {
        return "Unsigned64";
    }

    public Avp createAvp(Avp avp) {
        Avp localAvp = new Unsigned64(avp.getAvpCode(), avp.getVendorId());
        localAvp.setData(avp.getData());
        return localAvp;
    }
}
