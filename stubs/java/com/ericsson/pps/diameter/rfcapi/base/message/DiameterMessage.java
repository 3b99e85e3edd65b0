// Stand-in for Ericsson's Diameter RFC API stack: a Diameter message, its header and its list of AVPs.
package com.ericsson.pps.diameter.rfcapi.base.message;

import com.ericsson.pps.diameter.rfcapi.base.avp.Avp;
import com.ericsson.pps.diameter.rfcapi.base.avp.AvpDataException;
import com.ericsson.pps.diameter.rfcapi.base.avp.avpdatatypes.OctetString;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class DiameterMessage extends ArrayList<Avp> {
    private static final long serialVersionUID = 1L;
    static final int FLAG_R = 0x80;
    static final int FLAG_P = 0x40;
    static final int FLAG_E = 0x20;

    int flags;
    private int commandCode;
    private int applicationId;
    private int hopByHopId;
    private int endToEndId;

    DiameterMessage(int flags, int commandCode, int applicationId) {
        this.flags = flags;
        this.commandCode = commandCode;
        this.applicationId = applicationId;
    }

    public DiameterMessage getDiameterMessage() {
        return this;
    }

    public void setProxiableBit(boolean proxiable) {
        flags = proxiable ? flags | FLAG_P : flags & ~FLAG_P;
    }

    public boolean isRequest() {
        return (flags & FLAG_R) != 0;
    }

    public int getCommandCode() {
        return commandCode;
    }

    public int getApplicationId() {
        return applicationId;
    }

    public int getHopByHopId() {
        return hopByHopId;
    }

    /** Set by the stack when it sends a request. */
    public void setHopByHopId(int hopByHopId) {
        this.hopByHopId = hopByHopId;
    }

    public int getEndToEndId() {
        return endToEndId;
    }

    public void setEndToEndId(int endToEndId) {
        this.endToEndId = endToEndId;
    }

    /** The first AVP with the code, of any vendor. */
    public Avp getAvp(int code) {
        for (Avp avp : this) {
            if (avp != null && avp.getAvpCode() == code) {
                return avp;
            }
        }
        return null;
    }

    public Avp getAvp(int code, int vendorId) {
        for (Avp avp : this) {
            if (avp != null && avp.getAvpCode() == code && avp.getVendorId() == vendorId) {
                return avp;
            }
        }
        return null;
    }

    /** The first AVP with the code and vendor of the template. */
    public Avp getAvp(Avp template) {
        return getAvp(template.getAvpCode(), template.getVendorId());
    }

    public List<Avp> getAvps() {
        return this;
    }

    /** Sets or replaces a DiameterIdentity AVP (vendor 0, M-bit). */
    protected void setIdentity(int code, String value) {
        OctetString avp = new OctetString(code);
        avp.setMBit(true);
        avp.setValue(value.getBytes(StandardCharsets.UTF_8));
        Avp old = getAvp(code, 0);
        if (old != null) {
            set(indexOf(old), avp);
        } else {
            add(avp);
        }
    }

    /** The message in wire format. */
    public byte[] encode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[20], 0, 20);
        for (Avp avp : this) {
            if (avp != null) {
                avp.encode(out);
            }
        }
        byte[] bytes = out.toByteArray();
        ByteBuffer.wrap(bytes).putInt(1 << 24 | bytes.length).putInt(flags << 24 | commandCode & 0xFFFFFF)
                .putInt(applicationId).putInt(hopByHopId).putInt(endToEndId);
        return bytes;
    }

    /** Reads a whole message (header already checked: version 1, length). */
    public static DiameterMessage decode(byte[] bytes) throws AvpDataException {
        ByteBuffer in = ByteBuffer.wrap(bytes);
        int flags = in.get(4) & 0xFF;
        DiameterMessage message = (flags & FLAG_R) != 0 ? new DiameterRequest(null, 0, 0) : new DiameterAnswer();
        message.flags = flags;
        message.commandCode = in.getInt(4) & 0xFFFFFF;
        message.applicationId = in.getInt(8);
        message.hopByHopId = in.getInt(12);
        message.endToEndId = in.getInt(16);
        message.addAll(Avp.decode(bytes, 20, bytes.length));
        return message;
    }

    // Messages are keys by identity (a request maps to its waiting item)
    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return String.format("%s[command=%d, application=%d, flags=0x%02x, hop-by-hop=0x%08x, end-to-end=0x%08x, avps=%s]",
                getClass().getSimpleName(), commandCode, applicationId, flags, hopByHopId, endToEndId, super.toString());
    }
}
