/*
 * Builds the serialized payload for a balance enquiry from a flat string parameter map. The hook
 * creates a serializer for the request type, fills the request from five map entries, and returns
 * the bytes wrapped with the serializer's version string.
 */
package cmg.tools.ffs.plugins.diameter.remotechargingdata.factory;

import com.ericsson.bss.rm.charging.serializer.impl.SerializerImpl;
import com.ericsson.bss.rm.charging.serializer.schemas.generated.balanceenquiry.BalanceEnquiryServiceRequest;
import com.ericsson.bss.rm.charging.serializer.schemas.generated.common.PayloadData;
import com.ericsson.bss.rm.charging.serializer.service.Serializer;
import com.ericsson.bss.rm.charging.serializer.service.SerializerException;

import java.nio.ByteBuffer;
import java.util.Map;

public class BalanceEnquiryRequestFactory extends ServiceRequestBaseFactory {
    private static final String SERVICE_PROVIDER_ID = "BalanceEnquiryService";

    public BalanceEnquiryRequestFactory(final Map<String, String> params) {
        // Passes the map and the fixed service name to the base factory.
        super(params, SERVICE_PROVIDER_ID);
    }

    @Override
    protected PayloadData createServiceRequestPayloadData() throws SerializerException {
        final Serializer<BalanceEnquiryServiceRequest> serializer = new SerializerImpl<>(BalanceEnquiryServiceRequest.class);
        final BalanceEnquiryServiceRequest request = createBalanceEnquiryServiceRequest();
        final ByteBuffer data = serializer.serializeToByteBuffer(request);
        final String version = serializer.getVersion();
        return PayloadData.newBuilder().setData(data).setVersion(version).build();
    }


    private BalanceEnquiryServiceRequest createBalanceEnquiryServiceRequest() {
        // The transaction id is read from the PayloadTransactionId key, not from TransactionId as
        // in the account adjustment factory, so callers must supply that key name here.
        return BalanceEnquiryServiceRequest.newBuilder().setContractId(myParams.get("ContractId"))
                .setCustomerId(myParams.get("CustomerId")).setProductId(myParams.get("ProductId"))
                .setTransactionId(myParams.get("PayloadTransactionId"))
                .setCommunicationId(myParams.get("CommunicationId")).build();
    }
}
