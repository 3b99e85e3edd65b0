/*
 * Builds the serialized body of a CDR processing service request from a flat string-to-string
 * parameter map. The inherited createServiceRequestData calls createServiceRequestPayloadData,
 * which reads fixed keys for customer, contract, trigger time, units and CDR information. It also
 * gathers every key containing "DynamicData." into a dynamic data record, which is serialized on
 * its own and nested as a separate payload. Each serialized piece is wrapped in PayloadData with
 * the version reported by the serializer that produced it. Malformed numeric, enum or typed
 * parameters raise runtime exceptions from parsing or enum lookup.
 */
package cmg.tools.ffs.plugins.diameter.remotechargingdata.factory;

import com.ericsson.bss.rm.charging.serializer.impl.DynamicDataSerializer;
import com.ericsson.bss.rm.charging.serializer.impl.SerializerImpl;
import com.ericsson.bss.rm.charging.serializer.schemas.generated.cdrprocessing.CdrProcessingServiceRequest;
import com.ericsson.bss.rm.charging.serializer.schemas.generated.common.CdrInformationRecord;
import com.ericsson.bss.rm.charging.serializer.schemas.generated.common.PayloadData;
import com.ericsson.bss.rm.charging.serializer.schemas.generated.common.UnitsRecord;
import com.ericsson.bss.rm.charging.serializer.service.Serializer;
import com.ericsson.bss.rm.charging.serializer.service.SerializerException;
import com.ericsson.bss.rm.charging.serializer.service.SerializerHelper;
import com.ericsson.bss.rm.charging.shared.dynamicdata.DynamicAddressString;
import com.ericsson.bss.rm.charging.shared.dynamicdata.DynamicBigInteger;
import com.ericsson.bss.rm.charging.shared.dynamicdata.DynamicBoolean;
import com.ericsson.bss.rm.charging.shared.dynamicdata.DynamicDataObject;
import com.ericsson.bss.rm.charging.shared.dynamicdata.DynamicDataRecord;
import com.ericsson.bss.rm.charging.shared.dynamicdata.DynamicDataType;
import com.ericsson.bss.rm.charging.shared.dynamicdata.DynamicInteger;
import com.ericsson.bss.rm.charging.shared.dynamicdata.DynamicOctetString;
import com.ericsson.bss.rm.charging.shared.dynamicdata.DynamicString;
import com.ericsson.bss.rm.charging.shared.dynamicdata.DynamicTime;
import com.ericsson.bss.rm.charging.shared.types.AddressString;
import com.ericsson.bss.rm.charging.shared.types.date.DateTimeFactory;
import com.ericsson.bss.rm.charging.shared.types.unit.MoneyUnit;
import com.ericsson.bss.rm.charging.shared.types.unit.ServiceSpecificUnit;
import com.ericsson.bss.rm.charging.shared.types.unit.TimeUnit;
import com.ericsson.bss.rm.charging.shared.types.unit.UnitType;
import com.ericsson.bss.rm.charging.shared.types.unit.Units;
import com.ericsson.bss.rm.charging.shared.types.unit.VolumeUnit;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Map;

public class CdrProcessingRequestFactory extends ServiceRequestBaseFactory {
    /**
     * Matches the id that getFactory uses to pick this factory, and is passed to the base class as
     * the service provider id of the outer ServiceRequest.
     */
    private static final String SERVICE_PROVIDER_ID = "CdrProcessingService";
    /**
     * One dynamic data serializer is kept and reused on every call, while the request serializer
     * is created anew for each payload.
     */
    private DynamicDataSerializer dynamicSerializer;

    public CdrProcessingRequestFactory(final Map<String, String> params) {
        super(params, SERVICE_PROVIDER_ID);
        dynamicSerializer = new DynamicDataSerializer();
    }

    @Override
    protected PayloadData createServiceRequestPayloadData() throws SerializerException {
        final Serializer<CdrProcessingServiceRequest> serializer = new SerializerImpl<>(CdrProcessingServiceRequest.class);
        // The dynamic data is serialized to bytes first, so the request carries it as an opaque
        // payload with its own version rather than as structured fields.
        final PayloadData ddr = createDynamicData();
        // ChargingContextId is sent as the raw bytes of the string in the platform default
        // charset, and the duplicate detection id comes from the key
        // "PayloadDuplicateDetectionId".
        final CdrProcessingServiceRequest cdrProcessingServiceRequest = CdrProcessingServiceRequest.newBuilder()
                .setCustomerId(myParams.get("CustomerId")).setContractId(myParams.get("ContractId"))
                .setCommunicationId(myParams.get("CommunicationId"))
                .setTriggerTime(SerializerHelper
                        .prepareDateTimeRecordForSerialization(DateTimeFactory.createFromString(myParams.get("TriggerTime"))))
                .setUnits(getUnits())
                .setChargingContextId(ByteBuffer.wrap(myParams.get("ChargingContextId").getBytes()))
                .setDuplicateDetectionId(myParams.get("PayloadDuplicateDetectionId")).setCdrInformation(getCdrInfo())
                .setDynamicData(ddr).build();
        final ByteBuffer payload = serializer.serializeToByteBuffer(cdrProcessingServiceRequest);
        final String version = serializer.getVersion();
        return PayloadData.newBuilder().setData(payload).setVersion(version).build();
    }

