// Stand-in for Ericsson's charging serializer: the types of dynamic data entries.
package com.ericsson.bss.rm.charging.shared.dynamicdata;

public enum DynamicDataType {
    DYNAMIC_INTEGER, DYNAMIC_OCTET_STRING, DYNAMIC_STRING, DYNAMIC_TIME, DYNAMIC_BOOLEAN, DYNAMIC_BIG_INTEGER,
    DYNAMIC_ADDRESS_STRING
}
