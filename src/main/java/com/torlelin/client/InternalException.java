package com.torlelin.client;

/**
 * Unchecked failure of a client operation, carrying one of the codes below.
 */
public class InternalException extends RuntimeException {

    /** A failure inside the client or of the connection. */
    public static final int INTERNAL_ERROR = 1;
    /** An argument given by the user is invalid. */
    public static final int USER_INPUT_ERROR = 2;
    /** An operation the client asked for did not succeed. */
    public static final int OPERATION_FAILURE = 3;

    /**
     * Not checked against the constants above; any int given is returned by getCode.
     */
    private final int code;

    /**
     * Creates a new instance of <i>InternalException</i>
     *
     * @param cause   the underlying failure, or null
     * @param message the message
     * @param code    one of the codes of this class
     */
    public InternalException(Throwable cause, String message, int code) {
        // A null cause leaves getCause null; the message is used as given.
        super(message, cause);
        this.code = code;
    }

    /**
     * @return the code given at creation
     */
    public int getCode() {
        return code;
    }
}
