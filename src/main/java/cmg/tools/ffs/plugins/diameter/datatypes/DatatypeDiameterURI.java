/*
 * Checks DiameterURI text against a regex built from optional fragments and stores it as an
 * OctetString AVP. Both createAvp(int,int,String) and getValue pass through checkPattern, so bad
 * text is rejected when an AVP is built and again when one is read.
 */
package cmg.tools.ffs.plugins.diameter.datatypes;

import com.ericsson.pps.diameter.rfcapi.base.avp.Avp;
import com.ericsson.pps.diameter.rfcapi.base.avp.avpdatatypes.OctetString;

import java.util.regex.Pattern;

public class DatatypeDiameterURI implements Datatype {
    static final String URI_PATTERN_0 = "aaa[s]?:\\/\\/[a-zA-Z0-9\\.\\-]*";
    static final String URI_PATTERN_1 = ":[0-9]*";
    static final String URI_PATTERN_2 = ";transport=((udp)|(tcp)|(sctp))";
    static final String URI_PATTERN_3 = ";protocol=((diameter)|(radius)|(tacacs\\+))";
    static final String URI_PATTERN_STRING_1 = ":";
    static final String URI_PATTERN_STRING_2 = ";transport=";
    static final String URI_PATTERN_STRING_3 = ";protocol=";

    /**
     * check the value to see that it is a valid string following
     * the DiameterURI syntax
     */
    private void checkPattern(String value)
            throws Exception {
        String patternString = URI_PATTERN_0;
        String tmpString = value;
        // Strip the scheme so that only a port separator is left to detect
        if (tmpString.startsWith("aaa:")) {
            tmpString = tmpString.substring(4);
        } else if (tmpString.startsWith("aaas:")) {
            tmpString = tmpString.substring(5);
        }
        if (tmpString.contains(URI_PATTERN_STRING_1)) {
            patternString += URI_PATTERN_1;
        }
        if (value.contains(URI_PATTERN_STRING_2)) {
            patternString += URI_PATTERN_2;
        }
        if (value.contains(URI_PATTERN_STRING_3)) {
            patternString += URI_PATTERN_3;
        }
        if (!Pattern.matches(patternString, value)) {
            throw new Exception("The string \"" + value + "\" "
                    + "does not follow the DiameterURI syntax rules.");
        }
    }

    public Avp createAvp(int code, int vendorID, String value)
            throws Exception {
        checkPattern(value);
        OctetString localAvp;
        // Any vendorID of zero or below builds the AVP without a vendor.
        if (0 < vendorID) {
            localAvp = new OctetString(code, vendorID);
        } else {
            localAvp = new OctetString(code);
        }
        localAvp.setValue(value.getBytes());
        return localAvp;
    }

    public String getValue(Avp avp)
            throws Exception {
        OctetString typedAvp = new OctetString(avp);
        // The bytes are decoded with the platform default charset, the same charset getBytes uses
        // in createAvp.
        String returnString = new String(typedAvp.getValue());
        checkPattern(returnString);
        return returnString;
    }

    public String toString() {
        return "DiameterURI";
    }

    public Avp createAvp(Avp avp) {
        Avp localAvp = new OctetString(avp.getAvpCode(), avp.getVendorId());
        localAvp.setData(avp.getData());
        return localAvp;
    }
}
