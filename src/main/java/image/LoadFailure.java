/*
 * Immutable pair of an ErrorType category and the Throwable behind it, so handlers can branch on
 * the kind and still log the cause.
 */
package image;

public class LoadFailure {
    public enum ErrorType {
        IO_ERROR,
        DECODING_ERROR,
        NETWORK_DENIED,
        OUT_OF_MEMORY,
        UNKNOWN
    }

    private final ErrorType type;
    private final Throwable cause;

    public LoadFailure(ErrorType type, Throwable cause) {
        this.type = type;
        this.cause = cause;
    }

    public Throwable getCause() {
        return cause;
    }

    public ErrorType getType() {
        return type;
    }

}
