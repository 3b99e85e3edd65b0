// Stand-in for Ericsson's charging serializer: the dynamic data record (entries by key, in insertion order).
package com.ericsson.bss.rm.charging.shared.dynamicdata;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicDataRecord {

    private final Map<String, DynamicDataObject<?>> entries = new LinkedHashMap<>();

    public void put(DynamicDataObject<?> entry) {
        entries.put(entry.getKey(), entry);
    }

    public Collection<DynamicDataObject<?>> values() {
        return entries.values();
    }
}
