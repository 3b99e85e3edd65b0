/*
 * Renders Diameter SCAP commands and error messages as indented XML strings for logging. A lazily
 * created shared instance holds the framework used for warnings and a flag that decides whether
 * AVP details are written. For a command, each top-level AVP of its Diameter message is turned by
 * createEvent into a map of named values. The map's text becomes the Description attribute of an
 * AVP element under a root that carries a datestamp and thread ID. Serialization failures are
 * logged as warnings and yield null instead of throwing.
 */
package cmg.tools.ffs.plugins.diameter;

import cmg.tools.ffs.AbstractFramework;
import cmg.tools.ffs.util.DateUtil;

import com.ericsson.pps.diameter.api.base.Avp;
import com.ericsson.pps.diameter.api.base.DiameterMessage;
import com.ericsson.pps.diameter.api.scap.SCAPAca;
import com.ericsson.pps.diameter.api.scap.SCAPAcr;
import com.ericsson.pps.diameter.api.scap.SCAPCommand;
import com.ericsson.pps.diameter.api.scap.ServiceParameterInfo;
import com.ericsson.pps.diameter.api.scap.SubscriptionId;
import com.ericsson.pps.diameter.api.scap.Unit;
import com.sun.org.apache.xerces.internal.dom.DocumentImpl;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PrintWriter {

    /**
     * Shared instance, created on the first call to instance and returned unchanged by every later
     * call.
     */
    private static PrintWriter writer = null;
    private final AbstractFramework plugin;
    /**
     * When false, logAvpList adds nothing, so the command XML holds only the root and its
     * attributes.
     */
    private final boolean shallLogData;

    // XML tags and attribute names.
    private static final String TAG_AVP = "AVP";
    private static final String AVP_DESC = "Description";

    // AVP name.
    private static final String resultCode = "ResultCode";
    private static final String finalUnitIndication = "FinalUnitIndication";

    /**
     * Private, so instances come only from instance().
     */
    private PrintWriter(AbstractFramework plugin, boolean log) {
        this.plugin = plugin;
        this.shallLogData = log;
    }

    /**
     * The plugin and logdata of the first call fix the instance; arguments passed on later calls
     * are ignored.
     */
    public static PrintWriter instance(AbstractFramework plugin, boolean logdata) {
        if (writer == null) {
            writer = new PrintWriter(plugin, logdata);
        }
        return writer;
    }

    /**
     * Builds a root element stamped with the current date that holds one child named errorName,
     * whose message attribute holds the text; returns the serialized XML, or null if serialization
     * fails.
     */
    public String createXMLString(String rootElementName, String errorName, String message) {

        Document document = new DocumentImpl();

        Element root = document.createElement(rootElementName);

        root.setAttributeNS(null, "datestamp", DateUtil.getDate());

        Element element = document.createElement(errorName);
        element.setAttributeNS(null, "message", message);
        root.appendChild(element);
        document.appendChild(root);

        StreamResult result = new StreamResult(new StringWriter());
        DOMSource source = new DOMSource(document);

        try {
            // A new identity transformer per call copies the DOM into the StringWriter, with line
            // breaks and indentation turned on.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(source, result);
            // getWriter returns the StringWriter created above, so toString yields the whole
            // document text.
            return result.getWriter().toString();

        } catch (Exception e) {
            // Failure is only logged, and the method falls through to return null, which callers
            // must handle.
            plugin.logWarning(new Object[]{e.getMessage()});
        }
        return null;
    }

    /**
     * Same serialization as the error variant, but the root also records name as its threadID and
     * receives one AVP child per top-level AVP of the command.
     */
    public String createXMLString(SCAPCommand entry, String rootElementName, String name) {

        Document document = new DocumentImpl();

        Element root = document.createElement(rootElementName);

        root.setAttributeNS(null, "datestamp", DateUtil.getDate());
        root.setAttributeNS(null, "threadID", name);

        // A NullPointerException from the AVP walk, including the one raised for a null command,
        // becomes an ERROR element whose exception attribute holds its message, so a document is
        // still produced.
        try {
            logAvpList(entry, document, root);
        } catch (NullPointerException e) {
            Element exception = document.createElementNS(null, "ERROR");
            exception.setAttributeNS(null, "exception", e.getMessage());
            root.appendChild(exception);
        }
        document.appendChild(root);

        StreamResult result = new StreamResult(new StringWriter());
        DOMSource source = new DOMSource(document);

        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(source, result);
            return result.getWriter().toString();

        } catch (Exception e) {
            plugin.logWarning(new Object[]{e.getMessage()});
        }
        return null;
    }

    /**
     * Does nothing when logging is off, so a null command only fails when shallLogData is true.
     */
    private void logAvpList(SCAPCommand command, Document document, Element root) throws NullPointerException {
        if (shallLogData) {
            if (null == command) {
                throw new java.lang.NullPointerException("Cannot retrieve the AVP list from the request.");
            }
            DiameterMessage diamMsg = command.getDiameterMessage();
            // Only the message's top-level AVPs are read; children of grouped AVPs appear only
            // where createEvent handles them itself.
            List<Avp> avpList = diamMsg.getAvps();
            // Log all top-level AVPs; nested AVPs are not expanded.
            for (Avp avp : avpList) {

                // Each AVP gets its own map; an AVP code the switch does not handle yields an
                // empty map, or only AdditionalInfo for an ACR. For example, a Session-Id AVP
                // produces a Description such as {SessionID=abc}.
                Map<String, Object> m = createEvent(command, avp);
                Element elementAVP = document.createElementNS(null, TAG_AVP);
                elementAVP.setAttribute(AVP_DESC, m.toString());
                root.appendChild(elementAVP);
            }
        }
    }

    /**
     * Switches on the AVP code and adds named entries for the codes it knows. Several cases take
     * their values from the parsed command rather than from the AVP itself. Most values are stored
     * as strings, but ResultCode and FinalUnitIndication are stored as Integer objects. On any
     * exception the entries added so far are kept and a warning is logged.
     */
    public Map<String, Object> createEvent(SCAPCommand command, Avp avp) {
        Map<String, Object> event = new HashMap<String, Object>();
        try {
            switch (avp.getAvpCode()) {

                /*** Common AVPs ******************************/
                case 263: // Session-Id
                    event.put("SessionID", avp.getAsUTF8String());
                    break;
                case 278: // Origin-State-Id
                    // Appending an empty string turns the int into its decimal text, so the map
                    // holds the string "5" instead of the Integer 5.
                    event.put("OriginStateID", avp.getAsInt() + "");
                    break;
                case 264: // Origin-Host
                    event.put("OriginHostID", avp.getAsUTF8String());
                    break;
                case 296: // Origin-Realm
                    event.put("OriginRealm", avp.getAsUTF8String());
                    break;
                case 268: // Result-Code
                    // Kept as an Integer, unlike most entries, though toString prints both forms
                    // the same way.
                    event.put(resultCode, avp.getAsInt());
                    break;
                case 283: // Destination-Realm
                    event.put("DestinationRealm", avp.getAsUTF8String());
                    break;
                case 1: // User-Name
                    event.put("UserName", avp.getAsUTF8String());
                    break;
                case 260: // Vendor-Specific-Application-Id (grouped)
                    // Walks the grouped children and picks out only the three codes below; if a
                    // code repeats, the last value overwrites the earlier one.
                    Object[] avpList = avp.getDataAsGroup().toArray();
                    for (int i = 0; i < (avpList.length); i++) {
                        Avp vendorAvp = (Avp) avpList[i];
                        if (vendorAvp.getAvpCode() == 266) { // Vendor-Id
                            event.put("VendorID", vendorAvp.getAsInt() + "");
                        }
                        if (vendorAvp.getAvpCode() == 259) { // Acct-Application-Id
                            event.put("AccountingApplicationID", vendorAvp.getAsInt() + "");
                        }
                        if (vendorAvp.getAvpCode() == 258) { // Auth-Application-Id
                            event.put("AuthenticationApplicationID", vendorAvp.getAsInt() + "");
                        }
                    }
                    break;
                /*** Accounting AVPs ******************************/
                case 480: // Accounting-Record-Type
                    event.put("AccountingRecordType", avp.getAsInt() + "");
                    break;
                case 485: // Accounting-Record-Number
                    event.put("AccountingRecordNumber", avp.getAsInt() + "");
                    break;
                case 287: // Accounting-Sub-Session-Id
                    event.put("AccountingSubSessionID", avp.getAsLong() + "");
                    break;
                case 50: // Acct-Multi-Session-Id
                    event.put("AccountingMultiSessionID", avp.getAsUTF8String());
                    break;
                case 482: // Acct-Interim-Interval
                    event.put("AccountingInterimInterval", avp.getAsInt() + "");
                    break;
                case 44: // Accounting-RADIUS-Session-Id
                    event.put("AccountingRadiusSessionID", avp.getAsUTF8String());
                    break;
                case 600: // Abnormal-Termination-Reason
                    event.put("AbnormalTerminationReason", avp.getAsInt() + "");
                    break;
                case 605: // Accounting-Correlation-Id
                    event.put("AccountingCorrelationID", avp.getAsUTF8String());
                    break;
                /*** Credit-Control AVPs ******************************/
                case 601: // Final-Unit-Indication
                    event.put(finalUnitIndication, avp.getAsInt());
                    break;
                case 615: // Requested-Action
                    event.put("RequestedAction", avp.getAsInt() + "");
                    break;
                case 553: // Subscription-Id
                    // Read from the command, not from this AVP, so several Subscription-Id AVPs
                    // each produce the same pair of entries.
                    SubscriptionId subscription = command.getSubscriptionId();
                    event.put("SubscriptionIDData", subscription.getData());
                    event.put("SubscriptionIDType", subscription.getType() + "");
                    break;
                case 559: // Original-Subscription-Id
                    SubscriptionId subscr = null;
                    // For a command that is not an ACR, this AVP adds nothing to the map.
                    if (command instanceof SCAPAcr) {
                        subscr = ((SCAPAcr) command).getOriginalSubscriptionId();
                        event.put("OriginalSubscriptionID", subscr.getData());
                        event.put("OriginalSubscriptionIDType", subscr.getType() + "");
                    }
                    break;
                case 610: // Event-Timestamp
                    if (command instanceof SCAPAcr) {
                        event.put("EventTimeStamp", ((SCAPAcr) command).getEventTimeStampAsDate());
                    }
                    break;
                case 606: // Requested-Service-Unit
                    if (command instanceof SCAPAcr) {
                        List<Unit> units = ((SCAPAcr) command).getRequestedServiceUnitList();
                        // Only the first unit is logged; an empty list throws, and the exception
                        // is caught and logged below.
                        Unit unit = units.get(0);
                        event.put("RequestedUnitType", unit.getUnitType() + "");
                        event.put("RequestedUnitValue", unit.getUnitValue() + "");
                        event.put("RequestedCurrencyCode", unit.getCurrencyCode() + "");
                    }
                    break;
                case 613: // Used-Service-Unit
                    if (command instanceof SCAPAcr) {
                        List<Unit> unit = ((SCAPAcr) command).getUsedServiceUnitList();
                        Unit serviceUnit = unit.get(0);
                        event.put("UsedUnitType", serviceUnit.getUnitType() + "");
                        event.put("UsedUnitValue", serviceUnit.getUnitValue() + "");
                        event.put("UsedCurrencyCode", serviceUnit.getCurrencyCode() + "");
                    }
                    break;
                case 602: // Granted-Service-Unit
                    if (command instanceof SCAPAca) {
                        List<Unit> units = ((SCAPAca) command).getGrantedServiceUnitList();
                        // As with the requested and used units, only the first granted unit is
                        // recorded, and only for an answer.
                        Unit serviceUnit = units.get(0);
                        event.put("GrantedUnitType", serviceUnit.getUnitType() + "");
                        event.put("GrantedUnitValue", serviceUnit.getUnitValue() + "");
                        event.put("GrantedUnitCurrency", String.valueOf(serviceUnit.getCurrencyCode()));
                    }
                    break;
                case 607: // Service-Parameter-Info
                    if (command instanceof SCAPAcr) {
                        List<ServiceParameterInfo> serviceParameterInfo = ((SCAPAcr) command).getServiceParameterInfoList();
                        // Each entry's key ends with its type, so two entries of the same type
                        // share a key and the later value wins.
                        for (int i = 0; i < serviceParameterInfo.size(); i++) {
                            ServiceParameterInfo srvParamInfo = serviceParameterInfo.get(i);
                            event.put("ServiceParameterInfo_" + srvParamInfo.getType(), srvParamInfo.getValue());
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            plugin.logWarning(new Object[]{e.getMessage()});
        }
        // Runs outside the try and regardless of the AVP code, so for an ACR every AVP's map
        // carries AdditionalInfo when it is present, and an exception here is not caught.
        if (command instanceof SCAPAcr) {
            Object adInfo = ((SCAPAcr) command).getAdditionalInfo();
            if (adInfo != null) {
                event.put("AdditionalInfo", adInfo);
            }
        }
        // Never null; it may be empty when the code is unhandled or the first lookup failed.
        return event;
    }
}
