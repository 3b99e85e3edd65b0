// Stand-in for Ericsson's SCAP API: an Accounting-Request (ACR); its Diameter message holds every value and is what is sent.
package com.ericsson.pps.diameter.api.scap;

import com.ericsson.pps.diameter.api.base.ApplicationId;
import com.ericsson.pps.diameter.api.base.Avp;
import com.ericsson.pps.diameter.api.base.DiameterConfig;
import com.ericsson.pps.diameter.api.base.DiameterMessage;
import com.ericsson.pps.diameter.api.base.DiameterStack;
import com.ericsson.pps.diameter.rfcapi.base.message.DiameterRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SCAPAcr extends SCAPCommand {

    static final int BASE_ACCOUNTING = 3;
    private static final int ACCOUNTING_COMMAND = 271;
    /** Seconds from 1900-01-01 (NTP, Diameter Time) to 1970-01-01. */
    private static final long NTP_OFFSET = 2208988800L;

    /** Starts the message with Origin-Host (host of OwnDiameterURI), Origin-Realm (OwnRealm) and Subscription-Id. */
    public SCAPAcr(String subscriptionIdData, int subscriptionIdType) {
        String host = DiameterConfig.getOwnHost();
        String realm = DiameterConfig.getOwnRealm();
        if (host != null) {
            message.add(avp(264, host));
        }
        if (realm != null) {
            message.add(avp(296, realm));
        }
        setSubscriptionId(new SubscriptionId(subscriptionIdData, subscriptionIdType));
    }

    public void setDiameterMessage(DiameterMessage message) {
        this.message = message;
    }

    public String getOriginHostId() {
        return string(264);
    }

    public String getOriginRealm() {
        return string(296);
    }

    public String getDestinationRealm() {
        return string(283);
    }

    public int getAccountingRecordType() {
        return integer(480);
    }

    public int getAccountingRecordNumber() {
        return integer(485);
    }

    public int getRequestedAction() {
        return integer(615);
    }

    /** Always null: this stand-in carries no additional info. */
    public Object getAdditionalInfo() {
        return null;
    }

    public void setSubscriptionId(SubscriptionId id) {
        replace(subscriptionIdAvp(553, id));
    }

    public void setOriginalSubscriptionId(SubscriptionId id) {
        replace(subscriptionIdAvp(559, id));
    }

    public SubscriptionId getOriginalSubscriptionId() {
        return subscriptionId(559);
    }

    /** Event-Timestamp (610), Time: NTP seconds. */
    public void setEventTimeStamp(Date date) {
        replace(avp(610, (int) (date.getTime() / 1000 + NTP_OFFSET)));
    }

    public Date getEventTimeStampAsDate() {
        Avp avp = message.getAvp(610);
        return avp == null ? null : new Date((avp.getAsLong() - NTP_OFFSET) * 1000);
    }

    public void setRequestedServiceUnitList(List<Unit> units) {
        replaceUnits(606, units);
    }

    public List<Unit> getRequestedServiceUnitList() {
        return units(606);
    }

    public void setUsedServiceUnitList(List<Unit> units) {
        replaceUnits(613, units);
    }

    public List<Unit> getUsedServiceUnitList() {
        return units(613);
    }

    /** Adds one Service-Parameter-Info (607 {608 type, 609 value}). */
    public void addServiceParameterInfo(ServiceParameterInfo info) {
        message.add(grouped(607, avp(608, info.getType()), avp(609, info.getValue())));
    }

    public List<ServiceParameterInfo> getServiceParameterInfoList() {
        List<ServiceParameterInfo> list = new ArrayList<>();
        for (Avp avp : message.getAvps()) {
            if (avp.getAvpCode() == 607) {
                int type = -1;
                String value = null;
                for (Avp sub : group(avp)) {
                    if (sub.getAvpCode() == 608) {
                        type = sub.getAsInt();
                    } else if (sub.getAvpCode() == 609) {
                        value = sub.getAsUTF8String();
                    }
                }
                list.add(new ServiceParameterInfo(type, value));
            }
        }
        return list;
    }

    /** Vendor-Specific-Application-Id (260 {266 Vendor-Id, 259 Acct-Application-Id, 258 Auth-Application-Id when not 0}). */
    public void setVendorSpecificApplicationId(ApplicationId id) {
        List<Avp> subs = new ArrayList<>();
        subs.add(avp(266, id.getVendorId()));
        if (id.getAcctAppId() != 0 || id.getAuthAppId() == 0) {
            subs.add(avp(259, id.getAcctAppId()));
        }
        if (id.getAuthAppId() != 0) {
            subs.add(avp(258, id.getAuthAppId()));
        }
        replace(grouped(260, subs.toArray(new Avp[0])));
    }

    /**
     * Sends the message as ACR (271) to the peer routed for its Destination-Realm, Session-Id first, with the
     * end-to-end id set by setEndId. Application: the Acct-Application-Id of the Vendor-Specific-Application-Id,
     * else base accounting (3). The listener gets the ACA, or null after DefaultMessageTimeout.
     */
    public void submit(SCAPAsynchronousAnswerListener listener) {
        int applicationId = BASE_ACCOUNTING;
        Avp vendorSpecific = message.getAvp(260);
        if (vendorSpecific != null) {
            for (Avp sub : group(vendorSpecific)) {
                if (sub.getAvpCode() == 259) {
                    applicationId = sub.getAsInt();
                }
            }
        }
        DiameterRequest request = DiameterStack.getRfcStack().createDiameterRequest(ACCOUNTING_COMMAND, applicationId);
        for (Avp avp : message.getAvps()) {
            if (avp.getAvpCode() == 263) {
                request.add(avp.getRfcAvp());
            }
        }
        for (Avp avp : message.getAvps()) {
            if (avp.getAvpCode() != 263) {
                request.add(avp.getRfcAvp());
            }
        }
        if (message.getEndId() != 0) {
            request.setEndToEndId(message.getEndId());
        } else {
            message.setEndId(request.getEndToEndId());
        }
        request.setProxiableBit(true);
        request.send((answer, sent) -> listener.processAnswer(answer == null ? null : new SCAPAca(answer), this));
    }

    private void replace(Avp avp) {
        message.removeAll(avp.getAvpCode(), 0);
        message.add(avp);
    }

    private void replaceUnits(int code, List<Unit> units) {
        message.removeAll(code, 0);
        for (Unit unit : units) {
            List<Avp> subs = new ArrayList<>();
            if (unit.getUnitType() >= 0) {
                subs.add(avp(611, unit.getUnitType()));
            }
            UnitValue value = unit.getUnitValue();
            subs.add(grouped(612, avp(617, value.getValueDigits()), avp(616, value.getExponent())));
            if (unit.getCurrencyCode() >= 0) {
                subs.add(avp(544, unit.getCurrencyCode()));
            }
            message.add(grouped(code, subs.toArray(new Avp[0])));
        }
    }

    private static Avp subscriptionIdAvp(int code, SubscriptionId id) {
        return grouped(code, avp(554, id.getData()), avp(555, id.getType()));
    }
}
