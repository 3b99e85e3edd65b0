// Stand-in for Ericsson's Diameter RFC API stack: the Address data format (2-byte family, then the address).
package com.ericsson.pps.diameter.rfcapi.base.avp.avpdatatypes;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

public class IPAddress {
    private final InetAddress address;

    private IPAddress(InetAddress address) {
        this.address = address;
    }

    /** From Address data: family 1 (IPv4, 4 bytes) or 2 (IPv6, 16 bytes). */
    public static IPAddress createAddress(byte[] data) {
        int family = data != null && data.length >= 2 ? (data[0] & 0xFF) << 8 | data[1] & 0xFF : -1;
        int length = family == 1 ? 4 : family == 2 ? 16 : -1;
        if (length < 0 || data.length != length + 2) {
            throw new IllegalArgumentException("Not an IPv4 or IPv6 Address: " + Arrays.toString(data));
        }
        try {
            return new IPAddress(InetAddress.getByAddress(Arrays.copyOfRange(data, 2, data.length)));
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** Address data (family and address) of an IP address. */
    public static byte[] toData(InetAddress address) {
        byte[] bytes = address.getAddress();
        byte[] data = new byte[bytes.length + 2];
        data[1] = (byte) (bytes.length == 4 ? 1 : 2);
        System.arraycopy(bytes, 0, data, 2, bytes.length);
        return data;
    }

    public InetAddress getIPAddress() {
        return address;
    }

    @Override
    public String toString() {
        return address.getHostAddress();
    }
}
