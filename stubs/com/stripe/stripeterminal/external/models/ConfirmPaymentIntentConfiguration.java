// Stand-in for the Stripe Terminal SDK, which cannot run here (see README).
package com.stripe.stripeterminal.external.models;

public class ConfirmPaymentIntentConfiguration {
    public static class Builder {
        public ConfirmPaymentIntentConfiguration build() {
            return new ConfirmPaymentIntentConfiguration();
        }
    }
}
