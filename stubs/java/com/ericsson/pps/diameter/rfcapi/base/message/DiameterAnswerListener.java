// Stand-in for Ericsson's Diameter RFC API stack: the receiver of the answer to a sent request.
package com.ericsson.pps.diameter.rfcapi.base.message;

public interface DiameterAnswerListener {
    /** Called once a request: with the answer, or with null when none came in time. */
    void processAnswer(DiameterAnswer answer, DiameterRequest request);
}
