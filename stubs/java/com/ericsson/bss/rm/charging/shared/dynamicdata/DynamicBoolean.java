// Stand-in for Ericsson's charging serializer: dynamic data entry of type DYNAMIC_BOOLEAN.
package com.ericsson.bss.rm.charging.shared.dynamicdata;

public class DynamicBoolean extends DynamicDataObject<Boolean> {

    public DynamicBoolean(String key, Boolean value) {
        super(DynamicDataType.DYNAMIC_BOOLEAN, key, value);
    }
}
