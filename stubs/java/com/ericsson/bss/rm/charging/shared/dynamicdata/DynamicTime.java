// Stand-in for Ericsson's charging serializer: dynamic data entry of type DYNAMIC_TIME.
package com.ericsson.bss.rm.charging.shared.dynamicdata;

import java.time.OffsetDateTime;

public class DynamicTime extends DynamicDataObject<OffsetDateTime> {

    public DynamicTime(String key, OffsetDateTime value) {
        super(DynamicDataType.DYNAMIC_TIME, key, value);
    }
}
