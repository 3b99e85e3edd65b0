// Stand-in for Ericsson's SCAP API: the exception start() throws for an own Diameter URI with an unsupported transport.
package com.ericsson.pps.diameter.api.base;

public class UnknownServiceException extends Exception {

    public UnknownServiceException(String message) {
        super(message);
    }
}
