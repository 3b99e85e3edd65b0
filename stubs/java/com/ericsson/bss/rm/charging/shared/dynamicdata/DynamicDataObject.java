// Stand-in for Ericsson's charging serializer: a typed, keyed dynamic data entry.
package com.ericsson.bss.rm.charging.shared.dynamicdata;

public abstract class DynamicDataObject<T> {

    private final DynamicDataType type;
    private final String key;
    private final T value;

    protected DynamicDataObject(DynamicDataType type, String key, T value) {
        this.type = type;
        this.key = key;
        this.value = value;
    }

    public DynamicDataType getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    public T getValue() {
        return value;
    }
}