    /**
     * Arguments follow the record's constructor order: file name, record type as int, originating
     * node, sequence number as long, and the timestamp as the unparsed string.
     */
    private CdrInformationRecord getCdrInfo() {
        return new CdrInformationRecord(myParams.get("CdrInformation.FileName"),
                Integer.parseInt(myParams.get("CdrInformation.RecordType")), myParams.get("CdrInformation.OriginatingNode"),
                Long.parseLong(myParams.get("CdrInformation.SequenceNumber")), myParams.get("CdrInformation.TimeStamp"));
    }

    /**
     * Chooses the unit class by comparing the UnitType parameter with each enum constant's
     * toString. For example, UnitType=MONEY, UnitValue=150 and UnitExponent=-2 give MoneyUnit(150,
     * -2), while VOLUME reads UnitInput, UnitOutput and UnitTotal instead of UnitValue.
     */
    private UnitsRecord getUnits() {
        final Units units;
        final String unitType = myParams.get("UnitType");
        if (UnitType.TIME.toString().equals(unitType)) {
            units = new TimeUnit(Long.parseLong(myParams.get("UnitValue")));
        } else if (UnitType.MONEY.toString().equals(unitType)) {
            units = new MoneyUnit(Long.parseLong(myParams.get("UnitValue")), Integer.parseInt(myParams.get("UnitExponent")));
        } else if (UnitType.SERVICESPECIFIC.toString().equals(unitType)) {
            units = new ServiceSpecificUnit(Long.parseLong(myParams.get("UnitValue")));
        } else if (UnitType.VOLUME.toString().equals(unitType)) {
            units = new VolumeUnit(Long.parseLong(myParams.get("UnitInput")), Long.parseLong(myParams.get("UnitOutput")),
                    Long.parseLong(myParams.get("UnitTotal")));
        } else {
            // A missing UnitType also ends here, because equals(null) is false for every branch.
            throw new RuntimeException("Unknown UnitType specified: " + unitType);
        }

        return SerializerHelper.prepareUnitsRecordForSerialization(units);
    }

    private PayloadData createDynamicData() throws SerializerException {
        final ByteBuffer ddrBuffer = dynamicSerializer.serializeToByteBuffer(createDdr());
        final String ddrVersion = dynamicSerializer.getVersion();
        return PayloadData.newBuilder().setData(ddrBuffer).setVersion(ddrVersion).build();
    }

    private DynamicDataRecord createDdr() {
        final DynamicDataRecord ddr = new DynamicDataRecord();

        // The match uses contains, not startsWith, so the marker may appear anywhere in the key.
        for (final Map.Entry<String, String> entry : myParams.entrySet()) {
            if (entry.getKey().contains("DynamicData.")) {
                // The limit of 2 splits only at the first colon, so "DYNAMIC_STRING:a:b" gives
                // type DYNAMIC_STRING and value "a:b". A value with no colon yields a one-element
                // array, and reading typeValue[1] then throws ArrayIndexOutOfBoundsException.
                final String[] typeValue = entry.getValue().split("[:]", 2);
                // Removing the marker turns "DynamicData.msisdn" into the entry name "msisdn".
                ddr.put(getDynamicEntry(entry.getKey().replace("DynamicData.", ""), typeValue[0], typeValue[1]));
            }
        }
        return ddr;
    }

    private DynamicDataObject<?> getDynamicEntry(final String key, final String type, final String value) {
        DynamicDataObject<?> object = null;
        // valueOf throws IllegalArgumentException for a name that is not a constant; the default
        // branch handles constants that have no case here.
        switch (DynamicDataType.valueOf(type)) {
        case DYNAMIC_INTEGER:
            object = new DynamicInteger(key, Integer.parseInt(value));
            break;
        case DYNAMIC_OCTET_STRING:
            // The string is stored as its bytes in the platform default charset.
            object = new DynamicOctetString(key, ByteBuffer.wrap(value.getBytes()));
            break;
        case DYNAMIC_STRING:
            object = new DynamicString(key, value);
            break;
        case DYNAMIC_TIME:
            object = new DynamicTime(key, DateTimeFactory.createFromString(value));
            break;
        case DYNAMIC_BOOLEAN:
            // parseBoolean returns true only for "true" in any letter case; every other value
            // becomes false.
            object = new DynamicBoolean(key, Boolean.parseBoolean(value));
            break;
        case DYNAMIC_BIG_INTEGER:
            object = new DynamicBigInteger(key, new BigInteger(value));
            break;
        case DYNAMIC_ADDRESS_STRING:
            object = new DynamicAddressString(key, getAddressString(value));
            break;
        default:
            throw new IllegalArgumentException("Unsupported value for dynamic data type encountered: " + type);
        }
        return object;
    }

    private AddressString getAddressString(final String value) {
        // Expects "{TYPE,digits}": the braces are stripped and the rest is split on commas, so
        // "{TYPE,123}" gives type "TYPE" and address "123". Any parts after the second are
        // ignored.
        final String[] typeValue = value.replaceAll("[{}]", "").split("[,]");
        final AddressString.AddressStringType type = AddressString.AddressStringType.valueOf(typeValue[0]);
        return new AddressString(type, typeValue[1]);
    }
}
