// Stand-in for the FFS host API: the exception a validation throws.
package cmg.tools.ffs.engine.validation;

public class ValidationException extends Exception {
    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(message);
    }

    public ValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
