// Stand-in for Ericsson's SCAP API: a service unit (unit type, value, currency code; -1 = absent).
package com.ericsson.pps.diameter.api.scap;

public class Unit {

    private final int unitType;
    private final UnitValue unitValue;
    private final int currencyCode;

    public Unit(int unitType, UnitValue unitValue, int currencyCode) {
        this.unitType = unitType;
        this.unitValue = unitValue;
        this.currencyCode = currencyCode;
    }

    public int getUnitType() {
        return unitType;
    }

    public UnitValue getUnitValue() {
        return unitValue;
    }

    public int getCurrencyCode() {
        return currencyCode;
    }
}
