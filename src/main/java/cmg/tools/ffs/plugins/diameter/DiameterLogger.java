/*
 * Routes the Diameter stack's log calls into the java.util.logging logger named ffs.logfile,
 * adding a fixed prefix to each message. Exceptions and errors both become warnings; partial and
 * fine messages need FINE, and debug messages need FINEST.
 */
package cmg.tools.ffs.plugins.diameter;

import com.ericsson.pps.diameter.rfcapi.util.DiameterLoggerFactory;
import com.ericsson.pps.diameter.rfcapi.util.DiameterLoggerInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is called by ppsdiameter lib to delivers its log messages to ffs
 * logger.
 */
public class DiameterLogger extends DiameterLoggerFactory implements DiameterLoggerInterface {
	public static final String PREFIX = "[DiameterStack] ";
	private Logger logger;

	public DiameterLogger() {
		logger = Logger.getLogger("ffs.logfile");
	}

	@Override
	public DiameterLoggerInterface getLogger(String tag) {
		// Ignores the tag and returns this instance, so every part of the stack logs through one
		// shared logger.
		return this;
	}

	@Override
	public boolean isDebugLevel() {
		return logger.isLoggable(Level.FINEST);
	}

	@Override
	public void exception(String string) {
		logger.warning(PREFIX + string);
	}

	@Override
	public void error(String string) {
		logger.warning(PREFIX + string);
	}

	@Override
	public void partial(String string) {
		if (logger.isLoggable(Level.FINE))
			logger.fine(PREFIX + string);
	}

	@Override
	public void fine(String string) {
		if (logger.isLoggable(Level.FINE))
			logger.fine(PREFIX + string);
	}

	@Override
	public void debug(String string) {
		// Checked first so the prefixed string is built only when FINEST is enabled.
		if (isDebugLevel())
			logger.finest(PREFIX + string);
	}

}
