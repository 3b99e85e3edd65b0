// Stand-in for Ericsson's charging serializer: serializer of dynamic data (as Avro DynamicDataEntries).
package com.ericsson.bss.rm.charging.serializer.impl;

import com.ericsson.bss.rm.charging.serializer.service.Serializer;
import com.ericsson.bss.rm.charging.serializer.service.SerializerException;
import com.ericsson.bss.rm.charging.serializer.service.SerializerHelper;
import com.ericsson.bss.rm.charging.shared.dynamicdata.DynamicDataObject;
import com.ericsson.bss.rm.charging.shared.dynamicdata.DynamicDataRecord;
import com.ericsson.bss.rm.charging.shared.types.AddressString;
import com.ericsson.bss.rm.charging.serializer.schemas.generated.dynamicdata.AddressStringRecord;
import com.ericsson.bss.rm.charging.serializer.schemas.generated.dynamicdata.DynamicDataEntries;
import com.ericsson.bss.rm.charging.serializer.schemas.generated.dynamicdata.DynamicDataEntry;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

public class DynamicDataSerializer implements Serializer<DynamicDataRecord> {

    private final SerializerImpl<DynamicDataEntries> serializer = new SerializerImpl<>(DynamicDataEntries.class);

    @Override
    public ByteBuffer serializeToByteBuffer(DynamicDataRecord data) throws SerializerException {
        List<DynamicDataEntry> entries = new ArrayList<>();
        for (DynamicDataObject<?> entry : data.values()) {
            entries.add(new DynamicDataEntry(entry.getKey(), entry.getType().name(), toAvro(entry.getValue())));
        }
        return serializer.serializeToByteBuffer(new DynamicDataEntries(entries));
    }

    @Override
    public String getVersion() {
        return serializer.getVersion();
    }

    private static Object toAvro(Object value) {
        if (value instanceof BigInteger b) {
            return ByteBuffer.wrap(b.toByteArray());
        } else if (value instanceof OffsetDateTime t) {
            return SerializerHelper.prepareDateTimeRecordForSerialization(t);
        } else if (value instanceof AddressString a) {
            return new AddressStringRecord(a.getType().name(), a.getAddress());
        }
        return value;
    }
}
