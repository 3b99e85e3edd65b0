// Stand-in for Ericsson's Diameter RFC API stack: an AVP (code, V/M/P flags, vendor id, data) and its wire format.
package com.ericsson.pps.diameter.rfcapi.base.avp;

import com.ericsson.pps.diameter.rfcapi.base.avp.avpdatatypes.Time;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Avp {
    private static final int FLAG_V = 0x80;
    private static final int FLAG_M = 0x40;
    private static final int FLAG_P = 0x20;

    private final int code;
    private final int vendorId;
    private boolean mBit;
    private boolean pBit;
    private byte[] data = new byte[0];

    public Avp(int code) {
        this(code, 0);
    }

    /** Vendor id 0 means no vendor (no V-bit). */
    public Avp(int code, int vendorId) {
        this.code = code;
        this.vendorId = vendorId;
    }

    /** A copy of another AVP, for the typed views of it. */
    protected Avp(Avp other) {
        this(other.code, other.vendorId);
        mBit = other.mBit;
        pBit = other.pBit;
        data = other.data;
    }

    public int getAvpCode() {
        return code;
    }

    public int getVendorId() {
        return vendorId;
    }

    public boolean getMBit() {
        return mBit;
    }

    public void setMBit(boolean mBit) {
        this.mBit = mBit;
    }

    public boolean getPBit() {
        return pBit;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data == null ? new byte[0] : data;
    }

    public void setData(Time time) {
        setData(time.getData());
    }

    /** The data parsed as the AVPs of a Grouped AVP. */
    public List<Avp> getDataAsGroup() throws AvpDataException {
        return decode(data, 0, data.length);
    }

    /** Appends the encoded AVP to the data. */
    public void addSubAvp(Avp avp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(data, 0, data.length);
        avp.encode(out);
        data = out.toByteArray();
    }

    public int getAsInt() throws AvpDataException {
        return ByteBuffer.wrap(getData(4, "a 32-bit integer")).getInt();
    }

    public String getAsUTF8String() throws AvpDataException {
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)).toString();
        } catch (CharacterCodingException e) {
            throw new AvpDataException("The data of AVP " + code + " is not UTF-8");
        }
    }

    /** The data, checked to have the length that the type needs. */
    protected byte[] getData(int length, String type) throws AvpDataException {
        if (data.length != length) {
            throw new AvpDataException("AVP " + code + " has " + data.length + " bytes of data, " + type + " needs " + length);
        }
        return data;
    }

    /** Writes the AVP in wire format, padded to 4 bytes. */
    public void encode(ByteArrayOutputStream out) {
        int headerLength = vendorId != 0 ? 12 : 8;
        int flags = (vendorId != 0 ? FLAG_V : 0) | (mBit ? FLAG_M : 0) | (pBit ? FLAG_P : 0);
        ByteBuffer header = ByteBuffer.allocate(headerLength).putInt(code).putInt(flags << 24 | (headerLength + data.length));
        if (vendorId != 0) {
            header.putInt(vendorId);
        }
        out.write(header.array(), 0, headerLength);
        out.write(data, 0, data.length);
        out.write(new byte[4], 0, (4 - data.length % 4) % 4);
    }

    /** Reads the AVPs in buffer[offset, end). */
    public static List<Avp> decode(byte[] buffer, int offset, int end) throws AvpDataException {
        List<Avp> avps = new ArrayList<Avp>();
        ByteBuffer in = ByteBuffer.wrap(buffer);
        while (offset < end) {
            if (end - offset < 8) {
                throw new AvpDataException("Truncated AVP header at offset " + offset);
            }
            int code = in.getInt(offset);
            int flags = in.get(offset + 4) & 0xFF;
            int length = in.getInt(offset + 4) & 0xFFFFFF;
            int headerLength = (flags & FLAG_V) != 0 ? 12 : 8;
            if (length < headerLength || length > end - offset) {
                throw new AvpDataException("AVP " + code + " has a bad length " + length);
            }
            Avp avp = new Avp(code, headerLength == 12 ? in.getInt(offset + 8) : 0);
            avp.mBit = (flags & FLAG_M) != 0;
            avp.pBit = (flags & FLAG_P) != 0;
            avp.data = Arrays.copyOfRange(buffer, offset + headerLength, offset + length);
            avps.add(avp);
            offset += (length + 3) & ~3;
        }
        return avps;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("AVP[code=").append(code);
        if (vendorId != 0) {
            sb.append(", vendor-id=").append(vendorId);
        }
        sb.append(", M=").append(mBit).append(", P=").append(pBit).append(", data=0x");
        boolean printable = data.length > 0;
        for (byte b : data) {
            sb.append(String.format("%02x", b));
            printable &= b >= 0x20 && b < 0x7f;
        }
        if (printable) {
            sb.append(" \"").append(new String(data, StandardCharsets.US_ASCII)).append('"');
        }
        return sb.append(']').toString();
    }
}
