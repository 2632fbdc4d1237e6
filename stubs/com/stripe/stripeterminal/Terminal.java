// Stand-in for the Stripe Terminal SDK, which cannot run here (see README). Its reader is a
// simulated Tap to Pay reader: the card tap comes by itself about a second after the payment starts.
package com.stripe.stripeterminal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.stripeterminal.external.callable.Callback;
import com.stripe.stripeterminal.external.callable.Cancelable;
import com.stripe.stripeterminal.external.callable.ConnectionTokenCallback;
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider;
import com.stripe.stripeterminal.external.callable.OfflineListener;
import com.stripe.stripeterminal.external.callable.PaymentIntentCallback;
import com.stripe.stripeterminal.external.callable.ReaderCallback;
import com.stripe.stripeterminal.external.callable.TerminalListener;
import com.stripe.stripeterminal.external.models.CollectPaymentIntentConfiguration;
import com.stripe.stripeterminal.external.models.ConfirmPaymentIntentConfiguration;
import com.stripe.stripeterminal.external.models.ConnectionStatus;
import com.stripe.stripeterminal.external.models.ConnectionTokenException;
import com.stripe.stripeterminal.external.models.EasyConnectConfiguration;
import com.stripe.stripeterminal.external.models.LocaleConfig;
import com.stripe.stripeterminal.external.models.PaymentIntent;
import com.stripe.stripeterminal.external.models.PaymentIntentStatus;
import com.stripe.stripeterminal.external.models.Reader;
import com.stripe.stripeterminal.external.models.TerminalException;
import com.stripe.stripeterminal.external.models.TerminalException.TerminalErrorCode;
import com.stripe.stripeterminal.log.LogLevel;

public final class Terminal {

    private static final long ESPERA_TOQUE_MS = 1000L;

    private static Terminal instancia;

    private final ConnectionTokenProvider proveedorToken;
    private final TerminalListener eventos;
    private final Handler principal = new Handler(Looper.getMainLooper());
    // Only read and written on the main thread.
    private Reader lector;

    private Terminal(ConnectionTokenProvider proveedorToken, TerminalListener eventos) {
        this.proveedorToken = proveedorToken;
        this.eventos = eventos;
    }

    /**
     * Keeps only the token provider and listener. In this stub the context, log level, offline
     * listener and locale are ignored, whereas the SDK uses them.
     */
    public static void init(Context context, LogLevel logLevel, ConnectionTokenProvider tokenProvider,
            TerminalListener listener, OfflineListener offlineListener, LocaleConfig localeConfig)
            throws TerminalException {
        instancia = new Terminal(tokenProvider, listener);
    }

    public static boolean isInitialized() {
        return instancia != null;
    }

    public static Terminal getInstance() {
        if (instancia == null) throw new IllegalStateException("Terminal no está iniciado");
        return instancia;
    }

    public Reader getConnectedReader() {
        return lector;
    }

    // Pide el permiso de conexión y, con él, conecta el lector en la ubicación pedida.
    public void easyConnect(EasyConnectConfiguration.TapToPayEasyConnectConfiguration config, ReaderCallback callback) {
        proveedorToken.fetchConnectionToken(new ConnectionTokenCallback() {
            @Override
            public void onSuccess(String token) {
                principal.post(() -> {
                    lector = new Reader(config.connection.useCase.locationId, config.discovery.isSimulated);
                    eventos.onConnectionStatusChange(ConnectionStatus.CONNECTED);
                    callback.onSuccess(lector);
                });
            }

            @Override
            public void onFailure(ConnectionTokenException e) {
                callback.onFailure(new TerminalException(TerminalErrorCode.CONNECTION_TOKEN_PROVIDER_ERROR, e.getMessage()));
            }
        });
    }

    public void disconnectReader(Callback callback) {
        if (lector == null) {
            callback.onFailure(new TerminalException(TerminalErrorCode.NOT_CONNECTED_TO_READER, "No hay lector conectado"));
            return;
        }
        lector = null;
        eventos.onConnectionStatusChange(ConnectionStatus.NOT_CONNECTED);
        callback.onSuccess();
    }

    // El clientSecret de un PaymentIntent tiene la forma "<id>_secret_<resto>".
    public void retrievePaymentIntent(String clientSecret, PaymentIntentCallback callback) {
        // No request is made in this stub: the intent is built from the secret alone and always
        // comes back in REQUIRES_PAYMENT_METHOD, whereas the SDK fetches it from Stripe.
        int fin = clientSecret.indexOf("_secret_");
        if (fin <= 0) {
            callback.onFailure(new TerminalException(TerminalErrorCode.INVALID_CLIENT_SECRET, "clientSecret no válido"));
            return;
        }
        callback.onSuccess(new PaymentIntent(clientSecret.substring(0, fin), PaymentIntentStatus.REQUIRES_PAYMENT_METHOD));
    }

    // Espera el toque de la tarjeta y confirma el cobro; lo devuelto lo cancela antes del toque.
    public Cancelable processPaymentIntent(PaymentIntent paymentIntent, CollectPaymentIntentConfiguration collect,
            ConfirmPaymentIntentConfiguration confirm, PaymentIntentCallback callback) {
        // terminado[0] is only read and written on the main thread.
        final boolean[] terminado = {lector == null};
        final Runnable toque = () -> {
            terminado[0] = true;
            callback.onSuccess(new PaymentIntent(paymentIntent.getId(), PaymentIntentStatus.SUCCEEDED));
        };
        if (lector == null) {
            callback.onFailure(new TerminalException(TerminalErrorCode.NOT_CONNECTED_TO_READER, "No hay lector conectado"));
        } else {
            // In this stub the collect and confirm configurations are ignored, unlike the SDK,
            // which applies them while collecting and confirming.
            principal.postDelayed(toque, ESPERA_TOQUE_MS);
        }
        return cancelar -> {
            if (terminado[0]) {
                cancelar.onFailure(new TerminalException(TerminalErrorCode.CANCEL_FAILED, "El cobro ya terminó"));
                return;
            }
            terminado[0] = true;
            principal.removeCallbacks(toque);
            callback.onFailure(new TerminalException(TerminalErrorCode.CANCELED, "Cobro cancelado"));
            cancelar.onSuccess();
        };
    }
}
