// Stand-in for Ericsson's charging serializer: dynamic data entry of type DYNAMIC_ADDRESS_STRING.
package com.ericsson.bss.rm.charging.shared.dynamicdata;

import com.ericsson.bss.rm.charging.shared.types.AddressString;

public class DynamicAddressString extends DynamicDataObject<AddressString> {

    public DynamicAddressString(String key, AddressString value) {
        super(DynamicDataType.DYNAMIC_ADDRESS_STRING, key, value);
    }
}
