// Stand-in for Ericsson's Diameter RFC API stack: the logger the stack writes its own log lines to.
package com.ericsson.pps.diameter.rfcapi.util;

public interface DiameterLoggerInterface {
    boolean isDebugLevel();

    void exception(String message);

    void error(String message);

    void partial(String message);

    void fine(String message);

    void debug(String message);
}
