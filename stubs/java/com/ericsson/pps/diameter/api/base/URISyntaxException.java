// Stand-in for Ericsson's SCAP API: the exception start() throws for a malformed own Diameter URI.
package com.ericsson.pps.diameter.api.base;

public class URISyntaxException extends Exception {

    public URISyntaxException(String message) {
        super(message);
    }
}
