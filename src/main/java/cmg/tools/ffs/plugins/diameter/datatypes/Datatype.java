/*
 * Contract for turning an AVP's contents into a string and for building AVPs from values or other
 * AVPs.
 */
package cmg.tools.ffs.plugins.diameter.datatypes;

import com.ericsson.pps.diameter.rfcapi.base.avp.Avp;

public interface Datatype {
    public String getValue(Avp avp) throws Exception;

    public Avp createAvp(int code, int vendorID, String value)
            throws Exception;

    public Avp createAvp(Avp avp);
}
