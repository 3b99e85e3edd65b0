// Stand-in for Ericsson's SCAP API: a Subscription-Id (data and type).
package com.ericsson.pps.diameter.api.scap;

public class SubscriptionId {

    private final String data;
    private final int type;

    public SubscriptionId(String data, int type) {
        this.data = data;
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public int getType() {
        return type;
    }
}
