// Stand-in for the FFS host API: the result of one item, made by the host and filled by the framework.
package cmg.tools.ffs.engine.result;

import cmg.tools.ffs.engine.request.Item;
import cmg.tools.ffs.engine.request.TrafficItem;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class Result {
    public enum Status { NONE, OK, FAILED, EXCEPTION, OTHER, TIMEOUT }

    private final TrafficItem item;
    private Status status = Status.NONE;
    private int resultCode;
    private String message;
    private volatile Object reference;
    private volatile String outgoingTrafficData;
    private volatile String incommingTrafficData;
    private final Map<String, String> outputValues = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    public Result(TrafficItem item) {
        this.item = item;
    }

    // The first verdict stays, later marks are ignored.
    private synchronized void mark(Status status, int resultCode, String message) {
        if (this.status != Status.NONE)
            return;
        this.status = status;
        this.resultCode = resultCode;
        this.message = message;
    }

    public void markAsOK() {
        mark(Status.OK, 0, null);
    }

    public void markAsOK(int resultCode) {
        mark(Status.OK, resultCode, null);
    }

    public void markAsFailed() {
        mark(Status.FAILED, 0, null);
    }

    public void markAsFailed(String message) {
        mark(Status.FAILED, 0, message);
    }

    public void markAsFailed(int resultCode) {
        mark(Status.FAILED, resultCode, null);
    }

    public void markAsException(String message) {
        mark(Status.EXCEPTION, 0, message);
    }

    public void markAsException(String message, Throwable exception) {
        mark(Status.EXCEPTION, 0, message);
    }

    public void markAsException(Throwable exception) {
        mark(Status.EXCEPTION, 0, exception.getMessage() != null ? exception.getMessage() : exception.toString());
    }

    public void markAsOther(String message) {
        mark(Status.OTHER, 0, message);
    }

    public void markAsTimeout() {
        mark(Status.TIMEOUT, 0, null);
    }

    public synchronized Status getStatus() {
        return status;
    }

    public synchronized int getResultCode() {
        return resultCode;
    }

    public synchronized String getMessage() {
        return message;
    }

    public Object getReference() {
        return reference;
    }

    public void setReference(Object reference) {
        this.reference = reference;
    }

    public String getOutgoingTrafficData() {
        return outgoingTrafficData;
    }

    public void setOutgoingTrafficData(String outgoingTrafficData) {
        this.outgoingTrafficData = outgoingTrafficData;
    }

    public String getIncommingTrafficData() {
        return incommingTrafficData;
    }

    public void setIncommingTrafficData(String incommingTrafficData) {
        this.incommingTrafficData = incommingTrafficData;
    }

    public Item getItem() {
        return item;
    }

    public TrafficItem getTrafficItem() {
        return item;
    }

    public Map<String, Object> getItemData() {
        return item.getData();
    }

    public void setOutputValue(String name, String value) {
        outputValues.put(name, value);
    }

    // Output values by variable name, in the order they were set.
    public Map<String, String> getOutputValues() {
        return outputValues;
    }

    @Override
    public synchronized String toString() {
        return "Result[" + item.getRequestType() + " " + status + " resultCode=" + resultCode + " message=" + message + "]";
    }
}
