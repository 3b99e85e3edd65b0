// Stand-in for Ericsson's charging serializer: dynamic data entry of type DYNAMIC_BIG_INTEGER.
package com.ericsson.bss.rm.charging.shared.dynamicdata;

import java.math.BigInteger;

public class DynamicBigInteger extends DynamicDataObject<BigInteger> {

    public DynamicBigInteger(String key, BigInteger value) {
        super(DynamicDataType.DYNAMIC_BIG_INTEGER, key, value);
    }
}
