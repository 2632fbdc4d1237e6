package com.fentavo.app;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.stripe.stripeterminal.Terminal;
import com.stripe.stripeterminal.external.callable.Callback;
import com.stripe.stripeterminal.external.callable.Cancelable;
import com.stripe.stripeterminal.external.callable.ConnectionTokenCallback;
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider;
import com.stripe.stripeterminal.external.callable.PaymentIntentCallback;
import com.stripe.stripeterminal.external.callable.ReaderCallback;
import com.stripe.stripeterminal.external.callable.TapToPayReaderListener;
import com.stripe.stripeterminal.external.callable.TerminalListener;
import com.stripe.stripeterminal.external.models.CollectPaymentIntentConfiguration;
import com.stripe.stripeterminal.external.models.ConfirmPaymentIntentConfiguration;
import com.stripe.stripeterminal.external.models.ConnectionConfiguration;
import com.stripe.stripeterminal.external.models.ConnectionStatus;
import com.stripe.stripeterminal.external.models.ConnectionTokenException;
import com.stripe.stripeterminal.external.models.DisconnectReason;
import com.stripe.stripeterminal.external.models.DiscoveryConfiguration;
import com.stripe.stripeterminal.external.models.EasyConnectConfiguration;
import com.stripe.stripeterminal.external.models.LocaleConfig;
import com.stripe.stripeterminal.external.models.PaymentIntent;
import com.stripe.stripeterminal.external.models.PaymentStatus;
import com.stripe.stripeterminal.external.models.Reader;
import com.stripe.stripeterminal.external.models.TapUseCase;
import com.stripe.stripeterminal.external.models.TerminalException;
import com.stripe.stripeterminal.log.LogLevel;

/**
 * Cobro con Tap to Pay (Stripe Terminal).
 *
 * El permiso de conexión lo entrega la página: cuando Stripe lo pide se emite
 * "tokenNecesario" y la página contesta con entregarToken().
 */
@CapacitorPlugin(
    name = "FentavoTap",
    permissions = {
        @Permission(alias = "ubicacion", strings = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        })
    }
)
public class FentavoTapPlugin extends Plugin {

    // Cuánto esperamos a que la página nos dé el permiso de conexión antes de fallar.
    private static final long ESPERA_TOKEN_MS = 20 * 1000L;

    // ── El permiso de conexión pendiente ───────────────────────────────────────────────────
    // Stripe lo pide en fetchConnectionToken. Lo dejamos a la espera, avisamos a la página y,
    // si nadie contesta a tiempo, le respondemos a Stripe con un fallo.
    private ConnectionTokenCallback tokenPendiente;
    private Runnable vencerToken;
    private final Handler principal = new Handler(Looper.getMainLooper());
    // El plugin que cargó la última actividad; su página es la que contesta las peticiones.
    private static volatile FentavoTapPlugin actual;

    @Override
    public void load() {
        actual = this;
    }

    // This provider answers Stripe's token requests later, through entregarToken or the timeout,
    // and never inside fetchConnectionToken.
    private final ConnectionTokenProvider proveedorToken = new ConnectionTokenProvider() {
        @Override
        public void fetchConnectionToken(ConnectionTokenCallback callback) {
            // Stripe keeps the first plugin's provider: after the activity is recreated, the
            // request goes to the new plugin, whose page can answer it.
            if (actual != FentavoTapPlugin.this) { actual.proveedorToken.fetchConnectionToken(callback); return; }
            // Aquí no se contesta a Stripe: se guarda el callback y la respuesta llega después.
            final ConnectionTokenCallback vieja;
            // The swap happens under the same lock as responderToken, so each Stripe callback is
            // answered at most once.
            synchronized (FentavoTapPlugin.this) {
                vieja = tokenPendiente;
                tokenPendiente = callback;
            }
            // Una petición anterior que seguía esperando se da por fallida.
            if (vieja != null) {
                // The old request is failed outside the lock so that Stripe's callback never runs
                // while the lock is held.
                vieja.onFailure(new ConnectionTokenException("Se pidió otro permiso de conexión"));
            }

            // Desde el hilo principal armamos el vencimiento y avisamos a la página.
            principal.post(() -> {
                // vencerToken is only read and written on the main thread. Removing the old timer
                // stops it from firing and failing the newer request that now sits in
                // tokenPendiente. Each request gets a fresh 20-second wait.
                if (vencerToken != null) principal.removeCallbacks(vencerToken);
                vencerToken = () -> responderToken(null, "La página no entregó el permiso de conexión a tiempo");
                principal.postDelayed(vencerToken, ESPERA_TOKEN_MS);

                // The page is expected to answer by calling entregarToken with a secret or an
                // error.
                notifyListeners("tokenNecesario", new JSObject());
            });
        }
    };

