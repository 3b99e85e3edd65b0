/*
 * Converts between text and OctetString AVPs. getValue always prints the bytes as "0x" followed by
 * hex from ByteHelper, and createAvp accepts that form as well as plain text.
 */
package cmg.tools.ffs.plugins.diameter.datatypes;

import cmg.tools.ffs.util.ByteHelper;

import com.ericsson.pps.diameter.rfcapi.base.avp.Avp;
import com.ericsson.pps.diameter.rfcapi.base.avp.avpdatatypes.OctetString;

public class DatatypeOctetString implements Datatype {
    public String getValue(Avp avp)
            throws Exception {
        OctetString typedAvp = new OctetString(avp);
        byte[] value = typedAvp.getValue();
        return "0x" + ByteHelper.bytesToHex(value);
    }

    public Avp createAvp(int code, int vendorID, String value)
            throws Exception {
        OctetString localAvp;
        if (0 < vendorID) {
            localAvp = new OctetString(code, vendorID);
        } else {
            localAvp = new OctetString(code);
        }
        // The prefix test is case-sensitive, so "0X41" is stored as its four characters, and any
        // plain text that starts with "0x" is read as hex. Text without the prefix becomes bytes
        // in the platform default charset.
        if (value.startsWith("0x")) {
            localAvp.setValue(ByteHelper.hexToBytes(value.substring(2)));
        } else {
            localAvp.setValue(value.getBytes());
        }
        return localAvp;
    }

    public String toString() {
        return "OctetString";
    }

    public Avp createAvp(Avp avp) {
        Avp localAvp = new OctetString(avp.getAvpCode(), avp.getVendorId());
        localAvp.setData(avp.getData());
        return localAvp;
    }
}
