// Stand-in for Ericsson's SCAP API: a Service-Parameter-Info (type and value).
package com.ericsson.pps.diameter.api.scap;

public class ServiceParameterInfo {

    private final int type;
    private final String value;

    public ServiceParameterInfo(int type, String value) {
        this.type = type;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
