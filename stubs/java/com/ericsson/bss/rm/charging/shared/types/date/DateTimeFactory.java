// Stand-in for Ericsson's charging serializer: date-time parsing.
package com.ericsson.bss.rm.charging.shared.types.date;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.TemporalAccessor;

public final class DateTimeFactory {

    private static final DateTimeFormatter BASIC = new DateTimeFormatterBuilder().appendPattern("uuuuMMdd'T'HHmmss")
            .optionalStart().appendOffset("+HHMMss", "Z").optionalEnd().toFormatter();

    private DateTimeFactory() {
    }

    /**
     * An ISO-8601 date-time, extended (2024-05-01T10:00:00+02:00) or basic (20240501T100000+0200);
     * without an offset it is taken as UTC. Throws DateTimeParseException on other text.
     */
    public static OffsetDateTime createFromString(String text) {
        DateTimeFormatter format = text.length() > 4 && text.charAt(4) == '-' ? DateTimeFormatter.ISO_DATE_TIME : BASIC;
        TemporalAccessor parsed = format.parseBest(text, OffsetDateTime::from, LocalDateTime::from);
        return parsed instanceof OffsetDateTime o ? o : ((LocalDateTime) parsed).atOffset(ZoneOffset.UTC);
    }
}
