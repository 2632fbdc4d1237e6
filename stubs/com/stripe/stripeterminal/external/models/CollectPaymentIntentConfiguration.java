// Stand-in for the Stripe Terminal SDK, which cannot run here (see README).
package com.stripe.stripeterminal.external.models;

public class CollectPaymentIntentConfiguration {
    public static class Builder {
        // The stand-in reader has no tipping screen to skip.
        public Builder skipTipping(boolean skipTipping) {
            return this;
        }

        public CollectPaymentIntentConfiguration build() {
            return new CollectPaymentIntentConfiguration();
        }
    }
}
