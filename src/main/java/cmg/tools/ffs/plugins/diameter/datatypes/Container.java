/*
 * Maps Diameter datatype names to Datatype handlers, so a caller can look up a handler by name and
 * then read or build AVPs with it. Each instance starts with the same built-in set, and derived
 * names reuse a base handler; for example, "Enumerated" resolves to an Unsigned32 handler.
 */
package cmg.tools.ffs.plugins.diameter.datatypes;

import java.util.HashMap;
import java.util.Map;

public class Container {
    /**
     * Each Container has its own map, so entries added with put on one instance do not affect
     * another.
     */
    private final Map<String, Datatype> container = new HashMap<>();

    public Container() {
        container.put("Float32", new DatatypeFloat32());
        container.put("Float64", new DatatypeFloat64());
        container.put("Grouped", new DatatypeGrouped());
        container.put("Integer32", new DatatypeInteger32());
        container.put("Integer64", new DatatypeInteger64());
        container.put("OctetString", new DatatypeOctetString());
        container.put("Unsigned32", new DatatypeUnsigned32());
        container.put("Unsigned64", new DatatypeUnsigned64());
        // Derived datatypes
        container.put("DiameterURI", new DatatypeDiameterURI());
        // Derived names share base handler classes, but each name gets its own instance.
        container.put("DiameterIdentity", new DatatypeOctetString());
        container.put("Enumerated", new DatatypeUnsigned32());
        container.put("IPAddress", new DatatypeAddress());
        container.put("IPFilterRule", new DatatypeOctetString());
        container.put("Time", new DatatypeTime());
        container.put("UTF8String", new DatatypeUTF8String());
        container.put("QoSFilterRule", new DatatypeOctetString());
        container.put("Address", new DatatypeAddress());
        container.put("Address32", new DatatypeAddress());
    }

    public void put(String key, Datatype value) {
        // An existing name is overwritten, so a caller can replace a built-in handler.
        container.put(key, value);
    }

    public Datatype get(String datatype) {
        // Returns null for a name that was never registered.
        return container.get(datatype);
    }
}
