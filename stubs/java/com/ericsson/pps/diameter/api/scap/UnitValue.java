// Stand-in for Ericsson's SCAP API: a unit value, digits times ten to the exponent.
package com.ericsson.pps.diameter.api.scap;

public class UnitValue {

    private final long valueDigits;
    private final int exponent;

    public UnitValue(long valueDigits, int exponent) {
        this.valueDigits = valueDigits;
        this.exponent = exponent;
    }

    public long getValueDigits() {
        return valueDigits;
    }

    public int getExponent() {
        return exponent;
    }

    /** "150" or, with an exponent, "150E-2". */
    @Override
    public String toString() {
        return exponent == 0 ? String.valueOf(valueDigits) : valueDigits + "E" + exponent;
    }
}
