// Stand-in for the FFS host API: a traffic item, an item with its data and its output variables.
package cmg.tools.ffs.engine.request;

import cmg.tools.ffs.engine.repository.OutputVariable;
import cmg.tools.ffs.util.KeyTree;

import java.util.HashMap;
import java.util.Map;

public class TrafficItem extends Item {
    private final Map<String, Object> data;
    private final KeyTree<OutputVariable> outputVariables;

    public TrafficItem(ITEM_TYPE requestType, Map<String, Object> data) {
        this(requestType, data, new KeyTree<OutputVariable>());
    }

    public TrafficItem(ITEM_TYPE requestType, Map<String, Object> data, KeyTree<OutputVariable> outputVariables) {
        super(requestType);
        this.data = data != null ? data : new HashMap<String, Object>();
        this.outputVariables = outputVariables;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public KeyTree<OutputVariable> getOutputVariablesKeyTree() {
        return outputVariables;
    }
}
