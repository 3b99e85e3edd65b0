// Stand-in for the FFS host API: the date stamp used in the traffic XML.
package cmg.tools.ffs.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public final class DateUtil {
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private DateUtil() {
    }

    public static String getDate() {
        return LocalDateTime.now().format(FORMAT);
    }
}
