/*
 * Builds the serialized payload for a rerating request from a flat string parameter map. It uses
 * the same serialize-and-wrap-with-version steps as the other request factories. The operation
 * string selects an enum constant, and only the shadow-account operation adds a baseline
 * reference.
 */
package cmg.tools.ffs.plugins.diameter.remotechargingdata.factory;

import com.ericsson.bss.rm.charging.serializer.impl.SerializerImpl;
import com.ericsson.bss.rm.charging.serializer.schemas.generated.common.PayloadData;
import com.ericsson.bss.rm.charging.serializer.schemas.generated.rerating.Operation;
import com.ericsson.bss.rm.charging.serializer.schemas.generated.rerating.ReratingServiceRequest;
import com.ericsson.bss.rm.charging.serializer.service.Serializer;
import com.ericsson.bss.rm.charging.serializer.service.SerializerException;

import java.nio.ByteBuffer;
import java.util.Map;

public class ReratingRequestFactory extends ServiceRequestBaseFactory {

    private static final String SERVICE_PROVIDER_ID = "ReratingService";

    public ReratingRequestFactory(final Map<String, String> params) {
        super(params, SERVICE_PROVIDER_ID);
    }

    @Override
    protected PayloadData createServiceRequestPayloadData() throws SerializerException {
        final Serializer<ReratingServiceRequest> serializer = new SerializerImpl<>(ReratingServiceRequest.class);
        final ReratingServiceRequest request = createReratingServiceRequest();
        final ByteBuffer data = serializer.serializeToByteBuffer(request);
        final String version = serializer.getVersion();
        return PayloadData.newBuilder().setData(data).setVersion(version).build();
    }

    private ReratingServiceRequest createReratingServiceRequest() {
        final ReratingServiceRequest reratingServiceRequest = ReratingServiceRequest.newBuilder()
                .setOperation(Operation.valueOf(myParams.get("Rerating.Operation")))
                .setCustomerId(myParams.get("CustomerId")).setReratingOrderId(myParams.get("Rerating.OrderId")).build();

        // For any other operation, Rerating.BaselineRef is left unset even if it is present in the
        // map. When it is set, it goes on the built request rather than through the builder.
        if (myParams.get("Rerating.Operation").equals(Operation.CREATE_SHADOW_ACCOUNT.toString())) {
            reratingServiceRequest.setBaselineRef(myParams.get("Rerating.BaselineRef"));
        }

        return reratingServiceRequest;
    }
}
