// Stand-in for the FFS host API: an output variable, the name an AVP value is stored under.
package cmg.tools.ffs.engine.repository;

public class OutputVariable {
    private final String parameterName;

    public OutputVariable(String parameterName) {
        this.parameterName = parameterName;
    }

    public String getParameterName() {
        return parameterName;
    }

    @Override
    public String toString() {
        return parameterName;
    }
}
