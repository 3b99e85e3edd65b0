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
        long parseLong = Long.parseLong(value);
        Date date = new Date(parseLong * 1000);
        Time time = new Time(date);
        localAvp.setData(time);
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
