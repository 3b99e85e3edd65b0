// Stand-in for Ericsson's charging serializer: dynamic data entry of type DYNAMIC_INTEGER.
package com.ericsson.bss.rm.charging.shared.dynamicdata;

public class DynamicInteger extends DynamicDataObject<Integer> {

    public DynamicInteger(String key, Integer value) {
        super(DynamicDataType.DYNAMIC_INTEGER, key, value);
    }
}
