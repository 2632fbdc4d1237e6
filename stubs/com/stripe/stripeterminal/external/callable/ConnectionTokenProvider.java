// Stand-in for the Stripe Terminal SDK, which cannot run here (see README).
package com.stripe.stripeterminal.external.callable;

public interface ConnectionTokenProvider {
    void fetchConnectionToken(ConnectionTokenCallback callback);
}
