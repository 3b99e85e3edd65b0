// Stand-in for Ericsson's SCAP API: an AVP, kept as the rfcapi AVP that goes on the wire.
package com.ericsson.pps.diameter.api.base;

import com.ericsson.pps.diameter.rfcapi.base.avp.AvpDataException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Avp {

    private final com.ericsson.pps.diameter.rfcapi.base.avp.Avp avp;

    public Avp(int code, int vendorId) {
        this(new com.ericsson.pps.diameter.rfcapi.base.avp.Avp(code, vendorId));
    }

    /** Wraps an rfcapi AVP (used for sending and for received answers). */
    public Avp(com.ericsson.pps.diameter.rfcapi.base.avp.Avp avp) {
        this.avp = avp;
    }

    /** The rfcapi AVP behind this one. */
    public com.ericsson.pps.diameter.rfcapi.base.avp.Avp getRfcAvp() {
        return avp;
    }

    public int getAvpCode() {
        return avp.getAvpCode();
    }

    public void setMBit(boolean mBit) {
        avp.setMBit(mBit);
    }

    public void setData(String value) {
        avp.setData(value.getBytes(StandardCharsets.UTF_8));
    }

    /** Integer32, Unsigned32 and Enumerated: 4 bytes. */
    public void setData(int value) {
        avp.setData(ByteBuffer.allocate(4).putInt(value).array());
    }

    /** Integer64 and Unsigned64: 8 bytes. */
    public void setData(long value) {
        avp.setData(ByteBuffer.allocate(8).putLong(value).array());
    }

    public String getAsUTF8String() {
        return new String(avp.getData(), StandardCharsets.UTF_8);
    }

    public int getAsInt() {
        return ByteBuffer.wrap(avp.getData()).getInt();
    }

    /** 8 bytes as a signed long, 4 bytes as an unsigned 32-bit value. */
    public long getAsLong() {
        byte[] data = avp.getData();
        return data.length == 4 ? ByteBuffer.wrap(data).getInt() & 0xFFFFFFFFL : ByteBuffer.wrap(data).getLong();
    }

    /** The sub-AVPs of a grouped AVP. */
    public List<Avp> getDataAsGroup() throws AvpDataException {
        List<Avp> group = new ArrayList<>();
        for (com.ericsson.pps.diameter.rfcapi.base.avp.Avp sub : avp.getDataAsGroup()) {
            group.add(new Avp(sub));
        }
        return group;
    }

    @Override
    public String toString() {
        return avp.toString();
    }
}
