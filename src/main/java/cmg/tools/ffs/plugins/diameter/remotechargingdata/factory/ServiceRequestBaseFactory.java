package cmg.tools.ffs.plugins.diameter.remotechargingdata.factory;

import com.ericsson.bss.rm.charging.serializer.impl.SerializerImpl;
import com.ericsson.bss.rm.charging.serializer.schemas.generated.ServiceRequest;
import com.ericsson.bss.rm.charging.serializer.schemas.generated.common.PayloadData;
import com.ericsson.bss.rm.charging.serializer.service.Serializer;
import com.ericsson.bss.rm.charging.serializer.service.SerializerException;

import java.nio.ByteBuffer;
import java.util.Map;

public abstract class ServiceRequestBaseFactory {
    private String myServiceProviderId;
    protected Map<String, String> myParams;

    /**
     * Protected constructor for derived classes
     *
     * @param inputParams - service request parameters
     * @param serviceProviderId - the serviceProviderId to be used by the
     *            ServiceRequest.
     */
    protected ServiceRequestBaseFactory(final Map<String, String> inputParams, final String serviceProviderId) {
        myParams = inputParams;
        myServiceProviderId = serviceProviderId;
    }

    private String getServiceProviderId() {
        return myServiceProviderId;
    }

    /**
     * @param remoteChargingDataParameters a map of service request fields.
     * @return the correct factory given by the serviceProviderId found in remoteChargingDataParameters.
     */
    public static ServiceRequestBaseFactory getFactory(final Map<String, String> remoteChargingDataParameters) {
        final String serviceProviderId = remoteChargingDataParameters.get("ServiceProviderId");
        if (serviceProviderId == null) {
            throw new RuntimeException("ServiceProviderId not specified!");
        }

        if (serviceProviderId.equals("CdrProcessingService")) {
            return new CdrProcessingRequestFactory(remoteChargingDataParameters);
        } else if (serviceProviderId.equals("AccountAdjustmentService")) {
            return new AccountAdjustmentRequestFactory(remoteChargingDataParameters);
        } else if (serviceProviderId.equals("BalanceEnquiryService")) {
            return new BalanceEnquiryRequestFactory(remoteChargingDataParameters);
        } else if (serviceProviderId.equals("ReratingService")) {
            return new ReratingRequestFactory(remoteChargingDataParameters);
        } else {
            throw new RuntimeException("Invalid ServiceProviderId: " + serviceProviderId);
        }
    }

    /**
     * Construct a ServiceRequest PayloadData object.
     *
     * @return a ServiceRequest PayloadData object
     * @throws SerializerException if the serialization fails
     */
    public PayloadData createServiceRequestData() throws SerializerException {
        final PayloadData payloadData = createServiceRequestPayloadData();

        final Serializer<ServiceRequest> serializer = new SerializerImpl<>(ServiceRequest.class);
        final ServiceRequest serviceRequest = createServiceRequest(payloadData);

        final ByteBuffer data = serializer.serializeToByteBuffer(serviceRequest);
        final String version = serializer.getVersion();
        return PayloadData.newBuilder().setData(data).setVersion(version).build();
    }

    /**
     * Construct the payload of a ServiceRequest. The correct type of PayloadData will be created
     * by the derived classes.
     *
     * @return the payload
     * @throws SerializerException if the serialization fails
     */
    protected abstract PayloadData createServiceRequestPayloadData() throws SerializerException;

    /**
     * Construct a ServiceRequest which will contain the PayloadData
     *
     * @param payload - The PayloadData to include in the ServiceRequest
     * @return the ServiceRequest
     */
    private ServiceRequest createServiceRequest(final PayloadData payload) {
        return ServiceRequest.newBuilder().setServiceProviderId(getServiceProviderId()).setSegmentId(myParams.get("SegmentId"))
                .setTransactionId(myParams.get("TransactionId")).setPayloadData(payload)
                .build();
    }
}
