// Stand-in for Ericsson's Diameter RFC API stack: the Experimental-Result AVP (297).
package com.ericsson.pps.diameter.rfcapi.base.avp;

import com.ericsson.pps.diameter.rfcapi.base.avp.avpdatatypes.Grouped;

public class ExperimentalResultAvp extends Grouped {
    public ExperimentalResultAvp() {
        super(297);
    }
}
