// Stand-in for Ericsson's Diameter RFC API stack: the Time data format (NTP seconds since 1900).
package com.ericsson.pps.diameter.rfcapi.base.avp.avpdatatypes;

import java.nio.ByteBuffer;
import java.util.Date;

public class Time {
    // Seconds from 1900-01-01 to 1970-01-01
    private static final long NTP_OFFSET = 2208988800L;
    private final long ntpSeconds;

    /** From the 4 bytes of a Time AVP. */
    public Time(byte[] data) {
        if (data == null || data.length != 4) {
            throw new IllegalArgumentException("Time data needs 4 bytes");
        }
        ntpSeconds = ByteBuffer.wrap(data).getInt() & 0xFFFFFFFFL;
    }

    public Time(Date date) {
        ntpSeconds = (date.getTime() / 1000 + NTP_OFFSET) & 0xFFFFFFFFL;
    }

    public Date getDate() {
        // RFC 6733 4.3.1: values with the top bit clear are after the 2036 wrap
        long seconds = ntpSeconds < 0x80000000L ? ntpSeconds + 0x100000000L : ntpSeconds;
        return new Date((seconds - NTP_OFFSET) * 1000);
    }

    /** The 4 bytes of a Time AVP. */
    public byte[] getData() {
        return ByteBuffer.allocate(4).putInt((int) ntpSeconds).array();
    }

    @Override
    public String toString() {
        return getDate().toInstant().toString();
    }
}
