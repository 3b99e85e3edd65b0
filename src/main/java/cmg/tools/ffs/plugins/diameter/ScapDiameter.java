/*
 * Sends SCAP Diameter accounting requests as a client and turns each asynchronous answer into a
 * Result. init validates the argument map, loads the dictionary, configures and starts the
 * Diameter stack, and only then creates the writer used for traffic logging, so exec must not run
 * before init has finished. exec builds and submits one request, parks its Result in
 * requestManager under the request's Session-Id and blocks on that Result's monitor.
 * processAnswer, called by the stack, finds the same Result by Session-Id, records the outcome and
 * calls notify to wake exec. terminate stops the stack when it is running.
 */
package cmg.tools.ffs.plugins.diameter;

import cmg.tools.ffs.AbstractFramework;
import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.plugins.diameter.dictionary.Dictionary;

import com.ericsson.pps.diameter.api.base.DiameterConfig;
import com.ericsson.pps.diameter.api.base.DiameterStack;
import com.ericsson.pps.diameter.api.base.URISyntaxException;
import com.ericsson.pps.diameter.api.base.UnknownServiceException;
import com.ericsson.pps.diameter.api.scap.SCAPAca;
import com.ericsson.pps.diameter.api.scap.SCAPAcr;
import com.ericsson.pps.diameter.api.scap.SCAPAsynchronousAnswerListener;
import com.ericsson.pps.diameter.api.scap.SCAPStack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ScapDiameter extends AbstractFramework
        implements SCAPAsynchronousAnswerListener {

    /**
     * Set in init; when true, request and answer XML is attached to each Result and extra debug
     * lines are logged.
     */
    private boolean shallLogData;

    /**
     * Results of requests still awaiting an answer, keyed by Session-Id. exec adds its entry and
     * removes it in its finally block, and processAnswer reads it to find the waiter to wake.
     * Hashtable locks each call on its own, so the blocks that lock this map keep a check and the
     * removal that follows it together.
     */
    private final Map<String, Result> requestManager = new Hashtable<String, Result>();

    /**
     * Filled by the constructor; checkMandatorySettings rejects a config that lacks any of these
     * names.
     */
    private final List<String> mandatoryArguments = new ArrayList<String>();

    private Dictionary dictionary;

    private PrintWriter writer;

    /**
     * Element name used when the writer renders an outgoing request as XML.
     */
    private final String elementRequestName = "SCAPRequestData";

    private final String elementResponseName = "SCAPResponseData";

    /**
     * Subscription-Id value and numeric type from the arguments, copied into every request exec
     * builds.
     */
    private String subscriptionData;
    
    private int subscriptionDataType;

    /**
     * Milliseconds exec waits for an answer, set from RequestTimeoutTimer in initializePlugin. A
     * value of zero makes Object.wait block until notified, with no time limit.
     */
    private int timeout = 0;

    /**
     * Key that the data map passed to exec must contain, or the call is rejected without sending.
     */
    private static final String REQUEST_KEY = "SCAPDiameterRequest";

    /**
     * Only names are recorded here; the values arrive later in the map given to init.
     */
    public ScapDiameter() throws Exception {
        super("cmg.tools.ffs.plugins.diameter.ScapDiameter");
        mandatoryArguments.add("ownURI");
        mandatoryArguments.add("ownRealm");
        mandatoryArguments.add("destURI");
        mandatoryArguments.add("destRealm");
        mandatoryArguments.add("duplicateRequestDetection");
        mandatoryArguments.add("reconnectTime");
        mandatoryArguments.add("watchDogTimeout");
        mandatoryArguments.add("TimeZone");
        mandatoryArguments.add("Subscription-Id-Data");
        mandatoryArguments.add("Subscription-Id-Type");
        mandatoryArguments.add("RequestTimeoutTimer");
    }

    @Override
    public List<String> getMandatoryArguments() {
        return this.mandatoryArguments;
    }

    @Override
    public void init(final boolean logData,Map<String, Object> arguments) throws Exception {
    	this.shallLogData = logData;
        // Runs first so a missing or non-numeric setting fails before the dictionary is loaded or
        // the stack is touched.
        this.checkMandatorySettings(arguments);
        
        // Load the dictionary
        try {
            // dictionaryPath is not among the mandatory arguments, so it is not checked
            // beforehand; any failure while loading is rewrapped with its message below.
            final String configFilename = (String) arguments.get("dictionaryPath");
            this.dictionary = new Dictionary(this.getLogHelper(),configFilename);
            this.logInfo("Dictionary file " + configFilename + " loaded successfully");
        }catch(final Exception e){
        	throw new Exception("Error loading the diameter dictionary: " + exceptionMessage(e));
        }
        
        // Initialize the plug-in.
        try{
        	// Configures and starts the Diameter stack; its DiameterException is wrapped again
        	// here.
        	this.initializePlugin(arguments);
        	this.logInfo("SCAP Plug-in initialized successfully");
        } catch (final Exception e) {
        	throw new Exception("Error in Initializing the plugin : " + exceptionMessage(e));
         }

        // Created last; exec and processAnswer call the writer whenever data logging is on.
        this.writer= PrintWriter.instance(this, this.shallLogData);
    }

    @Override
    public void terminate() {
        // Calling terminate while the stack is not started does nothing; stop failures are only
        // logged, never thrown.
        if (DiameterConfig.isStarted()) {
            try {
                DiameterConfig.stop();
                DiameterStack.getInstance().shutDown();
                this.logDebug("Diameter Stack stopped successfully.");
            } catch (final Exception e) {
                this.logWarning(exceptionMessage(e));
            }
        }
    }

    @Override
    public Result exec(Map<String, Object> data, Result result) {
        // A null result cannot carry an error, so that case only logs and returns null; null or
        // empty data marks the result as an exception.
        if(null == data || null == result || data.size() == 0) {
            if(null == result) {
                this.logWarning("ERROR: The result object cannot be NULL!!");
                return null;
            }

            // update result
            final String message = (null != data ? "ERROR: The data object does not contain any data." : "ERROR: The data object cannot be NULL!!");
            result.markAsException(message);
            this.logWarning(message);
            return result;
        }
        else{
            // Each call builds a new request from the subscription settings and gives its message
            // an end id taken from EndToEndId.get().
            final SCAPAcr acr = new SCAPAcr(this.subscriptionData,	this.subscriptionDataType);
            acr.getDiameterMessage().setEndId(EndToEndId.get());

            if(data.containsKey(REQUEST_KEY)) {
                String sessionID = null;
                try {
                    // prepare message for sending
                    final AVPManager avpRequestManager = new AVPManager(this.dictionary,this,this.shallLogData);
                    avpRequestManager.prepareScapMessage(acr,data);

                    // The Session-Id read after preparation becomes the key under which
                    // processAnswer will look for this result.
                    sessionID = acr.getSessionId();
                    this.logDebug("Created diameter request with Session ID:" + acr.toString());

                } catch(final Exception e){
                	final String message = "ERROR:Failure In Request Preparation before Sending " + exceptionMessage(e);
                    this.logWarning(message);
                    result.markAsException(message,e);
                    return result;
                }
                try {

                    if(this.shallLogData) {
                        StringBuilder message = new StringBuilder("Added request (Session-Id: ");
                        message.append(sessionID);
                        message.append(" endId:      ").append(acr.getDiameterMessage().getEndId());
                        message.append(" endToEndId: ").append(acr.getDiameterMessage().getEndToEnd());
                        message.append(") to the queue.");
                        this.logDebug(message.toString());

                        this.logDebug("Sending diameter request...");
                    }
                    // Registered before submit, because the answer callback may run as soon as
                    // submit is called and must find the result.
                    synchronized (this.requestManager) {
                        this.requestManager.put(sessionID,result);
                    }

                    if(this.shallLogData) {
                        result.setOutgoingTrafficData(this.writer.createXMLString(acr,elementRequestName, ""));
                    }

                    // Holding the result's monitor across submit and wait prevents a lost wake-up.
                    // processAnswer must take the same monitor before calling notify, and it can
                    // only get it once wait has released it.
                    synchronized (result) {

                        try {
                            acr.submit(this);
                            // Returns when processAnswer calls notify or after timeout
                            // milliseconds. On expiry nothing here marks the result, so it keeps
                            // whatever state it had.
                            result.wait(timeout);

                        }catch (final InterruptedException e) {
                            final String message = exceptionMessage(e);
                            this.logWarning(message);
                            result.markAsException(message);
                            if(this.shallLogData) {
                                result.setIncommingTrafficData(this.writer.createXMLString(elementResponseName,"EXCEPTION", message));
                            }
                        }catch (final Exception e) {
                            final String message = exceptionMessage(e);
                            this.logWarning(message);
                            result.markAsException(message);
                            if(this.shallLogData) {
                                result.setIncommingTrafficData(this.writer.createXMLString(elementResponseName,"EXCEPTION", message));
                            }
                        }

                    }

                }
                finally {
                    // Runs on every path after preparation, so a late answer for this Session-Id
                    // no longer finds a waiting result.
                    synchronized (this.requestManager) {
                        try {
                            if(null != acr.getSessionId() && this.requestManager.containsKey(acr.getSessionId())) {
                                this.requestManager.remove(acr.getSessionId());
                            }
                        }catch(final Exception e) {
                            this.logWarning("The Session id could not be removed from request manager " + exceptionMessage(e));
                        }
                    }
                    if(this.shallLogData) {
                        StringBuilder message = new StringBuilder("Request (Session-Id: ");
                        message.append(sessionID);
                        message.append(") removed from the queue.");
                        this.logDebug(message.toString());

                    }
                }
            } else {
                this.logWarning("ERROR: Wrong key in the data structure, expected SCAPDiameterRequest");
                result.markAsException("Request received Not a Valid SCAP Diameter Request");
                return result;
            }
        }
        return result;
    }

    /**
     * This method will be called from the SCAP Stack when an answer has been received.
     * @param answer an SCAP asynchronous answer message
     * @param request corresponding request
     */

    @Override
    public void processAnswer(SCAPAca answer, SCAPAcr request) {
    	Result result = null;

        try {

            // With no request there is no key to look up, so no waiter is notified and exec waits
            // out its timeout.
            if(null == request){
                this.logWarning("Request Object Could not be sent on SCAP Stack. Kindly configure the SCAP Plug-in settings Correctly");
                return;
            }
            if (null != request.getSessionId() && this.requestManager.containsKey(request.getSessionId())) {
                result = this.requestManager.get(request.getSessionId());
                // The entry can vanish between containsKey and get, because that pair is not held
                // under the map's lock, for example when exec's finally block has just removed it.
                if(result == null) {
                    return;
                }

                // Takes the monitor exec released inside wait; exec resumes only after this block
                // ends.
                synchronized (result) {
                    if(null != answer) {
                        if(this.shallLogData) {
                            result.setIncommingTrafficData(this.writer.createXMLString(answer, elementResponseName,""));
                        }
                        try {
                            // A Session-Id mismatch logs both messages, marks the result as an
                            // exception and drops both ids from requestManager.
                            if(!answer.getSessionId().equals(request.getSessionId())) {

                                StringBuilder message = new StringBuilder("SessionID mismatch! Request (");
                                message.append("Session-Id:  ").append(request.getSessionId());
                                message.append(" endId:      ").append(request.getDiameterMessage().getEndId());
                                message.append(" endToEndId: ").append(request.getDiameterMessage().getEndToEnd());

                                message.append(this.writer.createXMLString(request, elementRequestName,""));
                                message.append("Session-Id:  ").append(answer.getSessionId());
                                message.append(" endId:      ").append(answer.getDiameterMessage().getEndId());
                                message.append(" endToEndId: ").append(answer.getDiameterMessage().getEndToEnd());
                                message.append(this.writer.createXMLString(answer, elementResponseName,""));
                                message.append(')');

                                this.logWarning(message.toString());
                                result.markAsException(message.toString());
                                synchronized (this.requestManager) {
                                    try {
                                        if(null != answer.getSessionId()){
                                            this.requestManager.remove(answer.getSessionId());
                                        }
                                        if(null != request.getSessionId()) {
                                            this.requestManager.remove(request.getSessionId());
                                        }
                                    }catch (Exception e) {
                                        this.logWarning("Session Id not found in request manger" +exceptionMessage(e));
                                    }
                                }
                            } else {
                                if(this.shallLogData) {
                                    this.logDebug("The request and the response session Id match.");
                                }
                                // 2001 is the Diameter success code and marks the result OK. 3004
                                // is recorded as a timeout with a TIMEOUT element, and any other
                                // code fails the result with that code; for example 5030 gives
                                // markAsFailed(5030).
                                if(answer.getResultCode() == 2001){
                                	result.markAsOK(answer.getResultCode());
                                    this.logDebug("Diameter return Code Successful "+answer.getResultCode());
                                }
                                else if(answer.getResultCode() == 3004) {
                                    result.setIncommingTrafficData(this.writer.createXMLString(elementResponseName,"TIMEOUT",""));
                                    result.markAsTimeout();
                                    
                                    this.logDebug("Diameter TimeOut "+answer.getResultCode());

                                }
                                else {
                                    result.markAsFailed(answer.getResultCode());
                                    
                                    this.logDebug("SCAP Diameter failed Code "+answer.getResultCode());
                                }

                            }
                        }catch (final Exception e) {

                            final String message = exceptionMessage(e);
                            this.logWarning(this.writer.createXMLString(elementResponseName,"EXCEPTION", message));
                            result.markAsException(message);
                        }

                    } else {
                        	// The stack passed no answer, which is treated as a timeout.
                        	result.markAsTimeout();
                            this.logWarning(this.writer.createXMLString(elementResponseName,"TIMEOUT","TimeOut Occurred Answer received is null"));
                            if(this.shallLogData) {
                                result.setIncommingTrafficData(this.writer.createXMLString(elementResponseName,"TIMEOUT",""));
                            }
                    }
                    // Wakes exec whatever the outcome above, including a mismatch or an exception
                    // while reading the answer.
                    result.notify();
                }
            } else {

                // The request's Session-Id was not registered, so the answer's Session-Id is tried
                // instead; if neither matches, no one is notified.
                if(null != answer) {
                    result = this.requestManager.get(answer.getSessionId());
                }
                if(result == null) {
                    return;
                }
                synchronized (result) {
                    try {
                        this.logWarning("Got response to a request which is missing in the outgoing request list.");
                        if(this.shallLogData) {
                            this.logWarning(this.writer.createXMLString(request,elementRequestName, ""));
                            this.logWarning(this.writer.createXMLString(answer,elementResponseName, ""));
                        }

                        // Only a result still registered under the answer's id is marked as an
                        // exception and then removed.
                        if(null!= answer.getSessionId() && this.requestManager.containsKey(answer.getSessionId())) {

                            StringBuilder message = new StringBuilder("Received answer when no request sent  (Response Session-Id: ");
                            message.append(answer.getSessionId());
                            message.append(") <> Response (Session-Id: ");
                            message.append(')');
                            this.logWarning(message.toString());
                            result.markAsException(message.toString());

                            synchronized (this.requestManager) {
                                try {
                                    this.requestManager.remove(answer.getSessionId());
                                }catch (Exception e) {
                                    this.logWarning("Session Id not found in request manger" +exceptionMessage(e));
                                }
                            }
                        }

                    }catch (Exception e){
                        this.logWarning(exceptionMessage(e));
                    }
                    // Wakes the exec call waiting on the result found by the answer's Session-Id.
                    result.notify();
                }
            }
        }catch (Exception e) {
        	// Last resort: removes the entry and notifies its result, so the waiting exec does not
        	// have to sit until its timeout.
        	this.logWarning(exceptionMessage(e));
            try{
                Result res = null;
                // The request's Session-Id is tried first, then the answer's.
                if(null != request){
                    synchronized (this.requestManager) {
                        res = this.requestManager.remove(request.getSessionId());
                        if(null == res){
                            res = this.requestManager.remove(answer.getSessionId());
                        }
                        if(null != res) {
                            synchronized (res) {
                            	res.notify();
                            }
                        }
                    }

                }
                else if(null != answer){
                    // With no request, only the answer's Session-Id can identify the waiter.
                    synchronized (this.requestManager) {
                        res = this.requestManager.remove(answer.getSessionId());
                        synchronized (res) {
                            res.notify();
                        }
                    }
                }
            } catch (Exception ex) {
            	this.logWarning("Caught Exception at the end  and notifying" + exceptionMessage(ex));
            }

        }
    }

    /**
     * Make sure that all required settings are available. Could be used to
     * validate the settings as well.
     *
     */
    private void checkMandatorySettings(Map<String, Object> config) throws Exception {
        // check if all mandatory arguments are available
        for (final String argument : this.mandatoryArguments) {
            // Only a null value counts as missing; an empty string passes this loop and fails
            // later only for the numeric settings.
            if( null == config.get(argument) ) {
                throw new DiameterException("Argument " + argument + "is missing");
            }
        }

        try{
            // Four settings must parse as int. For example, reconnectTime "30s" throws
            // NumberFormatException, which is logged and rethrown as DiameterException
            // "reconnectTime error: ...".
            Integer.parseInt(getValueFromKey("reconnectTime", config));
        } catch(NumberFormatException e) {
            this.logWarning("reconnectTime error Number Field Expected");
            throw new DiameterException("reconnectTime error: " +exceptionMessage(e));
        }

        try{
            Integer.parseInt(getValueFromKey("watchDogTimeout", config));
        } catch(NumberFormatException e) {
            this.logWarning("watchDogTimeout error Number Field Expected");
            throw new DiameterException("watchDogTimeout error: " +exceptionMessage(e));
        }

        try{
            Integer.parseInt(getValueFromKey("Subscription-Id-Type", config));
        } catch(NumberFormatException e) {
            this.logWarning("Subscription-Id-Type error Number Field Expected");
            throw new DiameterException("Subscription-Id-Type error: " +exceptionMessage(e));
        }

        try{
            Integer.parseInt(getValueFromKey("RequestTimeoutTimer", config));
        } catch(NumberFormatException e) {
            this.logWarning("RequestTimeoutTimer error Number Field Expected");
            throw new DiameterException("RequestTimeoutTimer error: " +exceptionMessage(e));
        }
    }

    /**
     * The configuration file will be loaded and the connection to the remote peer will be established.
     *
     * @throws DiameterException If a problem with the load of the configuration or with the connection to the remote peer opening we occurred.
     *
     */
    private void initializePlugin(Map<String, Object> arguments) throws Exception {
        // The stack accepts connections from peers it is not configured for and replies to them.
        DiameterConfig.setValue("AcceptUnknownPeers", true);
        DiameterConfig.setValue("SendReplyToUnknownPeers", true);
        DiameterConfig.setValue("OwnDiameterURI", arguments.get("ownURI").toString());
        DiameterConfig.setValue("OwnRealm", arguments.get("ownRealm").toString());
        DiameterConfig.setValue("OwnProductName", "SCAP FFS");

        // Boolean.parseBoolean gives true only for "true" in any letter case; any other text
        // disables duplicate detection.
        DiameterConfig.setValue("DuplicateRequestDetectionActive", Boolean.parseBoolean(arguments.get("duplicateRequestDetection").toString()));

        DiameterConfig.setValue("ReconnectTimer", Integer.parseInt(arguments.get("reconnectTime").toString()));
        DiameterConfig.setValue("TITimer", Integer.parseInt(arguments.get("watchDogTimeout").toString()));

        // One value serves as both the stack's DefaultMessageTimeout and exec's wait limit.
        timeout = Integer.parseInt(arguments.get("RequestTimeoutTimer").toString());
        DiameterConfig.setValue("DefaultMessageTimeout", timeout);

        final String destRealm = getValueFromKey("destRealm", arguments);
        final String destURI = getValueFromKey("destURI", arguments);
        
        this.subscriptionData = getValueFromKey("Subscription-Id-Data", arguments);
        // Already checked as an int in checkMandatorySettings, so this parse does not fail for a
        // validated map.
        this.subscriptionDataType = Integer.parseInt(getValueFromKey("Subscription-Id-Type", arguments));
        
        // All traffic for destRealm is routed to destURI.
        DiameterConfig.addStaticRoute(destRealm, -1, -1 , destURI,
                true);

        try {
            // Specify that we are using the Diameter Stack as a client
            SCAPStack.useAsClient();

            DiameterConfig.start();
        } catch(final URISyntaxException e) {
            final String message = "URISyntaxException occurred while while starting Diameter : " + exceptionMessage(e);
            this.logWarning(message);
            throw new DiameterException(message);
        } catch(final UnknownServiceException e) {
        	final String message = "UnknownServiceException while starting Diameter : " + exceptionMessage(e);
        	this.logWarning(message);
            throw new DiameterException(message);
        } catch(final IOException e) {
        	final String message = "IOException while starting Diameter : " + exceptionMessage(e);
        	this.logWarning(message);
            throw new DiameterException(message);
        } catch(final Exception e) {
			final String message = "Exception while starting Diameter : " + exceptionMessage(e);
			this.logWarning(message);
			throw new DiameterException(message);
		}
    }

    public Dictionary getDictionary() {
        return this.dictionary;
    }

    public PrintWriter getWriter() {
        return this.writer;
    }

    /**
     * Returns the live map, not a copy; callers that change it affect which results exec and
     * processAnswer can find.
     */
    public Map<String, Result> getRequestManager() {
        return this.requestManager;
    }
}
