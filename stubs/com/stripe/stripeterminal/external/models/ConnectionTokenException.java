// Stand-in for the Stripe Terminal SDK, which cannot run here (see README).
package com.stripe.stripeterminal.external.models;

public class ConnectionTokenException extends Exception {
    public ConnectionTokenException(String message) {
        super(message);
    }
}
