// Stand-in for Ericsson's charging serializer: dynamic data entry of type DYNAMIC_STRING.
package com.ericsson.bss.rm.charging.shared.dynamicdata;

public class DynamicString extends DynamicDataObject<String> {

    public DynamicString(String key, String value) {
        super(DynamicDataType.DYNAMIC_STRING, key, value);
    }
}
