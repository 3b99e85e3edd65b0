/*
 * Holds a string-keyed object map and a type/value string pair.
 */
package cmg.tools.ffs.plugins.diameter;

import java.util.Map;

public class RemoteChargingData {

    private Map<String, Object> myData;

    /**
     * Non-static, so each instance needs an enclosing RemoteChargingData.
     */
    class TypeValue {

        public String type;
        public String value;
    }
}
