/*
 * Converts between Java strings and UTF8String AVPs through the library UTF8String type. It also
 * copies an existing AVP into a UTF8String, keeping code, vendor and data.
 */
package cmg.tools.ffs.plugins.diameter.datatypes;

import com.ericsson.pps.diameter.rfcapi.base.avp.Avp;
import com.ericsson.pps.diameter.rfcapi.base.avp.AvpDataException;
import com.ericsson.pps.diameter.rfcapi.base.avp.avpdatatypes.UTF8String;

public class DatatypeUTF8String implements Datatype {
    public String getValue(Avp avp)
            throws Exception {
        UTF8String typedAvp = new UTF8String(avp);
        try {
            return String.valueOf(typedAvp.getValue());
        } catch (AvpDataException e) {
            throw e;
        }
    }

    public Avp createAvp(int code, int vendorID, String value)
            throws Exception {
        UTF8String localAvp;
        // A vendorID above zero selects the vendor constructor; zero or negative leaves the vendor
        // out.
        if (0 < vendorID) {
            localAvp = new UTF8String(code, vendorID);
        } else {
            localAvp = new UTF8String(code);
        }
        // The text is passed on as it is, with no parsing. Any failure in setValue is rethrown as
        // a plain Exception that names the AVP code and keeps only the original message.
        try {
            localAvp.setValue(value);
            return localAvp;
        } catch (Exception e) {
            throw new Exception("Error creating AVP (code: " + code + "): " + e.getMessage());
        }
    }

    public String toString() {
        return "UTF8-String";
    }

    public Avp createAvp(Avp avp) {
        Avp localAvp = new UTF8String(avp.getAvpCode(), avp.getVendorId());
        localAvp.setData(avp.getData());
        return localAvp;
    }
}
