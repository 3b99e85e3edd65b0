// Stand-in for Ericsson's Diameter RFC API stack: an application id that already has a request listener.
package com.ericsson.pps.diameter.rfcapi.base;

public class ApplicationAlreadyInUseException extends Exception {
    private static final long serialVersionUID = 1L;

    public ApplicationAlreadyInUseException(String message) {
        super(message);
    }
}
