/*
 * Runs a Diameter client and server inside the test framework. init checks the configuration,
 * loads the AVP dictionary, configures and starts the stack, adds static routes for a primary and
 * an optional secondary peer, and waits for the primary to connect. exec builds a request from an
 * item's XML, picks a peer, registers the request in requestManager and blocks on the Result until
 * processAnswer, called on a stack thread, validates the answer and notifies it. Incoming requests
 * are matched to waiting items by Session-Id through callbackReferences, or else in arrival order
 * through orderdCallback, and are answered with configured result codes or XML answers. The peer
 * listener callbacks keep the primaryDown, secondaryDown and linkDown flags that drive peer
 * selection.
 */
package cmg.tools.ffs.plugins.diameter;

import cmg.tools.ffs.AbstractFramework;
import cmg.tools.ffs.engine.repository.OutputVariable;
import cmg.tools.ffs.engine.request.Item;
import cmg.tools.ffs.engine.request.TrafficItem;
import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.management.Agent;
import cmg.tools.ffs.plugins.diameter.datatypes.Datatype;
import cmg.tools.ffs.plugins.diameter.datatypes.DatatypeGrouped;
import cmg.tools.ffs.plugins.diameter.dictionary.Dictionary;
import cmg.tools.ffs.plugins.diameter.dictionary.DictionaryParserAbstract;
import cmg.tools.ffs.util.ByteHelper;
import cmg.tools.ffs.util.DateUtil;
import cmg.tools.ffs.util.KeyTree;
import cmg.tools.ffs.util.ResultAndData;
import cmg.tools.ffs.util.SystemProperties;

import com.ericsson.pps.diameter.rfcapi.base.ApplicationAlreadyInUseException;
import com.ericsson.pps.diameter.rfcapi.base.DiameterConfig;
import com.ericsson.pps.diameter.rfcapi.base.DiameterStack;
import com.ericsson.pps.diameter.rfcapi.base.PeerConnectionListener;
import com.ericsson.pps.diameter.rfcapi.base.avp.Avp;
import com.ericsson.pps.diameter.rfcapi.base.avp.AvpDataException;
import com.ericsson.pps.diameter.rfcapi.base.avp.ExperimentalResultAvp;
import com.ericsson.pps.diameter.rfcapi.base.avp.avpdatatypes.ApplicationId;
import com.ericsson.pps.diameter.rfcapi.base.avp.avpdatatypes.DiameterUri;
import com.ericsson.pps.diameter.rfcapi.base.avp.avpdatatypes.Grouped;
import com.ericsson.pps.diameter.rfcapi.base.avp.avpdatatypes.UTF8String;
import com.ericsson.pps.diameter.rfcapi.base.message.ApplicationRequestListener;
import com.ericsson.pps.diameter.rfcapi.base.message.DiameterAnswer;
import com.ericsson.pps.diameter.rfcapi.base.message.DiameterAnswerListener;
import com.ericsson.pps.diameter.rfcapi.base.message.DiameterRequest;
import com.ericsson.pps.diameter.rfcapi.util.DiameterLoggerFactory;
import com.sun.org.apache.xerces.internal.dom.DocumentImpl;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.net.UnknownServiceException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Diameter Plug-in
 *
 * Sends Diameter requests to a primary (and optional secondary) peer, validates
 * the answers and answers incoming Diameter requests for waiting items.
 */
