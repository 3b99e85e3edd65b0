// Stand-in for Ericsson's Diameter RFC API stack: the installable factory of the stack's loggers.
package com.ericsson.pps.diameter.rfcapi.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class DiameterLoggerFactory {
    private static volatile DiameterLoggerFactory installed;

    /** Installs the factory of the given class (public no-argument constructor); null when it cannot. */
    public static DiameterLoggerFactory instance(String className) {
        try {
            installed = (DiameterLoggerFactory) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            Logger.getLogger("com.ericsson.pps.diameter.rfcapi").warning("Cannot install the Diameter logger factory "
                    + className + ": " + e + "; logging to java.util.logging");
        }
        return installed;
    }

    /** The logger of the installed factory, java.util.logging when none is installed. */
    public static DiameterLoggerInterface logger(String tag) {
        DiameterLoggerFactory factory = installed;
        return factory != null ? factory.getLogger(tag) : new JulLogger(Logger.getLogger("com.ericsson.pps.diameter.rfcapi." + tag));
    }

    public abstract DiameterLoggerInterface getLogger(String tag);

    private static final class JulLogger implements DiameterLoggerInterface {
        private final Logger logger;

        JulLogger(Logger logger) {
            this.logger = logger;
        }

        public boolean isDebugLevel() {
            return logger.isLoggable(Level.FINEST);
        }

        public void exception(String message) {
            logger.warning(message);
        }

        public void error(String message) {
            logger.warning(message);
        }

        public void partial(String message) {
            logger.fine(message);
        }

        public void fine(String message) {
            logger.fine(message);
        }

        public void debug(String message) {
            logger.finest(message);
        }
    }
}
