// Stand-in for Ericsson's charging serializer: service specific units.
package com.ericsson.bss.rm.charging.shared.types.unit;

public class ServiceSpecificUnit extends Units {

    private final long units;

    public ServiceSpecificUnit(long units) {
        this.units = units;
    }

    public long getUnits() {
        return units;
    }

    @Override
    public UnitType getUnitType() {
        return UnitType.SERVICESPECIFIC;
    }
}
