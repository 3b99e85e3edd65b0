// Stand-in for Ericsson's Diameter RFC API stack: a Diameter answer (R-bit clear) with its Result-Code.
package com.ericsson.pps.diameter.rfcapi.base.message;

import com.ericsson.pps.diameter.rfcapi.base.avp.Avp;
import com.ericsson.pps.diameter.rfcapi.base.avp.AvpDataException;
import com.ericsson.pps.diameter.rfcapi.base.avp.avpdatatypes.Unsigned32;

public class DiameterAnswer extends DiameterMessage {
    private static final long serialVersionUID = 1L;

    DiameterAnswer() {
        super(0, 0, 0);
    }

    /** The answer to the request: same command, application and ids, with a Result-Code AVP (E-bit for 3xxx). */
    public DiameterAnswer(DiameterRequest request, long resultCode) {
        super(request.flags & FLAG_P | (resultCode >= 3000 && resultCode < 4000 ? FLAG_E : 0),
                request.getCommandCode(), request.getApplicationId());
        setHopByHopId(request.getHopByHopId());
        setEndToEndId(request.getEndToEndId());
        Unsigned32 resultCodeAvp = new Unsigned32(268);
        resultCodeAvp.setMBit(true);
        resultCodeAvp.setValue(resultCode);
        add(resultCodeAvp);
    }

    /** The Result-Code; throws when the answer has none. */
    public int getResultCode() throws AvpDataException {
        Avp resultCode = getAvp(268, 0);
        if (resultCode == null) {
            throw new AvpDataException("The answer has no Result-Code AVP");
        }
        return resultCode.getAsInt();
    }
}
