// Stand-in for Ericsson's SCAP API: an Accounting-Answer (ACA), read from the received rfcapi answer.
package com.ericsson.pps.diameter.api.scap;

import com.ericsson.pps.diameter.api.base.Avp;
import com.ericsson.pps.diameter.rfcapi.base.message.DiameterAnswer;

import java.util.List;

public class SCAPAca extends SCAPCommand {

    SCAPAca(DiameterAnswer answer) {
        for (com.ericsson.pps.diameter.rfcapi.base.avp.Avp avp : answer) {
            message.add(new Avp(avp));
        }
        message.setEndId(answer.getEndToEndId());
    }

    /** Result-Code (268), else the Experimental-Result-Code (298) inside Experimental-Result (297). */
    public int getResultCode() {
        Avp avp = message.getAvp(268);
        if (avp != null) {
            return avp.getAsInt();
        }
        avp = message.getAvp(297);
        if (avp != null) {
            for (Avp sub : group(avp)) {
                if (sub.getAvpCode() == 298) {
                    return sub.getAsInt();
                }
            }
        }
        throw new IllegalStateException("The answer has no Result-Code");
    }

    /** Granted-Service-Unit (602) AVPs, null when none. */
    public List<Unit> getGrantedServiceUnitList() {
        return units(602);
    }
}
