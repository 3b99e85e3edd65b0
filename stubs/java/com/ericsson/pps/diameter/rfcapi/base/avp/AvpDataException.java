// Stand-in for Ericsson's Diameter RFC API stack: AVP data that does not fit the asked type.
package com.ericsson.pps.diameter.rfcapi.base.avp;

public class AvpDataException extends Exception {
    private static final long serialVersionUID = 1L;

    public AvpDataException(String message) {
        super(message);
    }
}
