// Stand-in for Ericsson's SCAP API: the callback that receives the answer to a submitted ACR.
package com.ericsson.pps.diameter.api.scap;

public interface SCAPAsynchronousAnswerListener {

    /** answer is null when no answer came within DefaultMessageTimeout. */
    void processAnswer(SCAPAca answer, SCAPAcr request);
}
