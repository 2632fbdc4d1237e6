// Stand-in for the Stripe Terminal SDK, which cannot run here (see README).
package com.stripe.stripeterminal.external.models;

public abstract class DiscoveryConfiguration {
    public static class TapToPayDiscoveryConfiguration extends DiscoveryConfiguration {
        public final boolean isSimulated;

        public TapToPayDiscoveryConfiguration(boolean isSimulated) {
            this.isSimulated = isSimulated;
        }
    }
}
