/*
 * Builds the serialized payload for an account adjustment request from a flat string parameter
 * map. The payload hook creates a serializer for the request type, assembles the request from the
 * map, and wraps the resulting bytes with the serializer's version string. The request always
 * carries the customer, transaction and communication ids. It also carries at most one kind of
 * update list, chosen by which id key is present in the map.
 */
package cmg.tools.ffs.plugins.diameter.remotechargingdata.factory;

import com.ericsson.bss.rm.charging.serializer.impl.SerializerImpl;
import com.ericsson.bss.rm.charging.serializer.schemas.generated.accountadjustment.AccountAdjustmentServiceRequest;
import com.ericsson.bss.rm.charging.serializer.schemas.generated.accountadjustment.BillingAccountUpdate;
import com.ericsson.bss.rm.charging.serializer.schemas.generated.accountadjustment.ProductAccountUpdate;
import com.ericsson.bss.rm.charging.serializer.schemas.generated.common.AccountValue;
import com.ericsson.bss.rm.charging.serializer.schemas.generated.common.PayloadData;
import com.ericsson.bss.rm.charging.serializer.service.Serializer;
import com.ericsson.bss.rm.charging.serializer.service.SerializerException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AccountAdjustmentRequestFactory extends ServiceRequestBaseFactory {

    /**
     * Hands the parameters to the base factory together with the fixed service name for this
     * request type.
     */
    public AccountAdjustmentRequestFactory(final Map<String, String> params) {
        super(params, "AccountAdjustmentService");
    }

    @Override
    protected PayloadData createServiceRequestPayloadData() throws SerializerException {
        final Serializer<AccountAdjustmentServiceRequest> serializer = new SerializerImpl<>(AccountAdjustmentServiceRequest.class);
        final AccountAdjustmentServiceRequest request = createAccountAdjustmentServiceRequest();
        final ByteBuffer data = serializer.serializeToByteBuffer(request);
        // The version comes from the same serializer that encoded the bytes, so the payload's
        // version always matches the schema used for this data.
        final String version = serializer.getVersion();
        return PayloadData.newBuilder().setData(data).setVersion(version).build();
    }


    private AccountAdjustmentServiceRequest createAccountAdjustmentServiceRequest() {
        final AccountAdjustmentServiceRequest accountAdjustmentServiceRequest = AccountAdjustmentServiceRequest.newBuilder()
                .setCustomerId(myParams.get("CustomerId")).setTransactionId(myParams.get("TransactionId"))
                .setCommunicationId(myParams.get("CommunicationId")).build();

        // Billing updates take precedence: if both BillingAccountUpdate.BillingAccountId and
        // ProductAccountUpdates.ContractId are present, only the billing list is set, and with
        // neither key the request carries no update list.
        if (myParams.containsKey("BillingAccountUpdate.BillingAccountId")) {
            // The list is attached by mutating the already built request rather than through the
            // builder.
            accountAdjustmentServiceRequest.setBillingAccountUpdates(createBillingAccountUpdateList());
        } else if (myParams.containsKey("ProductAccountUpdates.ContractId")) {
            accountAdjustmentServiceRequest.setProductAccountUpdates(createProductAccountUpdateList());
        }

        return accountAdjustmentServiceRequest;
    }

    private List<BillingAccountUpdate> createBillingAccountUpdateList() {
        final List<BillingAccountUpdate> billingAccountUpdateList = new ArrayList<>();
        // Each numeric field is parsed from its string, so a missing or non-numeric DeltaValue,
        // Decimals or Operation throws NumberFormatException; for example DeltaValue "1500" with
        // Decimals "2" yields AccountValue(1500, 2).
        final BillingAccountUpdate billingAccountUpdate = BillingAccountUpdate.newBuilder()
                .setDeltaValue(new AccountValue(Long.parseLong(myParams.get("BillingAccountUpdate.DeltaValue")),
                        Integer.valueOf(myParams.get("BillingAccountUpdate.Decimals"))))
                .setOperation(Integer.valueOf(myParams.get("BillingAccountUpdate.Operation")))
                .setBillingAccountId(myParams.get("BillingAccountUpdate.BillingAccountId")).build();
        // The list always holds exactly one update, since the map holds one value per key.
        billingAccountUpdateList.add(billingAccountUpdate);
        return billingAccountUpdateList;
    }

    private List<ProductAccountUpdate> createProductAccountUpdateList() {
        final List<ProductAccountUpdate> productAccountUpdateList = new ArrayList<>();
        // The parsing rules are the same as in the billing case, but the product keys use the
        // plural prefix ProductAccountUpdates. rather than BillingAccountUpdate.
        final ProductAccountUpdate productAccountUpdate = ProductAccountUpdate.newBuilder()
                .setDeltaValue(new AccountValue(Long.parseLong(myParams.get("ProductAccountUpdates.DeltaValue")),
                        new Integer(myParams.get("ProductAccountUpdates.Decimals"))))
                .setContractId(myParams.get("ProductAccountUpdates.ContractId"))
                .setOperation(Integer.valueOf(myParams.get("ProductAccountUpdates.Operation")))
                .setProductAccountId(myParams.get("ProductAccountUpdates.ProductAccountId"))
                .setProductId(myParams.get("ProductAccountUpdates.ProductId")).build();
        productAccountUpdateList.add(productAccountUpdate);
        return productAccountUpdateList;
    }
}
