// Stand-in for the FFS host API: the host's switches, read from system properties.
package cmg.tools.ffs.util;

public enum SystemProperties {
    // -Dffs.asyncPlugins=true: exec returns at once and the framework reports through the callback.
    ASYNCPLUGINS("ffs.asyncPlugins");

    private final String key;

    SystemProperties(String key) {
        this.key = key;
    }

    public boolean readAsBoolean() {
        return Boolean.getBoolean(key);
    }
}
