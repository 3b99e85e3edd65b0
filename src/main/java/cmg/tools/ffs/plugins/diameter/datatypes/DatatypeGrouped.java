/*
 * Handles Grouped AVPs, which have no string form: reading yields null, and building ignores the
 * string value.
 */
package cmg.tools.ffs.plugins.diameter.datatypes;

import com.ericsson.pps.diameter.rfcapi.base.avp.Avp;
import com.ericsson.pps.diameter.rfcapi.base.avp.avpdatatypes.Grouped;

public class DatatypeGrouped implements Datatype {
    public String getValue(Avp avp) {
        return null;
    }

    public Avp createAvp(int code, int vendorID, String value) {
        // A vendor ID of zero or less builds the AVP without a vendor ID.
        return 0 < vendorID ? new Grouped(code, vendorID) : new Grouped(code);
    }

    public String toString() {
        return "Grouped";
    }

    public Avp createAvp(Avp avp) {
        // Unlike the other createAvp, this passes the vendor ID through unchecked.
        Avp localAvp = new Grouped(avp.getAvpCode(), avp.getVendorId());
        localAvp.setData(avp.getData());
        return localAvp;
    }
}
