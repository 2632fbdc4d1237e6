// Stand-in for the Stripe Terminal SDK, which cannot run here (see README).
package com.stripe.stripeterminal.external.models;

/**
 * Pairs a Tap to Pay discovery configuration with its connection configuration in one object.
 */
public abstract class EasyConnectConfiguration {
    public static class TapToPayEasyConnectConfiguration extends EasyConnectConfiguration {
        public final DiscoveryConfiguration.TapToPayDiscoveryConfiguration discovery;
        public final ConnectionConfiguration.TapToPayConnectionConfiguration connection;

        public TapToPayEasyConnectConfiguration(DiscoveryConfiguration.TapToPayDiscoveryConfiguration discovery,
                ConnectionConfiguration.TapToPayConnectionConfiguration connection) {
            this.discovery = discovery;
            this.connection = connection;
        }
    }
}
