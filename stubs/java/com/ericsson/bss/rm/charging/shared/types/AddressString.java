// Stand-in for Ericsson's charging serializer: a telephony address (digits with a nature of address).
package com.ericsson.bss.rm.charging.shared.types;

public class AddressString {

    public enum AddressStringType {
        UNKNOWN, INTERNATIONAL, NATIONAL, NETWORK_SPECIFIC, SUBSCRIBER, ABBREVIATED
    }

    private final AddressStringType type;
    private final String address;

    public AddressString(AddressStringType type, String address) {
        this.type = type;
        this.address = address;
    }

    public AddressStringType getType() {
        return type;
    }

    public String getAddress() {
        return address;
    }
}
