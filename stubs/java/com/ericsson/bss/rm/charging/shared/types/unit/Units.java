// Stand-in for Ericsson's charging serializer: charged units, base class.
package com.ericsson.bss.rm.charging.shared.types.unit;

public abstract class Units {

    public abstract UnitType getUnitType();
}
