// Stand-in for the FFS host API: a result together with its item data.
package cmg.tools.ffs.util;

import cmg.tools.ffs.engine.result.Result;

import java.util.Map;

public class ResultAndData {
    private final Result result;
    private final Map<String, Object> data;

    public ResultAndData(Result result, Map<String, Object> data) {
        this.result = result;
        this.data = data;
    }

    public Result getResult() {
        return result;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
