// Stand-in for Ericsson's SCAP API: the SCAP role of the stack.
package com.ericsson.pps.diameter.api.scap;

import com.ericsson.pps.diameter.api.base.DiameterStack;
import com.ericsson.pps.diameter.rfcapi.base.avp.avpdatatypes.ApplicationId;

public final class SCAPStack {

    private SCAPStack() {
    }

    /** Client role: the stack announces base accounting (application 3) in its CER; call it before start(). */
    public static void useAsClient() {
        DiameterStack.getRfcStack().getDiameterConfig().addApplication(new ApplicationId(0, SCAPAcr.BASE_ACCOUNTING, 0));
    }
}
