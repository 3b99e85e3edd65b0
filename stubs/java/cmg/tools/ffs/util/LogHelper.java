// Stand-in for the FFS host API: logs to the "ffs.logfile" logger, joining message parts.
package cmg.tools.ffs.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogHelper {
    public static final LogHelper std = new LogHelper(null);

    private final Logger logger = Logger.getLogger("ffs.logfile");
    private final String name;

    public LogHelper(String name) {
        this.name = name;
    }

    // Joins the parts into one message; a Throwable part is logged as the thrown exception.
    public void log(Level level, Object... parts) {
        if (!logger.isLoggable(level))
            return;
        StringBuilder sb = new StringBuilder(name == null ? "" : "> " + name + " > ");
        Throwable thrown = null;
        for (Object part : parts) {
            if (part instanceof Throwable)
                thrown = (Throwable) part;
            else
                sb.append(StringUtil.anyToString(part));
        }
        logger.log(level, sb.toString(), thrown);
    }
}
