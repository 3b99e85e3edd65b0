// Stand-in for Ericsson's SCAP API: the base of the SCAP messages, reading and building the AVPs of its Diameter message.
package com.ericsson.pps.diameter.api.scap;

import com.ericsson.pps.diameter.api.base.Avp;
import com.ericsson.pps.diameter.api.base.DiameterMessage;
import com.ericsson.pps.diameter.rfcapi.base.avp.AvpDataException;

import java.util.ArrayList;
import java.util.List;

public abstract class SCAPCommand {

    DiameterMessage message = new DiameterMessage();

    public DiameterMessage getDiameterMessage() {
        return message;
    }

    public String getSessionId() {
        return string(263);
    }

    /** Subscription-Id (553 {554 data, 555 type}), null when absent. */
    public SubscriptionId getSubscriptionId() {
        return subscriptionId(553);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + message;
    }

    /** A UTF8String AVP's value, null when absent. */
    String string(int code) {
        Avp avp = message.getAvp(code);
        return avp == null ? null : avp.getAsUTF8String();
    }

    /** An Integer32/Unsigned32/Enumerated AVP's value, 0 when absent. */
    int integer(int code) {
        Avp avp = message.getAvp(code);
        return avp == null ? 0 : avp.getAsInt();
    }

    SubscriptionId subscriptionId(int code) {
        Avp avp = message.getAvp(code);
        if (avp == null) {
            return null;
        }
        String data = null;
        int type = -1;
        for (Avp sub : group(avp)) {
            if (sub.getAvpCode() == 554) {
                data = sub.getAsUTF8String();
            } else if (sub.getAvpCode() == 555) {
                type = sub.getAsInt();
            }
        }
        return new SubscriptionId(data, type);
    }

    /** The units of every AVP with this code ({611 type, 612 {617 digits, 616 exponent}, 544 currency}), null when none. */
    List<Unit> units(int code) {
        List<Unit> units = new ArrayList<>();
        for (Avp avp : message.getAvps()) {
            if (avp.getAvpCode() != code) {
                continue;
            }
            int type = -1;
            int currency = -1;
            long digits = 0;
            int exponent = 0;
            for (Avp sub : group(avp)) {
                if (sub.getAvpCode() == 611) {
                    type = sub.getAsInt();
                } else if (sub.getAvpCode() == 544) {
                    currency = sub.getAsInt();
                } else if (sub.getAvpCode() == 612) {
                    for (Avp value : group(sub)) {
                        if (value.getAvpCode() == 617) {
                            digits = value.getAsLong();
                        } else if (value.getAvpCode() == 616) {
                            exponent = value.getAsInt();
                        }
                    }
                }
            }
            units.add(new Unit(type, new UnitValue(digits, exponent), currency));
        }
        return units.isEmpty() ? null : units;
    }

    static List<Avp> group(Avp avp) {
        try {
            return avp.getDataAsGroup();
        } catch (AvpDataException e) {
            throw new IllegalArgumentException("AVP " + avp.getAvpCode() + " is not a valid grouped AVP", e);
        }
    }

    /** A vendor-0 AVP with the M bit: String as UTF-8, Integer as 4 bytes, Long as 8 bytes. */
    static Avp avp(int code, Object value) {
        Avp avp = new Avp(code, 0);
        if (value instanceof Long) {
            avp.setData((Long) value);
        } else if (value instanceof Integer) {
            avp.setData((Integer) value);
        } else {
            avp.setData(String.valueOf(value));
        }
        avp.setMBit(true);
        return avp;
    }

    static Avp grouped(int code, Avp... subs) {
        com.ericsson.pps.diameter.rfcapi.base.avp.Avp group = new com.ericsson.pps.diameter.rfcapi.base.avp.Avp(code, 0);
        group.setMBit(true);
        for (Avp sub : subs) {
            group.addSubAvp(sub.getRfcAvp());
        }
        return new Avp(group);
    }
}
