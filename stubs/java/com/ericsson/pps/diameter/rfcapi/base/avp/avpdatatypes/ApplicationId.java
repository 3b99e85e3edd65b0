// Stand-in for Ericsson's Diameter RFC API stack: an application the node supports (vendor, accounting, auth ids).
package com.ericsson.pps.diameter.rfcapi.base.avp.avpdatatypes;

public class ApplicationId {
    private final int vendorId;
    private final int acctApplicationId;
    private final int authApplicationId;

    public ApplicationId(int vendorId, int acctApplicationId, int authApplicationId) {
        this.vendorId = vendorId;
        this.acctApplicationId = acctApplicationId;
        this.authApplicationId = authApplicationId;
    }

    public int getVendorId() {
        return vendorId;
    }

    public int getAcctApplicationId() {
        return acctApplicationId;
    }

    public int getAuthApplicationId() {
        return authApplicationId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ApplicationId && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return "ApplicationId[Vendor-Id=" + vendorId + ", Acct-Application-Id=" + acctApplicationId
                + ", Auth-Application-Id=" + authApplicationId + "]";
    }
}
