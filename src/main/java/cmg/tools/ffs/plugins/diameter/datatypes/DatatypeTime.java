/*
 * Builds Time AVPs from a count of seconds and prints them through the Time type's string form.
 */
package cmg.tools.ffs.plugins.diameter.datatypes;

import com.ericsson.pps.diameter.rfcapi.base.avp.Avp;
import com.ericsson.pps.diameter.rfcapi.base.avp.avpdatatypes.Time;

import java.util.Date;

public class DatatypeTime implements Datatype {
    public String getValue(Avp avp)
            throws Exception {
        return String.valueOf(new Time(avp.getData()));
    }

    public Avp createAvp(int code, int vendorID, String value)
            throws Exception {
        Avp localAvp = new Avp(code, vendorID);
        // The input counts seconds from 1970 UTC. Multiplying by 1000 gives the milliseconds Date
        // expects, so "60" becomes one minute past that start. The vendorID is passed through as
        // given, including zero.
        localAvp.setData(new Time(new Date(Long.parseLong(value) * 1000)));
        return localAvp;
    }

    public String toString() {
        return "Time";
    }

    public Avp createAvp(Avp avp) {
        Avp localAvp = new Avp(avp.getAvpCode(), avp.getVendorId());
        localAvp.setData(avp.getData());
        return localAvp;
    }
}
