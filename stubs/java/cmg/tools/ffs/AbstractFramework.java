// Stand-in for the FFS host API: the base class of a framework (plug-in) that the host loads.
package cmg.tools.ffs;

import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.util.LogHelper;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractFramework {
    public static final Level DEBUG = Level.FINE;

    protected Logger logger = Logger.getLogger("ffs.logfile");
    private final String name;
    private final LogHelper logHelper;
    private volatile FrameworkCallback frameworkCallback;

    public AbstractFramework(String name) {
        this.name = name;
        this.logHelper = new LogHelper(name);
    }

    public abstract void init(boolean logData, Map<String, Object> arguments) throws Exception;

    public abstract Result exec(Map<String, Object> data, Result result);

    public abstract void terminate();

    public abstract List<String> getMandatoryArguments();

    // Default: the framework has no waiting items; the result is finished at once.
    public void waitingForCallback(Result result, Map<String, Object> data) {
        result.markAsException("waitingForCallback is not supported by " + name);
        if (frameworkCallback != null)
            frameworkCallback.callback(result);
    }

    // Marks the result as timed out (unless it already has a verdict) and wakes whoever waits on it.
    public boolean timeout(Result result) {
        boolean marked;
        synchronized (result) {
            marked = result.getStatus() == Result.Status.NONE;
            result.markAsTimeout();
            result.notifyAll();
        }
        if (frameworkCallback != null)
            frameworkCallback.callback(result);
        return marked;
    }

    public FrameworkCallback getFrameworkCallback() {
        return frameworkCallback;
    }

    public void setFrameworkCallback(FrameworkCallback frameworkCallback) {
        this.frameworkCallback = frameworkCallback;
    }

    public LogHelper getLogHelper() {
        return logHelper;
    }

    public Logger getLogger() {
        return logger;
    }

    public void log(Level level, Object[] message) {
        logHelper.log(level, message);
    }

    public void logWarning(Object[] message) {
        logHelper.log(Level.WARNING, message);
    }

    public void logWarning(String message) {
        logHelper.log(Level.WARNING, message);
    }

    public void logInfo(String message) {
        logHelper.log(Level.INFO, message);
    }

    public void logDebug(Object[] message) {
        logHelper.log(DEBUG, message);
    }

    public void logDebug(String message) {
        logHelper.log(DEBUG, message);
    }

    public boolean isLogDebug() {
        return logger.isLoggable(DEBUG);
    }

    public boolean isLogWarning() {
        return logger.isLoggable(Level.WARNING);
    }

    // The value as a string, "" when absent.
    public String getValueFromKey(String key, Map<String, Object> map) {
        return getValueFromKey(key, map, "");
    }

    public String getValueFromKey(String key, Map<String, Object> map, String defaultValue) {
        Object value = map == null ? null : map.get(key);
        return value == null ? defaultValue : value.toString();
    }

    public String exceptionMessage(Throwable throwable) {
        return throwable.getMessage() != null ? throwable.getMessage() : throwable.toString();
    }
}