public class Diameter extends AbstractFramework implements DiameterAnswerListener, PeerConnectionListener,
        ApplicationRequestListener, DiameterMBean {
    // Keys in the data structure holding the expected DiameterAnswer
    public static final String KEY_DIAMETER_ANSWER = "DiameterAnswer";
    /**
     * Data key for the answer XML used instead of KEY_DIAMETER_ANSWER when an incoming request
     * fails validation against its KEY_DIAMETER_REQUEST document; only
     * createUserDefinedDiameterAnswer reads it.
     */
    public static final String KEY_DIAMETER_ANSWER_INVALID = "DiameterAnswer-Invalid";
    // Keys in the data structure where the DiameterRequest will be supplied
    public static final String KEY_DIAMETER_REQUEST = "DiameterRequest";
    // Key refering to the Request-Type to send
    public static final String KEY_REQUEST_TYPE = "RequestType";
    // Key referring to the Answer-Type from a received Diameter Request, which should be an answer type.
    public static final String KEY_ANSWER_TYPE = "AnswerType";
    // Key for the session ID
    public static final String KEY_SESSION_ID = "Session-Id";
    // Key referring the AVP Result-Code
    public static final String KEY_RESULT_CODE = "Result-Code";
    /**
     * Data key for the Result-Code sent back when an incoming request fails validation;
     * getResultCode reads it in place of KEY_RESULT_CODE in that case and falls back to
     * defaultProcessAnswerResultCode when it is absent or not an integer.
     */
    public static final String KEY_RESULT_CODE_INVALID = "Result-Code-Invalid";
    /**
     * PeerId values matched case-insensitively in exec. setPrimaryConnection and
     * setSecondaryConnection also store these two strings in lastHandledPeer, and setPeerToHandle
     * compares against them with exact case.
     */
    public static final String KEY_PRIMARY_PEER = "primary";
    public static final String KEY_SECONDARY_PEER = "secondary";
    // Key for specifying which peer to send the message to.
    public static final String KEY_PEER_IDENTIFIER = "PeerId";
    // The instance of the stack
    private DiameterStack theStack;
    // Default value of command code
    private int defaultCommandCode = -1;
    // Vendor id of the message
    private int vendId;
    // Acct application id for configuration
    private int acctId;
    // Auth application id for configuration
    private int authId;
    // Application id for configuration
    private int applicationId;
    // The Dictionary instance
    private Dictionary dictionary;
    // Shall the contents of the AVPs be logged?
    private boolean shallLogData;
    // Node name of an request or a response, used with shallLogData, if you enabled that
    private static final String ELEMENT_REQUEST_NAME = "RequestData";
    /**
     * Root element name for answer traffic XML and for the TIMEOUT and EXCEPTION error documents;
     * validateSessionId also switches to it once it has read the request's Session-Id.
     */
    private static final String ELEMENT_RESPONSE_NAME = "ResponseData";
    /**
     * Root element of outgoing request traffic XML. It holds the same text as
     * ELEMENT_REQUEST_NAME, which is instead passed to the request builder as the element to read
     * AVPs from.
     */
    private static final String TAG_ROOT = "RequestData";
    /**
     * Element name of each AVP in logged traffic XML; grouped AVPs nest further AVP elements
     * inside it.
     */
    private static final String TAG_AVP = "AVP";
    // Maps that keeps all request that are waiting for an response
    private final ConcurrentHashMap<DiameterRequest, Result> requestManager = new ConcurrentHashMap<DiameterRequest, Result>();
    // Maps request type names to command codes.
    private final Map<String, Integer> requestType = new Hashtable<String, Integer>();
    // Map holding references to the waiting items during a waiting item, key is the Session-Id extracted from the waiting item.
    private final ConcurrentHashMap<String, ResultAndData> callbackReferences = new ConcurrentHashMap<String, ResultAndData>();
    // Queue holding callback references waiting items that had not defined a Session-Id, and where processed in the order they came in.
    private final Queue<ResultAndData> orderdCallback = new LinkedBlockingQueue<ResultAndData>();
    // Integer for value 263, which is the Session-Id AVP
    private static final int SESSION_ID = 263;
    // Store the primary peer destination URI
    private String primaryDestinationURI = "";
    // Store the secondary peer destination URI
    private String secondaryDestinationURI = "";
    // Store the primary peer destination realm
    private String primaryDestinationRealm = "";
    // Store the secondary peer destination realm
    private String secondaryDestinationRealm = "";
    // Variable for primary peer id.
    private static final int PRIMARY_PEER_ID = 1;
    // Variable for secondary peer id.
    private static final int SECONDARY_PEER_ID = 2;
    // Represents the primary peer has just been added.
    private static final int PRIMARY_INITIAL_ATTACH = 0;
    // Represents Primary connection establishment is successfull.
    private static final int PRIMARY_INITIAL_ACTIVATION = 1;
    //Represents Primary connection has been established after it was lost during execution.
    private static final int PRIMARY_REACTIVATION = 2;
    //Status of the primary connection with the deatination as defined above.
    //It is used to differentiate between initial primary activation and reactivation after failure.
    private int primaryActivationStatus;
    // Time to wait for primary peer when it is reactivated.
    private long primaryReconnectTime;
    // Control the opening of the new connection with primary
    private volatile boolean reconnectTimerExpired = true;
    // Whether requests are marked as failed while the link is down.
    private boolean linkFailureEnabled;
    // Whether to automatically switch back to primary once it is reconnected.
    private boolean primaryFallbackEnabled;
    // Store the link status.
    private volatile boolean linkDown = true;
    /**
     * Both peers start as down, so linkDown stays true and exec refuses to send until
     * peerConnected reports the primary or secondary URI. Stack listener threads write these flags
     * and threads running exec read them, hence volatile.
     */
    private volatile boolean primaryDown = true;
    private volatile boolean secondaryDown = true;
    // Store id for last peer handled.
    private String lastHandledPeer;
    // Latches for synchronizing with the primary peer connection establishment.
    // Used to wait for CEA from the primary peer in the startup (or fallback to secondary peer to start with).
    private final CountDownLatch latch = new CountDownLatch(1);
    // Strict validator for Diameter request and answers where XML files are present.
    private DiameterAnswerValidator answerValidator = null;
    /**
     * The instance hash code keeps the MBean name distinct when several plug-in instances are
     * registered at once; terminate unregisters the same name.
     */
    private String jmxName = "type=Plugins,group=Diameter,name=" + this.hashCode();
    /**
     * Result-Code for answers to incoming requests when no waiting item matches or the item gives
     * no usable Result-Code. init replaces it with the answerResultCode argument when that parses
     * as an integer.
     */
    private int defaultProcessAnswerResultCode = 2002;
    // Result-Code used when creating the answer for an incoming request fails
    private int exceptionAnswerResultCode = 5012;
    /**
     * Built in init from the loaded dictionary. It turns the XML documents in item data into AVPs,
     * both for outgoing requests in exec and for user-defined answers in
     * createUserDefinedDiameterAnswer.
     */
    private DiameterRequestModelBuilder requestBuilder;

    /**
     * Fills the name-to-command-code table used by getCommandCode and registers the MBean. Answer
     * names such as STA, AAA or ULA map to the same code as their request, because a Diameter
     * answer carries its request's command code and differs only in the request flag. A type not
     * listed here can still be given as a plain number in the item data.
     */
    public Diameter() throws Exception {
        super("cmg.tools.ffs.plugins.diameter.Diameter");

        DiameterLoggerFactory.instance("cmg.tools.ffs.plugins.diameter.DiameterLogger");
        requestType.put("ACR", 271);
        requestType.put("CCR", 272);
        requestType.put("ASA", 274);
        requestType.put("RAA", 258);
        requestType.put("STR", 275);
        requestType.put("STA", 275);
        requestType.put("AAR", 265);
        requestType.put("AAA", 265);
        requestType.put("CIR", 0x0fffffe);
        requestType.put("RAR", 258);
        requestType.put("ASR", 274);
        requestType.put("SLR", 8388633);
        requestType.put("SNR", 8388634);
        requestType.put("ULR", 316);
        requestType.put("CLR", 317);
        requestType.put("AIR", 318);
        requestType.put("IDR", 319);
        requestType.put("DSR", 320);
        requestType.put("PUR", 321);
        requestType.put("RSR", 322);
        requestType.put("NOR", 323);
        requestType.put("ECR", 324);
        requestType.put("ULA", 316);
        requestType.put("CLA", 317);
        requestType.put("AIA", 318);
        requestType.put("IDA", 319);
        requestType.put("DSA", 320);
        requestType.put("PUA", 321);
        requestType.put("RSA", 322);
        requestType.put("NOA", 323);
        requestType.put("ECA", 324);
        // Registration happens in the constructor, before init, so the MBean exists even if init
        // later throws; terminate removes it.
        Agent.register(jmxName, this);
    }

    /**
     * Checks the configuration keys init depends on and throws DiameterException at the first
     * failure, so a configuration with several problems reports them one per attempt. A key counts
     * as missing when getValueFromKey returns null. The three numeric keys are parsed only to
     * prove they are integers; init parses them again for use.
     */
    private void checkMandatorySettings(Map<String, Object> config) throws Exception {
        String mandatoryData;
        // Mandatory fields
        // Check mandatory data: ownRealm
        mandatoryData = getValueFromKey("ownRealm", config);
        if (null == mandatoryData)
            throw new DiameterException("ownRealm is missing");

        // Check mandatory data: ownURI
        mandatoryData = getValueFromKey("ownURI", config);
        if (null == mandatoryData)
            throw new DiameterException("ownURI is missing");

        // Check mandatory data: ownProductID
        mandatoryData = getValueFromKey("ownProductID", config);
        if (null == mandatoryData)
            throw new DiameterException("ownProductID is missing");

        // Check mandatory data: destRealm
        mandatoryData = getValueFromKey("destRealm", config);
        if (null == mandatoryData)
            throw new DiameterException("destRealm is missing");

        // Check mandatory data: destURI
        mandatoryData = getValueFromKey("destURI", config);
        if (null == mandatoryData)
            throw new DiameterException("destURI is missing");

        // Check mandatory data: destVendorID
        mandatoryData = getValueFromKey("destVendorID", config);
        if (null != mandatoryData)
            try {
                // The parsed value is discarded; the call only proves the text is an integer, so
                // "193" passes while "abc" or "1.5" becomes a DiameterException carrying the
                // NumberFormatException message.
                Integer.parseInt(mandatoryData);
            } catch (NumberFormatException exception) {
                throw new DiameterException("destVendorID error: " + exception.getMessage());
            }
        else
            throw new DiameterException("destVendorID is missing");

        // Check mandatory data: AcctAppID
        mandatoryData = getValueFromKey("AcctAppID", config);
        if (null != mandatoryData)
            try {
                Integer.parseInt(mandatoryData);
            } catch (NumberFormatException exception) {
                throw new DiameterException("AcctAppID error: " + exception.getMessage());
            }
        else
            throw new DiameterException("AcctAppID is missing");

        // Check mandatory data: AuthAppID
        mandatoryData = getValueFromKey("AuthAppID", config);
        if (null != mandatoryData)
            try {
                Integer.parseInt(mandatoryData);
            } catch (NumberFormatException exception) {
                throw new DiameterException("AuthAppID error: " + exception.getMessage());
            }
        else
            throw new DiameterException("AuthAppID is missing");

        // dictionary file
        mandatoryData = getValueFromKey("dictionaryPath", config);
        // Required here in addition to the keys getMandatoryArguments returns; init passes this
        // path to the Dictionary constructor.
        if (null == mandatoryData)
            throw new DiameterException("dictionaryPath is missing");
    }

    /**
     * Create an error XML result dokument.
     *
     * @param rootElementName
     *            the name of the root element
     * @param errorName the name of the error childNode
     * @param message
     *            the error message
     * @return an error XML result dokument
     */
    private String createXMLString(String rootElementName, String errorName, String message) {
        Document document = new DocumentImpl();
        Element root = document.createElement(rootElementName);
        root.setAttributeNS(null, "datestamp", DateUtil.getDate());

        // Adds one child named by errorName that carries the message. For example, root
        // ResponseData with errorName TIMEOUT and an empty message serialises as a ResponseData
        // element with a datestamp attribute and an empty TIMEOUT child.
        Element element = document.createElement(errorName);
        element.setAttributeNS(null, "message", message);
        root.appendChild(element);
        document.appendChild(root);

        // Returns null when serialisation fails, and callers store that null as traffic data or
        // log text.
        return convertDocumentToString(document);
    }

    /**
     * Returns the packet data in XML format as a string
     *
     * @param avpList
     *            list of AVPs to be logged
     * @param rootElementName
     *            name of the XML root node
     * @param name not used
     */
    private String createXMLString(List<Avp> avpList, String rootElementName, String name) {
        // AVP elements are added only when shallLogData is set; otherwise the document holds just
        // the datestamped root. A null list with logging enabled yields an ERROR element with a
        // DataMissing attribute in place of AVPs.
        Document document = new DocumentImpl();
        Element root = document.createElement(rootElementName);
        root.setAttributeNS(null, "datestamp", DateUtil.getDate());

        if (shallLogData) {
            if(null != avpList) {
                logAvpList(avpList, document, root);
            } else {
                Element errorElement = document.createElementNS(null,"ERROR");
                errorElement.setAttributeNS(null, "DataMissing", "Cannot retrieve the AVP list from the request.");
                root.appendChild(errorElement);
            }
        }

        document.appendChild(root);
        return convertDocumentToString(document);
    }

    /**
     * Serialises a DOM document to indented text. Two indentation settings are applied, a factory
     * attribute and an output property, because which one a transformer honours depends on its
     * implementation. Any failure, including a factory that rejects the attribute with
     * IllegalArgumentException, is logged as a warning and turned into a null return rather than
     * thrown.
     */
    private String convertDocumentToString(Document document) throws TransformerFactoryConfigurationError {
        StreamResult result = new StreamResult(new StringWriter());
        DOMSource source = new DOMSource(document);

        try {
            // Log the packet data in XML format
            TransformerFactory factory = TransformerFactory.newInstance();
            factory.setAttribute("indent-number", new Integer(4));

            Transformer transformer = factory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            transformer.transform(source, result);

            // The writer is the StringWriter created above, so its toString holds the whole
            // serialised document.
            return result.getWriter().toString();

        } catch (Exception e) {
            logWarning(new Object[]{ e.getMessage() });
        }

        return null;
    }

    /**
     * Calls logAvp for each AVP in order. logAvp calls back here for grouped AVPs, so the nesting
     * depth in the XML follows the depth of the groups.
     */
    private void logAvpList(List<Avp> avpList, Document document, Element root) throws NullPointerException {
        for(Avp avp : avpList) {
            logAvp(avp, document, root);
        }
    }

    // Adds the AVP as an XML element, grouped AVPs recursively
    private void logAvp(Avp avp, Document document, Element root) {
        Element elementAVP;
        elementAVP = document.createElementNS(null, TAG_AVP);
        elementAVP.setAttributeNS(null, "code", String.valueOf(avp.getAvpCode()));

        // "dummy" settings, we do not really need those attributes in the log after all...
        // if needed they will be filled below..
        elementAVP.setAttributeNS(null, "code-name", "");
        elementAVP.setAttributeNS(null, "value", "");

        // Calculate vendor
        elementAVP.setAttributeNS(null, "vendor-id", Integer.toString(avp.getVendorId()));
        elementAVP.setAttributeNS(null, "mandatory", String.valueOf(avp.getMBit()));
        elementAVP.setAttributeNS(null, "protected", String.valueOf(avp.getPBit()));

        // Look up the data in the dictionary object
        // in order to log enumerator values in textual format along with type information
        Datatype datatype;
        Map<DictionaryParserAbstract.AVP_attributes, Object> avpStructure;
        // Dictionary keys are "avp.<code>" for vendor 0 and "avp.<code>.<vendor>" otherwise. An
        // AVP with code 1000 and vendor 99 is looked up as "avp.1000.99", and the same code with
        // vendor 0 as "avp.1000". getDatatypeFromDictionary builds its keys the same way.
        StringBuilder avpKey = new StringBuilder("avp.").append(avp.getAvpCode());
        // The vendor test reads back the attribute string written above, so vendor 0 is recognised
        // by the text "0".
        String vendorId = elementAVP.getAttribute("vendor-id");
        if (!vendorId.equals("0")) {
            avpKey.append("."+avp.getVendorId());
            avpStructure = dictionary.getCode(avpKey.toString());
        } else {
            avpStructure = dictionary.getCode(avpKey.toString());
        }

        if (null != avpStructure) {
            elementAVP.setAttributeNS(null, "code-name", avpStructure.get(DictionaryParserAbstract.AVP_attributes.name).toString());
            // An AVP is logged as a group when the stack object is a Grouped instance or the
            // dictionary types it as grouped. Its children become nested AVP elements and its own
            // value stays empty. A group whose data cannot be parsed keeps its element but has no
            // children.
            if(avp instanceof Grouped
                || avpStructure.get(DictionaryParserAbstract.AVP_attributes.type) instanceof DatatypeGrouped) {
                elementAVP.setAttributeNS(null, "value", "");
                try {
                    logAvpList(avp.getDataAsGroup(), document, elementAVP);
                } catch (AvpDataException e) {
                    logWarning(new Object[]{ "Could not parse the containing of the grouped AVP (code: " + avp.getAvpCode() + ")."});
                }
            } else {
                // AVP code 279 is logged as a group of AVPs
                datatype = (Datatype) avpStructure.get(DictionaryParserAbstract.AVP_attributes.type);
                if (null != datatype) {
                    try {
                        // Code 279 reaches this branch only when the dictionary does not type it
                        // as grouped. Its data is still parsed and logged as a group of AVPs
                        // rather than converted by its datatype.
                        if(279 != avp.getAvpCode()) {
                            String avpValue;
                            try{
                                // A conversion failure is written into the value as
                                // "(Exception:<message>)", so the element is still logged along
                                // with the rest of the list.
                                avpValue = datatype.getValue(avp);
                            } catch (Exception e) {
                                logWarning(new Object[]{ "Got exception while logging AVP.", e});
                                avpValue = "(Exception:" + e.getMessage()+")";
                            }
                            elementAVP.setAttributeNS(null, "value", avpValue);
                            Map<?, ?> enumeration = (Map<?, ?>) avpStructure.get(DictionaryParserAbstract.AVP_attributes.enumeration);
                            // The enumeration is consulted only for values that look like a signed
                            // integer of one to nine digits, which always fits in an int, so
                            // Integer.valueOf cannot overflow. For example "1" looks up key 1,
                            // while "12345678901" or "abc" skip the lookup. A missing name is
                            // written as the text "null".
                            Object valueName = null != enumeration && avpValue.matches("-?\\d{1,9}") ? enumeration.get(Integer.valueOf(avpValue)) : null;
                            elementAVP.setAttributeNS(null, "value-name", String.valueOf(valueName));
                        } else {
                            try {
                                List<Avp> avpList = avp.getDataAsGroup();
                                logAvpList(avpList, document, elementAVP);
                            } catch (AvpDataException e) {
                                logWarning(new Object[]{ "Could not parse the containing of the grouped AVP (code: " + avp.getAvpCode() + ")."});
                            }
                        }
                    } catch (Exception e) {
                        logWarning(new Object[]{ "Error converting data for the AVP (code: " + avp.getAvpCode() + "): " + e.getMessage(), e});
                    }
                }
            }

        } else {
            // AVPs absent from the dictionary are logged with their raw bytes as signed decimal
            // values, so data bytes 0x01 and 0xFF appear as "[1, -1]".
            byte[] data = avp.getData();
            StringBuilder sb = new StringBuilder("[");
            for(int i = 0; i < data.length; i++) {
                if(i > 0) {
                    sb.append(", ");
                }
                sb.append(data[i]);
            }
            sb.append("]");

            elementAVP.setAttributeNS(null, "code-name", "UNKNOWN AVP");
            elementAVP.setAttributeNS(null, "value", sb.toString());
        }

        root.appendChild(elementAVP);
    }

    /**
     * Brings the plug-in to a ready state, and the order of steps matters. The configuration is
     * checked first, then the dictionary is loaded, because the request builder, the answer
     * validator and AVP logging all need it. Stack settings and applications are set before start
     * and static routes after it; the method then blocks on latch until the primary peer connects.
     * It throws if the configuration is invalid, the stack fails to start, or neither peer is
     * connected when the wait ends.
     */
    public void init(boolean shallLogData, Map<String, Object> arguments) throws Exception {
        this.shallLogData = shallLogData;
        // Check that mandatory settings where set
        checkMandatorySettings(arguments);

        try {
            dictionary = new Dictionary(getLogHelper(), getValueFromKey("dictionaryPath", arguments));
            requestBuilder = new DiameterRequestModelBuilder(dictionary);
            answerValidator = new DiameterAnswerValidator(getLogger(), dictionary);
        } catch (Exception e) {
            throw new Exception("Error loading the diameter dictionary: " + e.getMessage(), e);
        }

        try {
            // A non-numeric or absent answerResultCode keeps the current default and only logs a
            // warning.
            defaultProcessAnswerResultCode = Integer.parseInt(getValueFromKey("answerResultCode", arguments));
        } catch (NumberFormatException e) {
            logWarning(new Object[]{ "Can not parse argument 'answerResultCode' using: " + this.defaultProcessAnswerResultCode });
        }

        // Creates the stack
        theStack = new DiameterStack();
        // Registered before start, so the peerAdded and peerConnected events raised while the
        // stack comes up reach this instance, including the one init waits for.
        theStack.addPeerConnectionListener(this);

        // Load mandatory configuration settings
        DiameterConfig theConfig = theStack.getDiameterConfig();
        String ownUri = getValueFromKey("ownURI", arguments);
        theConfig.setValue("OwnDiameterURI", ownUri);
        // SCTP transport settings, only used when the own URI uses SCTP.
        try{
            // SCTP values are read only when the protocol of the own URI is sctp. Any
            // RuntimeException, such as a NumberFormatException from one absent sctp key, stops
            // the remaining SCTP settings with a single warning. The settings applied before it
            // stay, and init continues.
            DiameterUri diameterUri = new DiameterUri(ownUri);
            if(diameterUri.getProtocol().compareToIgnoreCase("sctp") == 0){
                logInfo("Diameter Plug-in is being started for SCTP as the transport protocol.");
                theConfig.setValue("SctpNumOutstreams",Integer.parseInt(getValueFromKey("sctpNumOutstreams", arguments)));
                theConfig.setValue("SctpMaxInstreams",Integer.parseInt(getValueFromKey("sctpMaxInstreams", arguments)));
                theConfig.setValue("SctpMaxInitAttempts",Integer.parseInt(getValueFromKey("sctpMaxInitAttempts", arguments)));
                theConfig.setValue("SctpMaxInitTimeout",Integer.parseInt(getValueFromKey("sctpMaxInitTimeout", arguments)));
                theConfig.setValue("SctpRtoInitial",Integer.parseInt(getValueFromKey("sctpRtoInitial", arguments)));
                theConfig.setValue("SctpRtoMax",Integer.parseInt(getValueFromKey("sctpRtoMax", arguments)));
                theConfig.setValue("SctpRtoMin",Integer.parseInt(getValueFromKey("sctpRtoMin", arguments)));
                theConfig.setValue("SctpAsocMaxRxt",Integer.parseInt(getValueFromKey("sctpAsocMaxRxt", arguments)));
                theConfig.setValue("SctpValidCookieLife",Integer.parseInt(getValueFromKey("sctpValidCookieLife", arguments)));
                theConfig.setValue("SctpHbInterval",Integer.parseInt(getValueFromKey("sctpHbInterval", arguments)));
                theConfig.setValue("SctpPathMaxRxt",Integer.parseInt(getValueFromKey("sctpPathMaxRxt", arguments)));
            }
        }catch (RuntimeException e){
            logWarning(new Object[]{ "Failed in finding or setting up the SCTP transport settings for stack to use SCTP." });
        }
        theConfig.setValue("OwnRealm", getValueFromKey("ownRealm", arguments));
        theConfig.setValue("OwnProductName", getValueFromKey("ownProductID", arguments));
        try {
            // ownVendorID is optional; a missing or non-numeric value is replaced by 0 with a
            // warning.
            theConfig.setValue("OwnVendorID", Integer.parseInt(getValueFromKey("ownVendorID", arguments)));
        } catch (NumberFormatException e) {
            logWarning(new Object[]{ "Parameter : ownVendorID not found in configuration or is not a number. Defaulting it to Zero."});
            theConfig.setValue("OwnVendorID", 0);
        }
        try {
            // tcTimer and requestTimeout are optional; without a number the stack keeps its own
            // defaults.
            theConfig.setValue("TCTimer", Integer.parseInt(getValueFromKey("tcTimer", arguments)));
        } catch (NumberFormatException e) {
            logInfo("Parameter : tcTimer not found in configuration or is not a number. Leaving unset.");
        }
        //Allows configuring the message timeout of the stack for all message types.
        try {
            theConfig.setValue("DefaultMessageTimeout", Integer.parseInt(getValueFromKey("requestTimeout", arguments)));
        } catch (NumberFormatException e) {
            logInfo("Parameter : requestTimeout not found in configuration or is not a number. Leaving unset.");
        }
        //Note the fact to the user that modifying the stack timeout for messages would have the FFS timing out messages due to the stack even if the request timeout value in the request defintion was much more. Would make troubleshooting those cases easier.
        logWarning(new Object[]{ "NOTE : If the timeout value in the request definitions are smaller than the DefaultMessageTimeout value, \n" +
        "       the FFS will time-out requests that may or may not be received by the stack later.\n" +
        "       Another undesireable result of this may be that the FFS tries to send a new request in\n" +
        "       the same session which will cause a session-aware receiver to reply with Session Busy."});

        try {
            // Unlike the timers above, TITimer always gets a value: a failure of any kind falls
            // back to 45000, which the warning calls 45 seconds.
            theConfig.setValue("TITimer", Integer.parseInt(getValueFromKey("TITimer", arguments)));
        } catch (Exception e) {
            logWarning(new Object[]{ "Parameter : TITimer (Timeout for request) not found in config or is not a number. Defaulting it to 45 seconds."});
            theConfig.setValue("TITimer", 45000);
        }
        // Peers other than the configured destinations may connect and get replies. The peer
        // callbacks leave the peer flags unchanged for them, and getPeerType reports them as
        // "Unknown".
        theConfig.setValue("AcceptUnknownPeers", true);
        theConfig.setValue("SendReplyToUnknownPeers", true);
        // checkMandatorySettings has already checked these values, so the parses here do not
        // throw.
        vendId = Integer.parseInt(getValueFromKey("destVendorID", arguments));
        acctId = Integer.parseInt(getValueFromKey("AcctAppID", arguments));
        authId = Integer.parseInt(getValueFromKey("AuthAppID", arguments));
        // applicationId is the id checkAppIds accepts, and exec uses it for every request it
        // creates. An invalid pair throws DiameterException and aborts init before the stack
        // starts.
        applicationId = checkAppIds(acctId, authId);

        ApplicationId appID = new ApplicationId(vendId, acctId, authId);
        if (0 != vendId) {
            //Add the default application id format that uses default vendor-id "0" in addition to the custom 
            //vendor-id for the app
            ApplicationId id = new ApplicationId(0, acctId, authId);
            logDebug(new Object[]{ "The vendor id is not 0, adding a 'default' application with the ID:" + id.toString()});
            theStack.diameterConfig.addApplication(id);
            try {
                theStack.diameterConfig.addRequestListener(this, id);
            } catch (ApplicationAlreadyInUseException e) {
                // A listener already registered for this id is tolerated; the conflict is only
                // logged at debug level, and init goes on.
                if (isLogDebug()) {
                    StringBuilder errorMessage = new StringBuilder();
                    errorMessage.append("Request Listener for Application Id [");
                    errorMessage.append(id.toString());
                    errorMessage.append(" already exists. Exception message: ");
                    errorMessage.append(e.getMessage());
                    logDebug(new Object[]{ errorMessage.toString() });
                }
            }
        }
        theStack.diameterConfig.addApplication(appID);
        try {
            theStack.diameterConfig.addRequestListener(this, appID);
        } catch (ApplicationAlreadyInUseException e) {
            if (isLogDebug()) {
                StringBuilder errorMessage = new StringBuilder();
                errorMessage.append("Request Listener for Application Id [");
                errorMessage.append(appID.toString());
                errorMessage.append(" already exists. Exception message: ");
                errorMessage.append(e.getMessage());
                logDebug(new Object[]{ errorMessage.toString() });
            }
        }

        // Extra applications and supported vendors are added after the default ones; both readers
        // return quietly when their argument cannot be read.
        addAdditionalAppIDs(arguments);
        addAdditionalVendorIDs(arguments);

        // Read parameters for fallback to primary once its link is restored.
        try {
            // Boolean.parseBoolean gives false for anything but "true" in any case, null included,
            // so fallback stays off by default. primaryReconnectTime is read only when fallback is
            // enabled, and a non-numeric value then aborts init with IllegalArgumentException.
            primaryFallbackEnabled = Boolean.parseBoolean(getValueFromKey("primaryFallbackEnabled", arguments));
            if (primaryFallbackEnabled) {
                primaryReconnectTime = Integer.parseInt(getValueFromKey("primaryReconnectTime", arguments));
            }
        } catch (NumberFormatException ne) {
            throw new IllegalArgumentException("Primary reconnect time should be numeric." + ne.getMessage());
        }

        // Same parsing rule: linkFailureEnabled is false unless the argument is "true".
        linkFailureEnabled = Boolean.parseBoolean(getValueFromKey("linkFailureEnabled", arguments));
        // Applied after all the settings above and before start, so a config.<name> argument can
        // override a value set earlier in init.
        setArbitraryDiameterSettings(theConfig, arguments);

        logDebug(new Object[]{ theStack.diameterConfig.toString() });

        try {
            logInfo("Starting the stack...");
            // An IOException from start is rethrown as a DiameterException that carries only its
            // message.
            theStack.start();
            logInfo("The stack started successfully!");
        } catch (IOException e) {
            throw new DiameterException(e.getMessage());
        }

        // Reading (mandatory) destination configuration settings
        primaryDestinationRealm = getValueFromKey("destRealm", arguments);
        primaryDestinationURI = getValueFromKey("destURI", arguments);
        // The primary URI and realm are kept in fields because the peer callbacks identify the
        // primary by exact comparison with the URI passed to them, and setPrimaryConnection builds
        // each request's destination from them.
        theConfig.addStaticRoute(primaryDestinationRealm, -1, primaryDestinationURI);

        // Optional secondary realm and URI
        secondaryDestinationRealm = getValueFromKey("secondaryDestRealm", arguments);
        // A secondary route is added only when both secondaryDestRealm and secondaryDestURI are
        // non-empty.
        if(secondaryDestinationRealm.isEmpty()) {
            logInfo("No secondary peer defined.");
        } else {
            secondaryDestinationURI = getValueFromKey("secondaryDestURI", arguments);
            if(!secondaryDestinationURI.isEmpty()) {
                theConfig.addStaticRoute(secondaryDestinationRealm, -1, secondaryDestinationURI);
            }
        }

        // Waits for the primary's connection, which peerConnected signals by counting down latch.
        // waitForCEATimeout defaults to 15000 ms, and zero or a negative value skips the wait.
        // Example: with 5000 ms, a silent primary and a secondary that connected after 2 s, the
        // wait times out, secondaryDown is false, and init returns and uses the secondary. With no
        // secondary, the stack is stopped and init throws.
        if (theStack.isStarted()) {
            int waitForCEATimeout = 15000;
            try {
                waitForCEATimeout = Integer.parseInt(getValueFromKey("waitForCEATimeout", arguments));
            } catch(NumberFormatException n) {
                logWarning(new Object[] { "Parameter : waitForCEATimeout could not be found hence using default value as " + waitForCEATimeout });
            }

            if(waitForCEATimeout > 0) {
                logInfo("Waiting for CEA from primary peer... " + waitForCEATimeout + " ms.");
                if (!latch.await(waitForCEATimeout ,  TimeUnit.MILLISECONDS)) {
                    if(secondaryDown) {
                        if(theStack.isStarted()) {
                            // Errors from stopping are ignored, so the caller sees the
                            // DiameterException below rather than a shutdown failure.
                            try{ theStack.stop(); }catch(Exception e){}
                        } else {
                            logInfo("Stack not started...");
                        }
                        throw new DiameterException("Did not get any CEA from primary peer within " + waitForCEATimeout + " ms and no secondary peer available. Stopped the stack.");
                    } else {
                        logWarning(new Object[] { "Did not get any CEA from primary peer within " + waitForCEATimeout + " ms, but secondary peer is connected... lets use that one" });
                    }
                }
            } else {
                log(Level.INFO,new Object[]{ "Will continue without waiting for CEA since the parameter 'waitForCEATimeout' is set to zero (0)"});
            }

        } else {
            throw new DiameterException("The diameter stack failed to start!");
        }
    }

    /**
     * Passes every argument whose key starts with "config." to the stack configuration, with the
     * prefix removed to form the parameter name. A value may start with a type in parentheses:
     * "(int)30" sets an int 30, "(LONG)5" sets a long 5 after lower-casing, and a value with no
     * prefix is set as a string. Failures are logged per key and do not stop the other keys.
     */
    private void setArbitraryDiameterSettings(DiameterConfig theConfig, Map<String, Object> arguments) {

        for(Map.Entry<String,Object> e : arguments.entrySet()) {
            String key = e.getKey();
            if(!key.startsWith("config.")) {
                continue;
            }
            String param = key.substring("config.".length());
            String value = String.valueOf(e.getValue());

            // An optional "(type)" prefix selects the value type
            String type = null;
            int pos = -1;
            // The prefix is stripped only when ")" is past position 1 and something follows it, so
            // "()5" and "(int)" stay whole and are set as strings.
            if(value.startsWith("(") && (pos = value.indexOf(")")) > 1 && value.length() > pos+1) {
                type = value.substring(1, pos);
                value = value.substring(pos + 1,value.length());
            }
            try{
                if(type == null) {
                    type = "string";
                } else {
                    type = type.toLowerCase();
                }
                setDiameterSetting(theConfig, param, value, type);
            }catch (IllegalArgumentException ex) {
                logWarning(new Object[] { "Could not set Arbitrary Diameter Setting ", key, " of type ", type, " to ", value, ex });
            }
        }
    }

    /**
     * Types other than string, int, long and boolean leave didSet false, so "(float)1.5" ends in
     * the same exception as a parameter the stack refuses.
     */
    private void setDiameterSetting(DiameterConfig theConfig, String param, String value, String type) {
        logDebug(new Object[]{ "Setting Arbitrary Diameter Setting ", param, " of type ", type, " to ", value});
        boolean didSet = false;
        if("string".equals(type)) {
            didSet = theConfig.setValue(param, value);
        } else if("int".equals(type)) {
            didSet = theConfig.setValue(param, Integer.parseInt(value));
        } else if("long".equals(type)) {
            didSet = theConfig.setValue(param, Long.parseLong(value));
        } else if("boolean".equals(type)) {
            // Boolean.parseBoolean does not throw: any text other than "true", in any case, sets
            // false.
            didSet = theConfig.setValue(param, Boolean.parseBoolean(value));
        }
        if(!didSet) {
            throw new InvalidParameterException("Parameter set returned false, " + param);
        }
    }

    /**
     * Reads additionalVendorIDs as a semicolon-separated list and adds each entry as a supported
     * vendor. Any throwable while reading or splitting the value, such as a null value, makes the
     * method return without adding anything. Empty entries, such as the first one in ";193", are
     * skipped. A non-numeric entry is logged and skipped, and the format hint is logged once after
     * the loop.
     */
    private void addAdditionalVendorIDs(Map<String,Object> arguments) {

        String additionalVendorIDs = "additionalVendorIDs";
        String msg = additionalVendorIDs + " value should be a vendor-id or a semicolon separated list of vendor-ids: \n" +
        "193;13019;9413 or just 9413";
        boolean error = false;

        String[] theIds = null;
        try{
            theIds = getValueFromKey(additionalVendorIDs, arguments).split(";");
        }catch (Throwable t) { return; }
        for (String id : theIds) {
            try {
                if( id != null && !"".equals(id)) {
                    theStack.diameterConfig.addSupportedVendor(Integer.parseInt(id));
                }
            } catch (Exception e1) {
                logWarning(new Object[]{ "Error parsing Vendor ID for CER : " + id + "\n" + e1.getMessage()});
                error = true;
            }
        }
        if( error ) {
            logWarning(new Object[]{ msg});
        }
    }

    /**
     * Reads additionalAppIDs as semicolon-separated triplets of vendor, Acct and Auth application
     * ids and registers each one as an application with this instance as its request listener. For
     * "10,4,0" the application has vendor 10, Acct 4 and Auth 0. A non-numeric Acct or Auth part
     * is logged and replaced by the configured AcctAppID or AuthAppID. A non-numeric vendor, or
     * fewer than three parts, skips the entry.
     */
    private void addAdditionalAppIDs(Map<String,Object> arguments) {

        String additionalAppIDs = "additionalAppIDs";
        String msg = additionalAppIDs + " value should be comma separated list of: \n" +
        "Vendor-Id, Acct-Application-Id and Auth-Application-Id.\n"+
        "Several id-triplets can be passed separated by semicolon. I.e: 1,0,0;2,0,0";
        boolean error = false;

        String[] theIds = null;
        try{
            theIds = getValueFromKey(additionalAppIDs, arguments).split(";");
        }catch (Throwable t) { return; }
        for (String id : theIds) {
            if(!id.equals("")) {
                int vendorId = vendId;
                int acctAppId = acctId;
                int authAppId = authId;
                String[] parts = id.split(",");
                try {
                    vendorId = Integer.parseInt(parts[0]);
                    try { acctAppId = Integer.parseInt(parts[1]); }
                    catch (NumberFormatException e1) { logWarning(new Object[]{ "Not a number " + parts[1] }); }
                    try { authAppId = Integer.parseInt(parts[2]); }
                    catch (NumberFormatException e1) { logWarning(new Object[]{ "Not a number " + parts[2] }); }
                } catch (Exception e1) {
                    logWarning(new Object[]{ "Error parsing Application ID for CER : " + id + "\n" + e1.getMessage()});
                    error = true;
                    continue;
                }
                ApplicationId appId = new ApplicationId(vendorId, acctAppId, authAppId);
                try {
                    // Ensures correct values are used in order to add a handle for this application id to the stack
                    checkAppIds(acctAppId,authAppId);
                    logInfo("Adding Application Id for CER: " + appId);
                    theStack.diameterConfig.addApplication(appId);
                    try {
                        theStack.diameterConfig.addRequestListener(this, appId);
                    } catch (ApplicationAlreadyInUseException e) {
                        if (isLogDebug()) {
                            StringBuilder errorMessage = new StringBuilder();
                            errorMessage.append("Request Listener for Application Id [");
                            errorMessage.append(appId.toString());
                            errorMessage.append(" already exists. Exception message: ");
                            errorMessage.append(e.getMessage());
                            logDebug(new Object[]{ errorMessage.toString() });
                        }
                    }
                } catch (DiameterException e1) {
                    logWarning(new Object[]{ "Error parsing Application ID for CER : " + appId + "\n" + e1.getMessage() });
                    error = true;
                }
                // error is not reset between entries, so once one entry fails, the hint is logged
                // again after each later entry that reaches this point.
                if( error ) {
                    logWarning(new Object[]{ msg });
                }
            }
        }
    }

    /**
     * Checks an Acct/Auth pair and returns the application id to use. Equal non-zero ids return
     * that id, so (4,4) gives 4. Exactly one positive id with the other 0 returns the positive
     * one, so (4,0) and (0,4) both give 4. (0,0), two different non-zero ids such as (3,4), and
     * pairs such as (-1,0) all throw DiameterException.
     */
    private int checkAppIds(int anAcctAppId, int anAuthAppId) throws DiameterException {
        int theDefaultApplicationId = -1;
        if(anAcctAppId != anAuthAppId) {
            boolean idsCorrect = false;
            if(anAcctAppId > 0 && anAuthAppId == 0) {
                idsCorrect = true;
                theDefaultApplicationId = anAcctAppId;
            }
            if(!idsCorrect && anAuthAppId > 0 && anAcctAppId == 0) {
                idsCorrect = true;
                theDefaultApplicationId = anAuthAppId;
            }
            if(!idsCorrect) {
                throw new DiameterException("AcctAppID and AuthAppID MUST have the same values BUT not 0, OR at least one must have the value 0.");
            }
        }else{
            if(anAcctAppId == 0) {
                throw new DiameterException("AcctAppID and AuthAppID MUST have the same values BUT not 0, OR at least one must have the value 0.");
            }
            theDefaultApplicationId = anAcctAppId;
        }
        return theDefaultApplicationId;
    }

    /**
     * Sends one Diameter request described by the item data and completes result. The command code
     * comes from RequestType, the AVPs from the XML document under DiameterRequest, and the peer
     * from fallback, PeerId or automatic selection. In synchronous mode the calling thread waits
     * on result until processAnswer notifies it. With asynchronous plug-ins the method returns
     * null after sending, and the framework callback in processAnswer completes the result. Each
     * failure before sending marks result and returns it.
     */
    public Result exec(Map<String, Object> data, Result result) {

        if ((null != data) && (null != result) && (data.size() > 0)) {

            // Retrieve command request type
            int theCommandCode = getCommandCode(data, KEY_REQUEST_TYPE);
            // getCommandCode returns defaultCommandCode, -1, for an absent or unknown type, so a
            // type of -1, whether given or defaulted, is never sent.
            if (theCommandCode == defaultCommandCode) {
                logWarning(new Object[]{ "Request Type for the request could not be ascertained. Therefore rejecting this request and marking as Exception."});
                result.markAsException("Request Type for the request could not be ascertained.");
                return result;
            }

            // Creates the object for OutGoing request
            DiameterRequest diameterRequest = theStack.createDiameterRequest(theCommandCode, applicationId);
            // The proxiable bit is set only when PBit's text is exactly "true" after trimming;
            // "TRUE" or "yes" leave it clear.
            if(data.containsKey("PBit") && data.get("PBit").toString().trim().equals("true")) {
                diameterRequest.getDiameterMessage().setProxiableBit(true);
            }
            logDebug(new Object[]{ "Created diameter request:" + diameterRequest.toString()});

            // Retrieving the prepared request
            if (data.containsKey(KEY_DIAMETER_REQUEST))
            {
                // The raw XML is dumped only at FINEST, and only when the stored document is a
                // DocumentImpl.
                if(logger.isLoggable(Level.FINEST))
                {
                    Object todump = data.get(KEY_DIAMETER_REQUEST);
                    if(todump instanceof DocumentImpl)
                    {
                        DocumentImpl xmltodump = (DocumentImpl)todump;
                        logger.log(Level.FINEST, xmltodump.saveXML(null));
                    }
                }

                // Loading AVPs of the request
                try{
                    // A value that is not a Document fails the cast inside this try, so it is
                    // reported like any other build failure: the result is marked as an exception
                    // and nothing is sent.
                    requestBuilder.loadAVPfromXML(diameterRequest, (Document)data.get(KEY_DIAMETER_REQUEST),theCommandCode, ELEMENT_REQUEST_NAME);
                }catch (Exception e){
                    log(Level.SEVERE, new Object[]{ "Unable to create Diameter Request from XML. For result: ", result, ", with data: " , data, e });
                    result.markAsException("Unable to create Diameter Request from XML.", e);
                    return result;
                }

                // Retrieving session-id
                Avp sessionIdAvp = diameterRequest.getAvp(SESSION_ID);
                // Without a Session-Id the request is not sent, and the result is marked Other
                // rather than failed or exception.
                if (null == sessionIdAvp) {
                    String message = "ERROR: AVP 263 (Session-Id) is missing in the request.";
                    result.markAsOther(message);
                    logDebug(new Object[]{ message });
                    return result;
                }
                // Extract the Session-Id value
                UTF8String sessionAVP = new UTF8String(sessionIdAvp);
                String sessionID;
                try {
                    sessionID = sessionAVP.getValue();
                } catch (AvpDataException e) {
                    // "n/a" is used only in log and error messages; the request itself is still
                    // sent with its unreadable Session-Id AVP.
                    sessionID = "n/a";
                }
                try {
                    // Recomputes linkDown from both peer flags before deciding whether to send.
                    // Argument 0 matches neither peer id, so only the both-down rule applies.
                    checkAndSetLinkStatus(0);
                    if(!linkDown){
                        // Add to request manager
                        requestManager.put(diameterRequest, result);
                        // Setting reference on the result
                        result.setReference(diameterRequest);
                        logDebug(new Object[]{ "Added request (Session-Id: " + sessionID + ") to the queue."});
                        logDebug(new Object[]{ "Sending diameter request..."});

                        if (shallLogData) {
                            result.setOutgoingTrafficData(createXMLString(diameterRequest, TAG_ROOT, ""));
                        }

                        // Send the request
                        synchronized (result) {
                            boolean peerSettingOverRide = false;
                            // Fallback to the primary applies only when it is enabled, the primary
                            // is up, the primary reconnected after a loss rather than on its first
                            // activation, and the delay of PrimaryResponseThread has passed. A
                            // failure here is only logged.
                            if(primaryFallbackEnabled && !primaryDown && primaryActivationStatus == PRIMARY_REACTIVATION && reconnectTimerExpired) {
                                try {
                                    setPrimaryConnection(diameterRequest, sessionID);
                                    peerSettingOverRide = true;
                                } catch(Exception e) {
                                    logWarning(new Object[]{ e.getMessage()+"Problem while fallback to primary peer." });
                                }
                            }
                            // An explicit PeerId is applied after the fallback, so it decides the
                            // destination. "primary" or "secondary" force that peer, and "ignore"
                            // skips automatic selection. Any other value keeps the fallback's
                            // choice or, without one, falls through to automatic selection.
                            String peerId = (String)data.get(KEY_PEER_IDENTIFIER);
                            if (peerId != null) {
                                try {
                                    if (KEY_PRIMARY_PEER.equalsIgnoreCase(peerId)) {
                                        setPrimaryConnection(diameterRequest, sessionID);
                                        peerSettingOverRide = true;
                                    }
                                    else if (KEY_SECONDARY_PEER.equalsIgnoreCase(peerId)
                                            && secondaryDestinationURI != null) {
                                        setSecondaryConnection(diameterRequest, sessionID);
                                        peerSettingOverRide = true;
                                    }
                                    else if ("ignore".equalsIgnoreCase(peerId)) {
                                        //Do nothing. If a script wants to bypass automatic peer switching it can 
                                        //pass PeerId "ignore" to stop automatic peer switching
                                        peerSettingOverRide = true;
                                    }
                                } catch(Exception e) {
                                    logWarning(new Object[]{ e.getMessage()+"Problem occurred when PeerId set to" + peerId });
                                }
                            }
                            // Automatic selection runs only when neither fallback nor PeerId chose
                            // a peer, and it may set linkDown to true when no peer is usable.
                            if(!peerSettingOverRide) {
                                try {
                                    setPeerToHandle(diameterRequest, sessionID);
                                } catch (Exception e) {
                                    logWarning(new Object[]{ "Failed to set peer to handle " + e.getMessage()});
                                }
                            }

                            // linkDown now reflects the chosen peer, since the selection methods
                            // call checkAndSetLinkStatus with its id. With linkFailureEnabled, a
                            // down link fails the result at once and drops the pending entry;
                            // otherwise the request is sent regardless.
                            if(linkFailureEnabled && linkDown) {
                                requestManager.remove(diameterRequest);
                                result.markAsFailed("Link to the destination peer is down.");
                            } else {
                                diameterRequest.send(this);
                                // In asynchronous mode, null tells the caller the result will
                                // arrive later through the framework callback in processAnswer.
                                if(SystemProperties.ASYNCPLUGINS.readAsBoolean())
                                    return null;
                                // Released by result.notify in processAnswer once the answer or
                                // the stack timeout has been handled.
                                result.wait();
                            }
                        }
                    }else{
                        logWarning(new Object[]{ "ERROR: No CEA has been received. Cannot send the request."});
                        result.markAsFailed();
                    }
                } catch (Exception e) {
                    // Dropping the pending entry means processAnswer only logs a late answer for
                    // this request as unmatched.
                    requestManager.remove(diameterRequest);
                    logWarning(new Object[]{ e.getMessage() });
                    result.markAsException(e);
                    if (shallLogData) {
                        result.setIncommingTrafficData(createXMLString(ELEMENT_RESPONSE_NAME, "EXCEPTION", e.getMessage()));
                    }
                } finally {
                    if (isLogDebug()) {
                        StringBuilder message = new StringBuilder("Request (Session-Id: ");
                        message.append(sessionID);
                        message.append(") removed from the queue.");
                        logDebug(new Object[]{ message.toString() });
                    }
                }

            } else {
                logWarning(new Object[]{ "ERROR: Wrong key in the data structure, expected " + KEY_DIAMETER_REQUEST });
                result.markAsException("Wrong key in the data structure, expected " + KEY_DIAMETER_REQUEST);
                return result;
            }

        } else {
            // A null result cannot be marked, so null is returned; null or empty data marks the
            // result as an exception.
            if (null == result) {
                logWarning(new Object[]{ "ERROR: The result object cannot be NULL!!" });
                return null;
            } else {
                String message = (null != data)?"ERROR: The data object does not contain any data.":"ERROR: The data object cannot be NULL!!";
                result.markAsException(message);
                logWarning(new Object[]{ message });
                return result;
            }
        }

        return result;
    }

    /**
     * Retrieve command request code
     *
     * @param data
     *            the command data structure instance from which the request code is retrieved
     * @param key
     *            the key in the map from which the code is retrieved
     * @return the command code or the default command code if no code was found
     */
    private int getCommandCode(Map<String, Object> data, String key) {
        // Resolves the value under key first as a name in requestType, then as a decimal number,
        // and otherwise gives -1. For example "CCR" gives 272, "316" gives 316, and "ccr" or "XYZ"
        // give -1, because the table is case-sensitive. exec rejects -1, while
        // createUserDefinedDiameterAnswer passes it on to the builder.
        if (data.containsKey(key)) {
            String commandCodeString = data.get(key).toString();

            Integer commandCode = null;
            if(commandCodeString != null) {
                commandCode = requestType.get(commandCodeString);

                if(commandCode == null) {
                    try {
                        commandCode = Integer.parseInt(commandCodeString);
                    }catch (NumberFormatException e) { }
                }
            }

            if(null == commandCode) {
                logWarning(new Object[]{ "Diameter Plug-in does not support Request Type = " +  commandCodeString + " use default " + defaultCommandCode });
                return defaultCommandCode;
            } else {
                return commandCode;
            }
        } else {
            log(Level.WARNING,new Object[]{ "Command code missing in data, key: ", key, ", using default " + defaultCommandCode });
            return defaultCommandCode;
        }
    }

    /**
     * Unregisters the MBean, and stops the stack when init got far enough to create it.
     */
    public void terminate() {
        Agent.unregister(jmxName);
        if(theStack != null)  theStack.stop();
    }

    /**
     * Stack callback for an answer to a request that exec sent, or for its stack-side timeout,
     * which arrives as a null answer. Removing the request from requestManager claims the result
     * atomically. If timeout or an exec failure already removed it, the answer goes to the
     * unmatched branch and is only logged.
     */
    public void processAnswer(DiameterAnswer diameterAnswer, DiameterRequest diameterRequest) {

        Result result = requestManager.remove(diameterRequest);

        if (result != null) {
            synchronized (result) {

                if (null != diameterAnswer) {
                    if (shallLogData) {
                        result.setIncommingTrafficData(createXMLString(diameterAnswer, ELEMENT_RESPONSE_NAME, ""));
                    }

                    // Do the extra validation against the Diameter Xml
                    if(!advancedDiameterValidation(result, diameterAnswer))
                    {
                        // Validate that the answer has the same Session-Id as the request and check the result code.
                        validateSessionId(diameterAnswer, diameterRequest, result);
                        logDebug(new Object[]{ "Processing response..." });
                        validateResultCodeAndExperimentalCode(diameterAnswer, result);
                    }
                    handleOutputValues(diameterAnswer.getAvps(), result);
                } else {
                    result.markAsTimeout();
                    if (shallLogData) {
                        result.setIncommingTrafficData(createXMLString(ELEMENT_RESPONSE_NAME, "TIMEOUT", ""));
                    }
                }
                // Completes the result the same way exec expects: asynchronous mode hands it to
                // the framework callback, and synchronous mode wakes the thread waiting in exec.
                if(SystemProperties.ASYNCPLUGINS.readAsBoolean())
                    getFrameworkCallback().callback(result);
                else
                    result.notify();
            }
        } else {
            // Reached for answers whose request already timed out or failed in exec, or that were
            // never registered here.
            logWarning(new Object[]{ "Got response to a request which is missing in the outgoing request list."});
            if(shallLogData){
                logDebug(new Object[]{createXMLString(diameterRequest, TAG_ROOT, "")});
                logDebug(new Object[]{createXMLString(diameterAnswer, ELEMENT_RESPONSE_NAME, "")});
            }
        }
    }

    /**
     * Output variables are configured on the traffic item as a tree keyed by AVP code, and the
     * top-level AVPs are matched against its root.
     */
    private void handleOutputValues(List<Avp> avps, Result result) {
        TrafficItem request = result.getTrafficItem();
        KeyTree<OutputVariable> keyTree = request.getOutputVariablesKeyTree();
        processAvpListForOutputValues(result, avps, keyTree);
    }

    /**
     * Walks the AVPs and the key tree in step. An AVP whose code is a key stores its raw data as a
     * hex string under the variable's parameter name. When the tree has keys below that code, the
     * AVP is parsed as a group and its children are matched against the subtree. For example, a
     * variable configured under 1000 then 1001 is found by reading AVP 1000 as a group and taking
     * its child 1001. A group that fails to parse prints its stack trace and is skipped.
     */
    private void processAvpListForOutputValues(Result result, List<Avp> avps, KeyTree<OutputVariable> keyTree) {
        if(keyTree.isEmpty()) {
            return;
        }
        for(Avp avp : avps) {
            String key = String.valueOf(avp.getAvpCode());
            OutputVariable outputVariable = keyTree.get(key);
            if(outputVariable != null) {
                byte[] data = avp.getData();
                result.setOutputValue(outputVariable.getParameterName(), ByteHelper.byteArrayToHexString(data));
                log(Level.FINEST, new Object[]{ "Found output value for: ", outputVariable.getParameterName(), ", value was: ", data });
            }
            KeyTree<OutputVariable> subTree = keyTree.getSubTree(key);
            if(subTree.hasSubTree()) {
                try {
                    List<Avp> subAvps = avp.getDataAsGroup();
                    if(subAvps.size()>0)
                        processAvpListForOutputValues(result, subAvps, subTree);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Decides the outcome from the result codes. When an Experimental-Result AVP is present, a
     * positive Result-Code fails the result; otherwise the Experimental-Result-Code (298) inside
     * it marks the result OK with that value, whatever the value is. Without Experimental-Result,
     * only Result-Code 2001 marks OK: 2002 or 5030, for example, mark failed with that code, and a
     * Result-Code that throws AvpDataException marks an exception.
     */
    private void validateResultCodeAndExperimentalCode(DiameterAnswer diameterAnswer, Result result) {
        // If an Experimental-Result AVP is present, its Experimental-Result-Code (298) is used as the result
        Avp theExperimentalResultAvp = diameterAnswer.getAvp(new ExperimentalResultAvp());
        boolean resultOk = false;
        if(theExperimentalResultAvp != null) {
            int theResultCode = -1;
            try {
                // If reading Result-Code throws, theResultCode stays -1 and only the
                // Experimental-Result decides the answer.
                theResultCode = diameterAnswer.getResultCode();
            } catch (AvpDataException e) { }
            if(theResultCode > 0) {
                result.markAsFailed("Answer contains both Experimental-Result and Result-Code AVPs.");
            }else{
                try{
                    List<Avp> theGroupedAvp = theExperimentalResultAvp.getDataAsGroup();
                    for(Avp theAvp : theGroupedAvp) {
                        if(298 == theAvp.getAvpCode()) {
                            result.markAsOK(theAvp.getAsInt());
                            resultOk = true;
                        }
                    }
                    if(!resultOk) {
                        result.markAsFailed("Experimental-Result without Experimental-Result-Code AVP.");
                    }
                } catch (AvpDataException e) {
                    logWarning(new Object[]{ e.getMessage()});
                    result.markAsException(e.getMessage());
                }
            }
        }else{
            // No Experimental-Result AVP is present - use the Result-Code AVP
            try {
                if(diameterAnswer.getResultCode() == 2001) {
                    result.markAsOK(diameterAnswer.getResultCode());
                } else {
                    result.markAsFailed(diameterAnswer.getResultCode());
                }
            } catch (AvpDataException e) {
                logWarning(new Object[]{ e.getMessage()});
                result.markAsException(e.getMessage());
            }
        }
    }

    /**
     * Validate the Session-Id in the Request matches the Response
     *
     * @param diameterAnswer
     * @param diameterRequest
     * @param result the requested used to define the result of this operation
     */
    private void validateSessionId(DiameterAnswer diameterAnswer, DiameterRequest diameterRequest, Result result) {
        // Compares the Session-Id text of the request and the answer. A mismatch marks the result
        // failed and notifies. An answer without a Session-Id leaves the result unchanged, and a
        // request without one is marked Other. A read failure is only logged as an EXCEPTION
        // document, which also leaves the result unchanged.
        String rootElementName = TAG_ROOT;
        try {
            String requestSessionID = "";

            // Comparing the Session-Id AVP value between the request and the response
            Avp tmpAvp = diameterRequest.getAvp(SESSION_ID, 0); // the AVP containing the Session-Id in the REQUEST
            if (null != tmpAvp) {
                UTF8String sessionAVP = new UTF8String(tmpAvp);
                requestSessionID = sessionAVP.getValue();
                rootElementName = ELEMENT_RESPONSE_NAME;

                String responseSessionID = "";
                tmpAvp = diameterAnswer.getAvp(SESSION_ID, 0); // the AVP containing the Session-Id in the RESPONSE
                if (null != tmpAvp) {
                    sessionAVP = new UTF8String(tmpAvp);
                    responseSessionID = sessionAVP.getValue();

                    if (!responseSessionID.equals(requestSessionID)) {
                        StringBuilder message = new StringBuilder("SessionID mismatch! Request (Session-Id: ");
                        message.append(requestSessionID);
                        message.append(") <> Response (Session-Id: ");
                        message.append(responseSessionID);
                        message.append(')');
                        logWarning(new Object[]{ message.toString() });
                        result.markAsFailed(message.toString());
                        // processAnswer holds the monitor of result while calling this, which
                        // notify requires.
                        result.notify();
                    }
                }
            } else {
                String message = "The request is missing AVP 263 (but the request is in the queue, should not happen).";
                logWarning(new Object[]{ message });
                result.markAsOther(message);
            }
        } catch (AvpDataException e) {
            logWarning(new Object[]{  createXMLString(rootElementName, "EXCEPTION", e.getMessage()) });
        }
    }

    /**
     * Returns true when the item data has an expected-answer document under DiameterAnswer, after
     * marking the result OK, failed, or exception if the validator throws. Otherwise it returns
     * false without touching the result.
     */
    private boolean advancedDiameterValidation(Result result, DiameterAnswer diameterAnswer)
    {
        Map<String, Object> data = result.getItemData();

        Document document = (Document)data.get(KEY_DIAMETER_ANSWER);
        if(document != null)
        {
            try {
                if (answerValidator.validateDiameterAnswer(document, diameterAnswer))
                {
                    result.markAsOK();
                }
                else
                {
                    result.markAsFailed();
                }
            }
            catch (RuntimeException e) {
                log(Level.WARNING, new Object[]{ "Got exception while validating Diameter answer.", e});
                result.markAsException("Validation Exception", e);
            }
            return true; // The result has been marked
        }else{
            return false;
        }
    }

    /**
     * Marks the matching peer down and recomputes linkDown. Only reason 1 triggers a reconnection
     * attempt here; after other reasons the flag stays down until peerConnected reports the peer.
     * A bad URI makes the reconnection fail with a warning.
     */
    public void peerDisconnected(String uri, int reason, int dprCause) {
        logInfo(getPeerType(uri) + " peer [" + uri  + "] disconnected. Reason: " + reason + " Cause: " + dprCause);
        if(uri.equals(primaryDestinationURI)) {
            primaryDown = true;
        }else if(uri.equals(secondaryDestinationURI)) {
            secondaryDown = true;
        }
        checkAndSetLinkStatus(0);
        // Reason 1: the peer has closed the connection
        if (reason == 1) {
            try {
                theStack.reinitiateConnection(uri);
                logInfo("Destination Peer [" + uri  + "] has closed the connection. But we would retry to initiate connection since we need to send our requests to it.");
            } catch (URISyntaxException e) {
                logWarning(new Object[]{ "URI not valid.[" + uri  + "] Unable to reinitiate for reconnection. " + e.getMessage() });
            } catch (UnknownServiceException e) {
                logWarning(new Object[]{ "URI not valid.[" + uri  + "] Unable to reinitiate for reconnection. " + e.getMessage() });
            }
        }
    }

    /**
     * Marks the peer up and tracks the primary's activation. After peerAdded, the first connection
     * counts as initial activation and every later one as reactivation, which is what lets exec
     * fall back to the primary. On reactivation with fallback enabled, a PrimaryResponseThread
     * delays that fallback unless one is already running. The latch is counted down after linkDown
     * is updated, so init sees the new link state; later countdowns on reconnection have no
     * effect.
     */
    public void peerConnected(String uri) {
        logInfo(getPeerType(uri) + " peer connected: " + uri);
        if(uri.equals(primaryDestinationURI)) {
            primaryDown = false;
            if(primaryActivationStatus == PRIMARY_INITIAL_ATTACH) {
                primaryActivationStatus = PRIMARY_INITIAL_ACTIVATION;
            } else {
                //Change the status of the primary to Reactivation
                primaryActivationStatus = PRIMARY_REACTIVATION;
                if(primaryFallbackEnabled && reconnectTimerExpired) {
                    // Start the timer that delays the fallback to primary
                    PrimaryResponseThread primaryResponseThread = new PrimaryResponseThread ();
                    // Cleared before start, so exec does not fall back before the delay begins and
                    // a further connect event cannot start a second timer.
                    reconnectTimerExpired = false;
                    primaryResponseThread.start();
                }
            }
        }else if(uri.equals(secondaryDestinationURI)) {
            secondaryDown = false;
        }
        checkAndSetLinkStatus(0);
        // init waits for this: the link status is set before it goes on
        if(uri.equals(primaryDestinationURI)) {
            latch.countDown();
        }
    }

    /**
     * Resets the primary's activation state, so its next connection counts as the initial one and
     * not as a reactivation that would trigger fallback.
     */
    public void peerAdded(String uri, boolean isStatic) {
        logInfo(getPeerType(uri) + " peer added: " + uri + " isStatic=" + isStatic);
        if(uri.equals(primaryDestinationURI)) {
            primaryActivationStatus = PRIMARY_INITIAL_ATTACH; //reset the status to intial attach.
        }
    }

    /**
     * Same flag handling as a disconnect, without any reconnection attempt.
     */
    public void peerRemoved(String uri) {
        logInfo(getPeerType(uri) + " peer removed:" + uri);
        if(uri.equals(primaryDestinationURI)) {
            primaryDown = true;
        }else if(uri.equals(secondaryDestinationURI)) {
            secondaryDown = true;
        }
        checkAndSetLinkStatus(0);
    }

    /**
     * Get information on mandatory input arguments of this framework. The arguments returned should have values for the framework to initialized.
     *
     * @return list of mandatory argument keys
     */
    public List<String> getMandatoryArguments() {
        List<String> mandatoryArguments = new ArrayList<String>();
        mandatoryArguments.add("ownRealm");
        mandatoryArguments.add("ownURI");
        mandatoryArguments.add("ownProductID");
        mandatoryArguments.add("destRealm");
        mandatoryArguments.add("destURI");
        mandatoryArguments.add("destVendorID");
        mandatoryArguments.add("AcctAppID");
        mandatoryArguments.add("AuthAppID");
        return mandatoryArguments;
    }

    /**
     * Labels used only in log lines; matching is by exact URI text.
     */
    private String getPeerType(String uri) {
        if(uri.equals(primaryDestinationURI)) {
            return "Primary";
        }else if(uri.equals(secondaryDestinationURI)) {
            return "Secondary";
        }
        return "Unknown";
    }

    // Methods required for callback

    public void waitingForCallback(Result result, Map<String, Object> data) {
        if(data.containsKey(KEY_SESSION_ID)) {
            String key = data.get(KEY_SESSION_ID).toString();
            if(callbackReferences.putIfAbsent(key, new ResultAndData(result, data)) != null) {
                StringBuilder stringBuilder = getWaitingForCallbackHeader(result);
                stringBuilder.append(", a reference with ");
                stringBuilder.append(KEY_SESSION_ID);
                stringBuilder.append(" '");
                stringBuilder.append(key);
                stringBuilder.append("' already exists, overwriting the old with the new one.");
                logWarning(new Object[]{ stringBuilder.toString() });
            }
        } else {
            orderdCallback.offer(new ResultAndData(result, data));
            log(DEBUG, new Object[]{ "Added result in orderd callback queue. result: ", result, " with data: ", data });
        }
    }

    /**
     * Stack entry point for incoming requests. A DiameterException becomes an answer with its
     * recommended Result-Code when it has one, else with exceptionAnswerResultCode. For example,
     * an unreadable Session-Id raises one that recommends 5004, so the peer gets 5004.
     */
    public DiameterAnswer processRequest(DiameterRequest diameterRequest) {
        try {
            return processIncommingRequest(diameterRequest);
        } catch (DiameterException e) {
            log(Level.WARNING,new Object[]{ "ERROR when processing Diameter Request", e });
            int resultCode = e.hasRecommendedResultCode() ? e.getRecommendedResultCode() : exceptionAnswerResultCode;
            return new DiameterAnswer(diameterRequest, resultCode);
        }
    }

    /**
     * Answers an incoming request and completes the waiting item it belongs to. Without a
     * Session-Id the answer carries 5005 and no item is consumed. Otherwise, the matched item's
     * request document validates the request, and the item's Result-Code or Result-Code-Invalid
     * and its optional answer document shape the answer. The item's result is then marked, given
     * output values and traffic data, and passed to the framework callback. With no matching item
     * the answer uses defaultProcessAnswerResultCode.
     */
    protected DiameterAnswer processIncommingRequest(DiameterRequest diameterRequest) throws DiameterException {
        String sessionID_STRING = getSessionIdString(diameterRequest);
        log(Level.FINEST, new Object[]{ "Processing Diameter Request ", diameterRequest.hashCode(),  " with '", KEY_SESSION_ID, "' = ", sessionID_STRING });
        DiameterAnswer diameterAnswer = null;
        int resultCode = 0;
        ResultAndData resultAndData = null;
        boolean requestValid = true;
        if(null != sessionID_STRING ) {
            // An item registered under this Session-Id is preferred. Otherwise the oldest item
            // waiting without a Session-Id is taken, even though it never named this session.
            resultAndData = getCallbackResultForIncommingRequest(sessionID_STRING);
            if(resultAndData != null) {
                requestValid = validateIncommingRequest(diameterRequest, resultAndData.getData());
                resultCode = getResultCode(resultAndData, sessionID_STRING, requestValid);
                try {
                    diameterAnswer = createUserDefinedDiameterAnswer(diameterRequest, resultCode, resultAndData,requestValid);
                }catch (RuntimeException e) {
                    //Mark result as exception because it is an unexpected error
                    resultAndData.getResult().markAsException("Got exception while processing DiameterAnswer for incomming request. Responding with: " + exceptionAnswerResultCode, e);
                    // The rethrown exception carries exceptionAnswerResultCode, so processRequest
                    // answers the peer with it.
                    throw new DiameterException("Got exception while processing DiameterAnswer for incomming request.",e,exceptionAnswerResultCode);
                }
            } else {
                if(isLogDebug()) {
                    StringBuilder stringBuilder = getProcessRequestHeader(sessionID_STRING);
                    stringBuilder.append(", but no reference was found for it. Replying back with default Result-Code '");
                    stringBuilder.append(defaultProcessAnswerResultCode);
                    stringBuilder.append("'. ");
                    logDebug(new Object[]{ stringBuilder.toString() });
                }
                resultCode = defaultProcessAnswerResultCode;
            }
            // A plain answer is built only when no user-defined answer was made and the
            // Result-Code is positive. A configured Result-Code of 0 or below without an answer
            // document makes this method return null, which the log below reports as no answer
            // being sent.
            if(diameterAnswer == null && resultCode > 0) {
                diameterAnswer = new DiameterAnswer(diameterRequest, resultCode);
                // Session-Id is placed first in the answer
                diameterAnswer.add(0, diameterRequest.getAvp(SESSION_ID));
            }
        } else {
            log(Level.WARNING, new Object[]{ "Received an Diameter Request without a Session-Id, returning: DIAMETER_MISSING_AVP" });
            diameterAnswer = new DiameterAnswer(diameterRequest, 5005L);
        }


        // resultAndData is non-null only when a waiting item was consumed, so unmatched requests
        // complete no result.
        if(null != resultAndData) {
            Result result = resultAndData.getResult();
            if(requestValid) {
                result.markAsOK();
            } else {
                result.markAsFailed("Diameter Request did not pass validation.");
            }
            log(Level.FINER, new Object[]{ "Processing output values from incomming Diameter Request. " });
            handleOutputValues(diameterRequest, result);
            if(shallLogData) {
                if(diameterRequest != null)
                    result.setIncommingTrafficData(createXMLString(diameterRequest.getAvps(), TAG_ROOT, ""));
                if(diameterAnswer != null)
                    result.setOutgoingTrafficData(createXMLString(diameterAnswer.getAvps(), ELEMENT_RESPONSE_NAME, ""));
            }

            // Waiting items are always completed through the framework callback, whatever the
            // asynchronous plug-in setting that exec checks.
            getFrameworkCallback().callback(result);
        } 

        if(diameterAnswer == null) {
            log(Level.INFO, new Object[]{ "Diameter Answer will not be sent, result-code set was: ", resultCode });
        }

        log(Level.FINEST, new Object[]{ "Done processing Diameter Request ", diameterRequest.hashCode(), " with '", KEY_SESSION_ID, "' = ", sessionID_STRING });
        return diameterAnswer;
    }

    /**
     * Removal means each waiting item answers at most one incoming request; the exact Session-Id
     * match is tried before the ordered queue.
     */
    protected ResultAndData getCallbackResultForIncommingRequest(String sessionID_STRING) {
        ResultAndData resultAndData = callbackReferences.remove(sessionID_STRING);
        if(resultAndData == null) {
            resultAndData = orderdCallback.poll();
        } 
        return resultAndData;
    }

    /**
     * Returns null when the request has no Session-Id AVP. An undecodable value becomes a
     * DiameterException recommending 5004, which processRequest sends back as the Result-Code.
     */
    private String getSessionIdString(DiameterRequest diameterRequest)
    throws DiameterException {
        try {
            Avp sessionID_AVP = diameterRequest.getAvp(SESSION_ID);
            if(sessionID_AVP == null)
                return null;
            return sessionID_AVP.getAsUTF8String();
        } catch (AvpDataException e) {
            throw new DiameterException("Could not get 263 as UTF-8 String", e, 5004);
        }
    }

    /**
     * Picks Result-Code for a valid request and Result-Code-Invalid for an invalid one, and parses
     * it as an integer. For example, "5030" gives 5030, "abc" gives defaultProcessAnswerResultCode
     * with a warning, and a missing key gives the same default with a debug message.
     */
    private int getResultCode(ResultAndData resultAndData, String sessionID_STRING, boolean requestValid) {
        String rcKey;
        String[] partialLog;
        if(requestValid) {
            rcKey = KEY_RESULT_CODE;
            partialLog = new String[]{ "The request is valid so '", rcKey, "' will be used with value: "};
        } else {
            rcKey = KEY_RESULT_CODE_INVALID;
            partialLog = new String[]{ "The request is INVALID so '", rcKey, "' will be used with value: "};
        }
        Object rcObject = resultAndData.getData().get(rcKey);

        if(rcObject != null) {
            try {
                int rc = Integer.parseInt(rcObject.toString());
                log(Level.FINE, new Object[]{ partialLog, rc });
                return rc;
            } catch (NumberFormatException e) {
                StringBuilder stringBuilder = getProcessRequestHeader(sessionID_STRING);
                stringBuilder.append("', ERROR when retrieving the parameter '");
                stringBuilder.append(KEY_RESULT_CODE);
                stringBuilder.append("' due: ");
                stringBuilder.append(e.getMessage());
                stringBuilder.append(". Replying back with default Result-Code '");
                stringBuilder.append(defaultProcessAnswerResultCode);
                stringBuilder.append("'. ");
                logWarning(new Object[]{ stringBuilder.toString() });
                return defaultProcessAnswerResultCode;
            }
        } else {
            if(isLogDebug()) {
                StringBuilder stringBuilder = getProcessRequestHeader(sessionID_STRING);
                stringBuilder.append("', the parameter '");
                stringBuilder.append(KEY_RESULT_CODE);
                stringBuilder.append("' is missing. Replying back with default Result-Code '");
                stringBuilder.append(defaultProcessAnswerResultCode);
                stringBuilder.append("'. ");
                logDebug(new Object[]{ stringBuilder.toString() });
            }
        }
        return defaultProcessAnswerResultCode;
    }

    // Returns null if no answer document is defined for the request
    private DiameterAnswer createUserDefinedDiameterAnswer(DiameterRequest diameterRequest, int resultCode,
            ResultAndData resultAndData, boolean requestValid)
    throws RuntimeException{
        // Chooses the DiameterAnswer document for a valid request or DiameterAnswer-Invalid for an
        // invalid one. With no document the method returns null, and the caller builds a plain
        // answer.
        Object answerDocument = null;
        if(requestValid) {
            answerDocument = resultAndData.getData().get(KEY_DIAMETER_ANSWER);
        } else {
            answerDocument = resultAndData.getData().get(KEY_DIAMETER_ANSWER_INVALID);
        }

        if(answerDocument != null) {
            DiameterAnswer diameterAnswer = new DiameterAnswer(diameterRequest, resultCode);
            // The command code comes from AnswerType through getCommandCode: "ULA" gives 316, a
            // number is used as given, and an absent or unknown type passes -1 to the builder. Any
            // exception from the builder propagates to processIncommingRequest, which catches
            // RuntimeException.
            int command = getCommandCode(resultAndData.getData(), KEY_ANSWER_TYPE);
            requestBuilder.loadAVPfromXML(diameterAnswer, (Node) answerDocument, command, ELEMENT_REQUEST_NAME);
            return diameterAnswer;
        }
        return null;
    }

    // Do the extra validation against the Diameter Xml
    private boolean validateIncommingRequest(DiameterRequest diameterRequest, Map<String, Object> data) {
        // A request counts as valid when the waiting item has no request document; with one, the
        // validator compares that document to the incoming request.
        if(data.containsKey(KEY_DIAMETER_REQUEST))
        {
            if (!answerValidator.validateDiameterRequest((Document)data.get(KEY_DIAMETER_REQUEST),
                    diameterRequest)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Prefix for the duplicate Session-Id warning in waitingForCallback.
     */
    private StringBuilder getWaitingForCallbackHeader(Result result) {
        StringBuilder stringBuilder = new StringBuilder("Got an result reference for the call back, '");
        stringBuilder.append(result.toString());
        stringBuilder.append("'");
        return stringBuilder;
    }

    /**
     * Prefix naming the Session-Id in incoming-request log messages.
     */
    private StringBuilder getProcessRequestHeader(String sessionID) {
        StringBuilder stringBuilder = new StringBuilder("Got a request with ");
        stringBuilder.append(KEY_SESSION_ID).append(" '");
        stringBuilder.append(sessionID).append("'");
        return stringBuilder;

    }

    /**
     * Framework timeout hook. A sent request is dropped from requestManager, so a late answer goes
     * to the unmatched branch of processAnswer. A WAIT item is dropped from both callback
     * structures, so a later incoming request cannot complete an expired result.
     */
    @Override
    public boolean timeout(Result result) {
        if(result.getItem().getRequestType() != Item.ITEM_TYPE.WAIT) {
            removeDiameterRequestFromRequestManager(result);
        } else {
            removeFromWaitingReferences(result);
        }
        return super.timeout(result);
    }

    /**
     * Removes the item by its Session-Id when it has one, then scans orderdCallback by identity,
     * so the item is removed whichever structure holds it.
     */
    private void removeFromWaitingReferences(Result result) {
        Map<String, Object> rawRequestData = result.getItemData();
        String sessionId = getValueFromKey(KEY_SESSION_ID, rawRequestData, null);
        if(sessionId == null) {
            // Without a Session-Id the item waits only in the ordered queue
        } else if(callbackReferences.remove(sessionId) != null) {
            logDebug(new Object[]{ "A waiting Item has timedout, and we succeded in removing the callback reference. Result: ", result });
        } else {
            logWarning(new Object[]{ "A waiting Item has timedout, but no reference was found." });
        }

        Iterator<ResultAndData> orderIt = orderdCallback.iterator();

        while(orderIt.hasNext()) {
            ResultAndData resultData = orderIt.next();
            if(resultData.getResult() == result) {
                orderIt.remove();
            }
        }
    }

    /**
     * remove(key, value) removes the entry only if the request is still mapped to this result; if
     * processAnswer already claimed it, nothing happens.
     */
    private void removeDiameterRequestFromRequestManager(Result result) {
        DiameterRequest diameterRequest = (DiameterRequest)result.getReference();
        if(diameterRequest == null) {
            logWarning(new Object[]{ "Result has timedout, but there where no reference for the result so unable to remove it." });
        } else if(requestManager.remove(diameterRequest, result)) {
            if(isLogDebug()) {
                logDebug(new Object[]{ "Result has timedout, and we succeded in removing an associated Diameter Request. Result: " + result + " DiameterRequest: " + diameterRequest });
            }
        }
    }

    /**
     * lastHandledPeer is null until a peer is first chosen, then "primary" or "secondary";
     * setPeerToHandle uses it to stay on the current peer.
     */
    public void setLastHandledPeer(String lastHandledPeer) {
        this.lastHandledPeer = lastHandledPeer;
    }

    public String getLastHandledPeer() {
        return lastHandledPeer;
    }

    /**
     * Set the destination peer of the request.
     *
     * @param request
     * @param sessionIdObject
     * @throws UnknownServiceException
     */
    private void setPeerToHandle(DiameterRequest request, Object sessionIdObject) throws UnknownServiceException {
        // Keeps requests on the last used peer while it is up and switches only when that peer
        // goes down; before any choice, the primary is preferred. For example, last peer
        // secondary, secondary down and primary up selects the primary. Last peer secondary with
        // the secondary up stays on the secondary even when the primary is back, which leaves the
        // return to exec's fallback. With no usable peer, the primary realm is set and linkDown is
        // forced true.
        if(null == getLastHandledPeer() && !primaryDown) {
            // set primary
            setPrimaryConnection(request, sessionIdObject);
        } else if(null == getLastHandledPeer() && primaryDown && !secondaryDown) {
            // set secondary
            setSecondaryConnection(request, sessionIdObject);
        } else if(KEY_PRIMARY_PEER.equals(getLastHandledPeer()) && !primaryDown) {
            // set primary
            setPrimaryConnection(request, sessionIdObject);
        } else if(KEY_PRIMARY_PEER.equals(getLastHandledPeer()) && primaryDown && !secondaryDown){
            // set secondary
            setSecondaryConnection(request, sessionIdObject);
        } else if (KEY_SECONDARY_PEER.equals(getLastHandledPeer()) && !secondaryDown) {
            // set secondary
            setSecondaryConnection(request, sessionIdObject);
        } else if (KEY_SECONDARY_PEER.equals(getLastHandledPeer()) && secondaryDown && !primaryDown) {
            // set primary
            setPrimaryConnection(request, sessionIdObject);
        } else {
            // No peer available: use the primary realm and mark the link as down
            request.setDestinationRealm(primaryDestinationRealm);
            // Forced true so that exec's linkFailureEnabled check fails the request instead of
            // sending it.
            linkDown = true;
        }
    }

    /**
     * Set the primary destination.
     *
     * @param request
     * @param sessionIdObject
     * @throws UnknownServiceException
     */
    private void setPrimaryConnection(DiameterRequest request, Object sessionIdObject) throws UnknownServiceException {
        // Routes the request to the primary by the host from its URI and by its realm, records it
        // as the last peer, and makes linkDown follow the primary's own state. Both URI errors are
        // rethrown as UnknownServiceException naming the peer and the request's Session-Id.
        try{
            request.setDestinationHost(new DiameterUri(this.primaryDestinationURI).getHost());
            request.setDestinationRealm(primaryDestinationRealm);
            setLastHandledPeer(KEY_PRIMARY_PEER);
            checkAndSetLinkStatus(PRIMARY_PEER_ID);
        }catch (UnknownServiceException e) {
            throw new UnknownServiceException("Unable to set the primary peer " + this.primaryDestinationURI + " as Destination host for request of [Session-Id="+sessionIdObject.toString()+"].");
        }catch (URISyntaxException e) {
            throw new UnknownServiceException("Unable to set the primary peer " + this.primaryDestinationURI + " as Destination host for request of [Session-Id="+sessionIdObject.toString()+"]. Reason invalid URI.");
        }
    }

    /**
     * Set the secondary destination.
     *
     * @param request
     * @param sessionIdObject
     * @throws UnknownServiceException
     */
    private void setSecondaryConnection(DiameterRequest request, Object sessionIdObject) throws UnknownServiceException {
        // Same steps as setPrimaryConnection, using the secondary URI and realm and the
        // secondary's link state.
        try{
            request.setDestinationHost(new DiameterUri(this.secondaryDestinationURI).getHost());
            request.setDestinationRealm(secondaryDestinationRealm);
            setLastHandledPeer(KEY_SECONDARY_PEER);
            checkAndSetLinkStatus(SECONDARY_PEER_ID);
        }catch (UnknownServiceException e) {
            throw new UnknownServiceException("Unable to set the secondary peer " + this.secondaryDestinationURI + " as Destination host for request of [Session-Id="+sessionIdObject.toString()+"].");
        }catch (URISyntaxException e) {
            throw new UnknownServiceException("Unable to set the secondary peer " + this.secondaryDestinationURI + " as Destination host for request of [Session-Id="+sessionIdObject.toString()+"]. Reason invalid URI.");
        }
    }

    /**
     * Process the link status i.e linkDown is true if both primary and secondary are down otherwise its false.
     * When a peer is given, linkDown follows the status of that peer.
     *
     * @param linkSetter
     */
    private synchronized void checkAndSetLinkStatus(int linkSetter){
        // With argument 0, linkDown is true only when both peers are down; with a peer id it then
        // follows that peer alone. For example, primary up and secondary down gives false for 0
        // and for PRIMARY_PEER_ID, but true for SECONDARY_PEER_ID. The method is synchronized, so
        // two calls cannot interleave their two writes.
        if(primaryDown && secondaryDown) {
            linkDown = true;
        }else{
            linkDown = false;
        }

        switch( linkSetter ) {
            case PRIMARY_PEER_ID:
            if(primaryDown){
                linkDown = true;
            }else{
                linkDown = false;
            }
            break;
            case SECONDARY_PEER_ID:
            if(secondaryDown){
                linkDown = true;
            }else{
                linkDown = false;
            }
            break;
        }
    }

    /* (non-Javadoc)
     * @see cmg.tools.ffs.plugins.diameter.DiameterMBean#getRequestManagerSize()
     */
    @Override
    public int getRequestManagerSize() {
        // Number of sent requests still awaiting an answer or a timeout, exposed through the
        // MBean.
        return requestManager.size();
    }

    /* (non-Javadoc)
     * @see cmg.tools.ffs.plugins.diameter.DiameterMBean#getCallbackReferencesSize()
     */
    @Override
    public int getCallbackReferencesSize() {
        // Number of waiting items registered by Session-Id; items in orderdCallback are not
        // counted.
        return callbackReferences.size();
    }

    // Delays the fallback to the primary peer after it has been reactivated
    class PrimaryResponseThread extends Thread {
        /**
         * Sleeps primaryReconnectTime ms and then sets reconnectTimerExpired, which exec requires
         * before it falls back to the primary. For example, with 30000, fallback resumes about 30
         * s after the primary reconnects. The finally block sets the flag even when the sleep is
         * interrupted, so fallback is not held back indefinitely.
         */
        @Override
        public synchronized void run() {
            try {
                // Make Reconnect timer status as false
                reconnectTimerExpired = false;
                // Wait for the configured reconnect time
                if(primaryReconnectTime > 0) {
                    Thread.sleep(primaryReconnectTime);
                }
            } catch (InterruptedException e) {
                logWarning(new Object[]{ "Unable to wait for the specified interval after primary reactivation. Response thread interrupted." + e});
            } finally {
                // Make Reconnect timer status as True
                reconnectTimerExpired = true;
            }
        }
    }

    /**
     * Looks up the dictionary datatype of an AVP by its code and vendor, with the same key format
     * as logAvp; returns null when the dictionary has no entry.
     */
    public Datatype getDatatypeFromDictionary(Avp avp) {
        return getDatatypeFromDictionary(avp.getAvpCode(), avp.getVendorId());
    }

    public Datatype getDatatypeFromDictionary(int code, int vendorId) {
        StringBuilder avpKey = new StringBuilder("avp.").append(code);
        if (vendorId != 0)
            avpKey.append('.').append(vendorId); // need to add the vendor-Id.
        Map<DictionaryParserAbstract.AVP_attributes, Object> avpStructure = dictionary.getCode(avpKey.toString());

        if (null != avpStructure) {
            return (Datatype) avpStructure.get(DictionaryParserAbstract.AVP_attributes.type);
        }
        return null;
    }
}
