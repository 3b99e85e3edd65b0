// Stand-in for Ericsson's charging serializer: units of money (amount * 10^exponent).
package com.ericsson.bss.rm.charging.shared.types.unit;

public class MoneyUnit extends Units {

    private final long amount;
    private final int exponent;

    public MoneyUnit(long amount, int exponent) {
        this.amount = amount;
        this.exponent = exponent;
    }

    public long getAmount() {
        return amount;
    }

    public int getExponent() {
        return exponent;
    }

    @Override
    public UnitType getUnitType() {
        return UnitType.MONEY;
    }
}
