// Stand-in for Ericsson's charging serializer: dynamic data entry of type DYNAMIC_OCTET_STRING.
package com.ericsson.bss.rm.charging.shared.dynamicdata;

import java.nio.ByteBuffer;

public class DynamicOctetString extends DynamicDataObject<ByteBuffer> {

    public DynamicOctetString(String key, ByteBuffer value) {
        super(DynamicDataType.DYNAMIC_OCTET_STRING, key, value);
    }
}
