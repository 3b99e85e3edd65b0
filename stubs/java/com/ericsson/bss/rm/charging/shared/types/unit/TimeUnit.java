// Stand-in for Ericsson's charging serializer: units of time (seconds).
package com.ericsson.bss.rm.charging.shared.types.unit;

public class TimeUnit extends Units {

    private final long seconds;

    public TimeUnit(long seconds) {
        this.seconds = seconds;
    }

    public long getSeconds() {
        return seconds;
    }

    @Override
    public UnitType getUnitType() {
        return UnitType.TIME;
    }
}
