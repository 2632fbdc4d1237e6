// Stand-in for the Stripe Terminal SDK, which cannot run here (see README).
package com.stripe.stripeterminal.external.models;

public abstract class TapUseCase {
    public static class Pay extends TapUseCase {
        public final String locationId;

        public Pay(String locationId) {
            this.locationId = locationId;
        }
    }
}
