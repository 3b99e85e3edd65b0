/*
 * Converts between dotted IPv4 text and Address AVPs, and copies existing AVPs into a plain Avp
 * with the same code, vendor and data. createAvp(int,int,String) checks the text through
 * IPv4AddressToBytes and stores the returned bytes as raw AVP data. getValue hands the raw data to
 * the library IPAddress type and prints its host address.
 */
package cmg.tools.ffs.plugins.diameter.datatypes;

import com.ericsson.pps.diameter.rfcapi.base.avp.Avp;
import com.ericsson.pps.diameter.rfcapi.base.avp.avpdatatypes.IPAddress;

import java.util.regex.Pattern;

public class DatatypeAddress implements Datatype {
    static final Pattern IPV4_MATCH_PATTERN = Pattern.compile("[0-9]{1,3}(\\.[0-9]{1,3}){3}");
    static final Pattern IPV4_SPLIT_PATTERN = Pattern.compile("\\.");

    public String getValue(Avp avp) {
        IPAddress typedAvp = IPAddress.createAddress(avp.getData());
        return typedAvp.getIPAddress().getHostAddress();
    }

    public Avp createAvp(int code, int vendorID, String value) throws Exception {
        byte[] theAddress = IPv4AddressToBytes(value);
        Avp localAvp = new Avp(code, vendorID);
        localAvp.setData(theAddress);
        return localAvp;
    }

    private static byte[] IPv4AddressToBytes(String address) throws NumberFormatException {
        if (!IPV4_MATCH_PATTERN.matcher(address).matches()) {
            throw new NumberFormatException("Not an IPv4 Address \"" + address + "\"");
        }
        // The limit of -1 keeps empty trailing parts in the count, though after the regex match
        // there are always four parts.
        String[] parts = IPV4_SPLIT_PATTERN.split(address, -1);
        if (parts.length != 4) {
            throw new NumberFormatException("Bad number of bytes in " +
                    "IPv4 Address \"" + address + "\" [" + parts.length + ']');
        }
        byte[] ipv4bytes = new byte[6];
        // The first two bytes hold the address family; IPv4 is 1
        ipv4bytes[0] = 0;
        ipv4bytes[1] = 1;
        for (int i = 0; i < 4; i++) {
            int byteValue = Integer.parseInt(parts[i]);
            // A bit set above the low eight means the part exceeds 255, e.g. 256 & ~0xff is 0x100.
            if ((byteValue & ~0xff) != 0) {
                throw new NumberFormatException("Illegal byte value in " +
                        "IPv4 Address \"" + address + "\": " + byteValue);
            }
            ipv4bytes[i + 2] = (byte) (byteValue & 0xff);
        }
        return ipv4bytes;
    }

    public String toString() {
        return "Address";
    }

    public Avp createAvp(Avp avp) {
        Avp localAvp = new Avp(avp.getAvpCode(), avp.getVendorId());
        localAvp.setData(avp.getData());
        return localAvp;
    }
}
