// Stand-in for the Stripe Terminal SDK, which cannot run here (see README).
package com.stripe.stripeterminal.external.callable;

import com.stripe.stripeterminal.external.models.DisconnectReason;
import com.stripe.stripeterminal.external.models.Reader;

public interface TapToPayReaderListener {
    void onDisconnect(DisconnectReason reason);

    void onReaderReconnectStarted(Reader reader, Cancelable cancelReconnect, DisconnectReason reason);

    void onReaderReconnectSucceeded(Reader reader);

    void onReaderReconnectFailed(Reader reader);
}
