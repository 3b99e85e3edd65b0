// Stand-in for the FFS host API: one item of a test (a request to send or a request to wait for).
package cmg.tools.ffs.engine.request;

public class Item {
    public enum ITEM_TYPE { SEND, WAIT }

    private final ITEM_TYPE requestType;

    public Item(ITEM_TYPE requestType) {
        this.requestType = requestType;
    }

    public ITEM_TYPE getRequestType() {
        return requestType;
    }
}
