// Stand-in for Ericsson's charging serializer: the kinds of charged units.
package com.ericsson.bss.rm.charging.shared.types.unit;

public enum UnitType {
    TIME, MONEY, SERVICESPECIFIC, VOLUME
}