    private final TerminalListener eventosTerminal = new TerminalListener() {
        @Override
        public void onConnectionStatusChange(ConnectionStatus status) {
            // Sin conexión ya no hay ubicación conectada.
            if (status == ConnectionStatus.NOT_CONNECTED) ubicacionConectada = null;
        }

        @Override
        public void onPaymentStatusChange(PaymentStatus status) {}
    };

    // Every disconnect or failed reconnect forgets the connected location.
    private final TapToPayReaderListener eventosLector = new TapToPayReaderListener() {
        @Override
        public void onDisconnect(DisconnectReason reason) {
            ubicacionConectada = null;
        }

        @Override
        public void onReaderReconnectStarted(Reader reader, Cancelable cancela, DisconnectReason reason) {}

        @Override
        public void onReaderReconnectSucceeded(Reader reader) {}

        @Override
        public void onReaderReconnectFailed(Reader reader) {
            ubicacionConectada = null;
        }
    };

    // La ubicación a la que seguimos conectados: si conectar llega con la misma, no repetimos
    // easyConnect.
    private volatile String ubicacionConectada;

    // La operación de cobro en curso, para poder cancelarla.
    private volatile Cancelable operacion;

    // ── Entregar el permiso de conexión ────────────────────────────────────────────────────
    // Contesta una sola vez a la petición pendiente: con el secret si viene, o con un fallo.
    private void responderToken(String secret, String error) {
        final ConnectionTokenCallback pendiente;
        // Taking and clearing the request together means a late answer after the timeout, or a
        // second answer, finds null and is dropped.
        synchronized (this) { pendiente = tokenPendiente; tokenPendiente = null; }
        if (pendiente == null) return;   // ya se contestó o ya venció el tiempo
        // An empty secret counts as no secret, and Stripe gets a failure instead.
        if (secret != null && !secret.isEmpty()) {
            pendiente.onSuccess(secret);
        } else {
            pendiente.onFailure(new ConnectionTokenException(
                (error == null || error.isEmpty()) ? "Sin permiso de conexión" : error));
        }
    }

    @PluginMethod
    public void entregarToken(PluginCall call) {
        // Ya hay respuesta: se quita el vencimiento pendiente.
        principal.post(() -> {
            if (vencerToken != null) principal.removeCallbacks(vencerToken);
            vencerToken = null;
        });
        responderToken(call.getString("secret"), call.getString("error"));
        call.resolve();
    }

    // ── soporte ─────────────────────────────────────────────────────────────────────────────

