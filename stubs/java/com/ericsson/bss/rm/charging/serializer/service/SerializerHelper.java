// Stand-in for Ericsson's charging serializer: conversions of shared types into schema records.
package com.ericsson.bss.rm.charging.serializer.service;

import com.ericsson.bss.rm.charging.shared.types.unit.MoneyUnit;
import com.ericsson.bss.rm.charging.shared.types.unit.ServiceSpecificUnit;
import com.ericsson.bss.rm.charging.shared.types.unit.TimeUnit;
import com.ericsson.bss.rm.charging.shared.types.unit.Units;
import com.ericsson.bss.rm.charging.shared.types.unit.VolumeUnit;
import com.ericsson.bss.rm.charging.serializer.schemas.generated.common.DateTimeRecord;
import com.ericsson.bss.rm.charging.serializer.schemas.generated.common.UnitsRecord;

import java.time.OffsetDateTime;

public final class SerializerHelper {

    private SerializerHelper() {
    }

    public static DateTimeRecord prepareDateTimeRecordForSerialization(OffsetDateTime dateTime) {
        return new DateTimeRecord(dateTime.toInstant().toEpochMilli(), dateTime.getOffset().getTotalSeconds());
    }

    public static UnitsRecord prepareUnitsRecordForSerialization(Units units) {
        UnitsRecord record = new UnitsRecord(units.getUnitType().name(), 0L, 0, 0L, 0L, 0L);
        if (units instanceof TimeUnit t) {
            record.setValue(t.getSeconds());
        } else if (units instanceof MoneyUnit m) {
            record.setValue(m.getAmount());
            record.setExponent(m.getExponent());
        } else if (units instanceof ServiceSpecificUnit s) {
            record.setValue(s.getUnits());
        } else if (units instanceof VolumeUnit v) {
            record.setInputVolume(v.getInput());
            record.setOutputVolume(v.getOutput());
            record.setTotalVolume(v.getTotal());
        }
        return record;
    }
}
