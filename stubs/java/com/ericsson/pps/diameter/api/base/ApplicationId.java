// Stand-in for Ericsson's SCAP API: a Diameter application id (vendor, accounting, authorization).
package com.ericsson.pps.diameter.api.base;

public class ApplicationId {

    private final int vendorId;
    private final int acctAppId;
    private final int authAppId;

    public ApplicationId(int vendorId, int acctAppId, int authAppId) {
        this.vendorId = vendorId;
        this.acctAppId = acctAppId;
        this.authAppId = authAppId;
    }

    public int getVendorId() {
        return vendorId;
    }

    public int getAcctAppId() {
        return acctAppId;
    }

    public int getAuthAppId() {
        return authAppId;
    }
}
