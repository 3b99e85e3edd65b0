// Stand-in for Ericsson's charging serializer: units of volume (input, output and total octets).
package com.ericsson.bss.rm.charging.shared.types.unit;

public class VolumeUnit extends Units {

    private final long input;
    private final long output;
    private final long total;

    public VolumeUnit(long input, long output, long total) {
        this.input = input;
        this.output = output;
        this.total = total;
    }

    public long getInput() {
        return input;
    }

    public long getOutput() {
        return output;
    }

    public long getTotal() {
        return total;
    }

    @Override
    public UnitType getUnitType() {
        return UnitType.VOLUME;
    }
}