    @PluginMethod
    public void soporte(PluginCall call) {
        JSObject respuesta = new JSObject();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            respuesta.put("soportado", false);
            respuesta.put("motivo", "ANDROID_VERSION");
        } else if (NfcAdapter.getDefaultAdapter(getContext()) == null) {
            respuesta.put("soportado", false);
            respuesta.put("motivo", "SIN_NFC");
        } else {
            respuesta.put("soportado", true);
            // nfcActivo is only present when soportado is true.
            respuesta.put("nfcActivo", NfcAdapter.getDefaultAdapter(getContext()).isEnabled());
        }
        call.resolve(respuesta);
    }

    // ── conectar ────────────────────────────────────────────────────────────────────────────

    @PluginMethod
    public void conectar(PluginCall call) {
        if (getPermissionState("ubicacion") != PermissionState.GRANTED) {
            // The last argument must match the name of the @PermissionCallback method below.
            requestPermissionForAlias("ubicacion", call, "trasPermisoUbicacion");
            return;
        }
        conectarYa(call);
    }

    @PermissionCallback
    private void trasPermisoUbicacion(PluginCall call) {
        // The permission is checked again after the dialog, since the user may have refused it.
        if (getPermissionState("ubicacion") != PermissionState.GRANTED) {
            call.reject("Fentavo necesita el permiso de ubicación para cobrar con Tap to Pay.", "SIN_UBICACION");
            return;
        }
        conectarYa(call);
    }

    // Inicia el SDK de Stripe Terminal si aún no está iniciado.
    private boolean iniciarTerminal(PluginCall call) {
        // Terminal.init runs once per process. The token provider and listeners passed on the
        // first run stay in use for every later connection; the provider hands each token
        // request on to the plugin loaded last.
        if (Terminal.isInitialized()) return true;
        try {
            Terminal.init(
                getContext().getApplicationContext(),
                LogLevel.NONE,
                proveedorToken,
                eventosTerminal,
                null,
                new LocaleConfig.HardcodedLocale.Builder("en-US").build()
            );
            return true;
        } catch (TerminalException e) {
            rechazar(call, e);
            return false;
        }
    }

    // Revisa versión, NFC y ubicación; la conexión con el SDK se hace en el hilo principal.
    private void conectarYa(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            call.reject("Tap to Pay necesita Android 13 o más nuevo.", "ANDROID_VERSION");
            return;
        }
        NfcAdapter adaptador = NfcAdapter.getDefaultAdapter(getContext());
        if (adaptador == null) {
            call.reject("Este equipo no tiene NFC.", "SIN_NFC");
            return;
        }
        // El NFC tiene que estar encendido.
        if (!adaptador.isEnabled()) {
            call.reject("Activa el NFC en los ajustes de Android.", "NFC_DISABLED");
            return;
        }

        // Los servicios de ubicación tienen que estar encendidos.
        LocationManager gps = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        // Below Android P the location switch is not checked and is taken as on. A missing
        // LocationManager counts as off.
        boolean ubicacionActiva = gps != null && (
            Build.VERSION.SDK_INT < Build.VERSION_CODES.P
                    || gps.isLocationEnabled()   // API 28 (Android P) y mayores
        );
        if (!ubicacionActiva) {
            call.reject("Activa la Ubicación en los ajustes de Android.", "LOCATION_SERVICES_DISABLED");
            return;
        }

        // The empty default and a null value are both rejected below.
        final String ubicacion = call.getString("ubicacion", "");
        // Boolean.TRUE.equals treats a null value as false.
        final boolean simulado = Boolean.TRUE.equals(call.getBoolean("simulado", false));
        // El nombre del negocio; si no viene, se pasa null.
        final String negocio = call.getString("negocio", "");
        if (ubicacion == null || ubicacion.isEmpty()) {
            call.reject("Falta la ubicación de Fentavo Pay.", "SIN_UBICACION_STRIPE");
            return;
        }

        principal.post(() -> {
            if (!iniciarTerminal(call)) return;

            Terminal terminal = Terminal.getInstance();
            Reader conectado = terminal.getConnectedReader();

            // Ya estamos en esta ubicación: la conexión sigue viva, no repetimos nada.
            if (conectado != null && ubicacion.equals(ubicacionConectada)) {
                JSObject respuesta = new JSObject();
                respuesta.put("conectado", true);
                call.resolve(respuesta);
                return;
            }

            // Conectados a otra ubicación: desconectamos y conectamos de nuevo.
            if (conectado != null) {
                // The result of the disconnect is ignored: the new connection is tried whether it
                // succeeded or failed.
                terminal.disconnectReader(new Callback() {
                    @Override public void onSuccess() { principal.post(() -> conectarNuevo(call, ubicacion, simulado, negocio)); }
                    @Override public void onFailure(TerminalException e) { principal.post(() -> conectarNuevo(call, ubicacion, simulado, negocio)); }
                });
            } else {
                conectarNuevo(call, ubicacion, simulado, negocio);
            }
        });
    }

    private void conectarNuevo(PluginCall call, String ubicacion, boolean simulado, String negocio) {
        EasyConnectConfiguration.TapToPayEasyConnectConfiguration config =
            new EasyConnectConfiguration.TapToPayEasyConnectConfiguration(
                new DiscoveryConfiguration.TapToPayDiscoveryConfiguration(simulado),
                new ConnectionConfiguration.TapToPayConnectionConfiguration(
                    new TapUseCase.Pay(ubicacion),
                    true,
                    eventosLector,
                    (negocio == null || negocio.isEmpty()) ? null : negocio
                )
            );

        Terminal.getInstance().easyConnect(config, new ReaderCallback() {
            @Override
            public void onSuccess(Reader reader) {
                // The location is recorded only after a successful connection. A failed attempt
                // leaves the last value in place.
                ubicacionConectada = ubicacion;
                JSObject respuesta = new JSObject();
                respuesta.put("conectado", true);
                call.resolve(respuesta);
            }

            @Override
            public void onFailure(TerminalException e) {
                rechazar(call, e);
            }
        });
    }

    // ── cobrar ───────────────────────────────────────────────────────────────────────────────

    @PluginMethod
    public void cobrar(PluginCall call) {
        String clientSecret = call.getString("clientSecret", "");
        if (clientSecret == null || clientSecret.isEmpty()) {
            call.reject("Falta el cobro.", "SIN_COBRO");
            return;
        }

        principal.post(() -> {
            // El SDK debe estar iniciado y con un lector conectado.
            if (!Terminal.isInitialized() || Terminal.getInstance().getConnectedReader() == null) {
                call.reject("Tap to Pay no está conectado. Intenta de nuevo.", "NO_CONECTADO");
                return;
            }

            // Recupera el PaymentIntent a partir de su clientSecret.
            Terminal.getInstance().retrievePaymentIntent(clientSecret, new PaymentIntentCallback() {
                @Override
                public void onSuccess(PaymentIntent paymentIntent) {
                    // Processing is posted back to the main thread, where the other SDK calls also
                    // run.
                    principal.post(() -> procesar(call, paymentIntent));
                }

                @Override
                public void onFailure(TerminalException e) {
                    rechazar(call, e);
                }
            });
        });
    }

    // Cobra y confirma el PaymentIntent con el lector conectado.
    private void procesar(final PluginCall call, PaymentIntent paymentIntent) {
        // Sin pantalla de propina.
        CollectPaymentIntentConfiguration collectConfig =
                new CollectPaymentIntentConfiguration.Builder()
                        .skipTipping(true)
                        .build();

        ConfirmPaymentIntentConfiguration confirmConfig =
                new ConfirmPaymentIntentConfiguration.Builder().build();

        // Only the latest payment is kept here; a second cobrar call replaces it. Both callbacks
        // clear it, so cancelar does nothing once the payment has ended.
        operacion = Terminal.getInstance().processPaymentIntent(
            paymentIntent,
            collectConfig,
            confirmConfig,
            new PaymentIntentCallback() {
                @Override
                public void onSuccess(PaymentIntent resultado) {
                    operacion = null;
                    JSObject respuesta = new JSObject();
                    respuesta.put("id", resultado.getId());
                    respuesta.put("status", String.valueOf(resultado.getStatus()));
                    call.resolve(respuesta);
                }

                @Override
                public void onFailure(TerminalException e) {
                    operacion = null;
                    rechazar(call, e);
                }
            }
        );
    }

    // ── cancelar ───────────────────────────────────────────────────────────────────────────

    @PluginMethod
    public void cancelar(PluginCall call) {
        // The volatile field is read once, so a callback clearing it meanwhile cannot turn the
        // posted cancel into a null call.
        final Cancelable enCurso = operacion;
        if (enCurso == null) { call.resolve(); return; }
        principal.post(() -> enCurso.cancel(new Callback() {
            @Override public void onSuccess() { call.resolve(); }
            // The cancelar call always resolves. The cobrar call still gets its own result from
            // its payment callback.
            @Override public void onFailure(TerminalException e) { call.resolve(); }   // se resuelve igual
        }));
    }

    // ── rechazar ─────────────────────────────────────────────────────────────────────────────

    private void rechazar(PluginCall call, TerminalException e) {
        String mensaje = e.getErrorMessage();
        // The SDK's error code name becomes the reject code, and "Tap to Pay" stands in for an
        // empty message.
        call.reject((mensaje == null || mensaje.isEmpty()) ? "Tap to Pay" : mensaje, e.getErrorCode().name());
    }
}
