// Stand-in for the Stripe Terminal SDK, which cannot run here (see README).
package com.stripe.stripeterminal.external.models;

/**
 * Only id and status here; the SDK's PaymentIntent also holds amount and currency.
 */
public class PaymentIntent {
    private final String id;
    private final PaymentIntentStatus status;

    public PaymentIntent(String id, PaymentIntentStatus status) {
        this.id = id;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public PaymentIntentStatus getStatus() {
        return status;
    }
}
