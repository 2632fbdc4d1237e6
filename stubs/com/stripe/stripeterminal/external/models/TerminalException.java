// Stand-in for the Stripe Terminal SDK, which cannot run here (see README).
package com.stripe.stripeterminal.external.models;

public class TerminalException extends Exception {
    /**
     * Only the codes this stub raises; the SDK defines many more.
     */
    public enum TerminalErrorCode {
        CONNECTION_TOKEN_PROVIDER_ERROR,
        NOT_CONNECTED_TO_READER,
        INVALID_CLIENT_SECRET,
        CANCELED,
        CANCEL_FAILED
    }

    private final TerminalErrorCode errorCode;

    public TerminalException(TerminalErrorCode errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
    }

    public TerminalErrorCode getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
