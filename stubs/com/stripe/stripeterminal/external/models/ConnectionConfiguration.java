// Stand-in for the Stripe Terminal SDK, which cannot run here (see README).
package com.stripe.stripeterminal.external.models;

import com.stripe.stripeterminal.external.callable.TapToPayReaderListener;

public abstract class ConnectionConfiguration {
    public static class TapToPayConnectionConfiguration extends ConnectionConfiguration {
        public final TapUseCase.Pay useCase;

        // The stand-in reader neither drops nor reconnects, so the last three go unused.
        public TapToPayConnectionConfiguration(TapUseCase.Pay useCase, boolean autoReconnectOnUnexpectedDisconnect,
                TapToPayReaderListener listener, String merchantDisplayName) {
            this.useCase = useCase;
        }
    }
}
