/*
 * Starts MainActivity under Robolectric and drives the FentavoTap plugin the way the page would:
 * it posts bridge messages to the WebView's androidBridge interface and reads back the
 * window.Capacitor.fromNative scripts that Capacitor evaluates in reply. enviar numbers each call
 * and esperar drains the loopers, recording every reply in respuestas. de, respuesta and codigo
 * then pick out the replies for one callbackId. Before each test, arrancar clears the Terminal
 * singleton, reports NFC present and enabled, and starts the activity, and abrir registers the
 * tokenNecesario listener whose replies count the token requests. Delayed work, such as the token
 * timeout and the card tap, runs only after a test moves the system clock forward.
 */
package com.fentavo.app;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.stripe.stripeterminal.Terminal;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

// The app as Android starts it; the page's part is played with the messages its JS sends.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.SinServiceWorker.class)
public class MainActivityTest {

    // Robolectric has no WebView provider to give a ServiceWorkerController; a phone has one.
    @Implements(ServiceWorkerController.class)
    public static class SinServiceWorker {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // getServiceWorkerWebSettings gives null and any client set is dropped, so no service
            // worker callback reaches the app in these tests.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /**
     * Fine, then coarse: conectarPideLaUbicacionYElPermisoDeConexion compares this array, in this
     * order, with the permissions the activity requests.
     */
    private static final String[] UBICACION = {
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private ActivityController<MainActivity> controlador;
    private MainActivity app;
    private WebView webView;
    /**
     * The last callbackId handed out. enviar pre-increments it, so in a fresh test instance the
     * addListener call made by arrancar gets "1".
     */
    private int ultimoId;
    /**
     * Every reply seen since the test began, in arrival order and never cleared, so lookups must
     * filter by callbackId.
     */
    private final List<JSObject> respuestas = new ArrayList<>();
    /**
     * callbackId of the tokenNecesario listener. addListener itself gets no reply, so
     * de(evento).size() counts only the token requests the plugin has sent.
     */
    private String evento;

    @Before
    public void arrancar() throws Exception {
        // Robolectric keeps static fields between tests: each test starts a process with no Terminal.
        Field terminal = Terminal.class.getDeclaredField("instancia");
        terminal.setAccessible(true);
        terminal.set(null, null);

        // Gives WebView.getCurrentWebViewPackage() a package with a version name, so the bridge
        // finds an installed WebView.
        PackageInfo paquete = new PackageInfo();
        paquete.packageName = "com.google.android.webview";
        paquete.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(paquete);
        // NFC is declared as a system feature and, through nfc(true, true), as present and enabled
        // hardware, which is the state every test starts from.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        nfc(true, true);
        // setup() runs create, start, postCreate, resume and visible, so the bridge and its
        // WebView exist when abrir reads them.
        controlador = Robolectric.buildActivity(MainActivity.class).setup();
        abrir();
    }

    // Takes the activity's page and listens there for the token request, as the page's JS does.
    private void abrir() {
        // Must run again after any re-creation: it refreshes app and webView, which enviar and
        // esperar use, and takes a new evento id.
        app = controlador.get();
        webView = app.getBridge().getWebView();
        evento = enviar("addListener", "{eventName: 'tokenNecesario'}");
    }

    private void nfc(boolean hay, boolean activo) {
        // Hardware presence is static shadow state. The adapter is only touched when hardware is
        // said to exist, so with hay false the value of activo is ignored.
        ShadowNfcAdapter.setNfcHardwareExists(hay);
        if (hay) shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(activo);
    }

    // Sends what the page's JS sends to Capacitor's message handler, and returns the callbackId.
    private String enviar(String metodo, String opciones) {
        // The message is a JavaScript-style literal with unquoted keys and single quotes, which
        // the bridge's JSON parsing accepts. opciones is pasted in unescaped and must itself be
        // such a literal, for example "{ubicacion: 'tml_1'}".
        String id = String.valueOf(++ultimoId);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{callbackId: '" + id + "', pluginId: 'FentavoTap', methodName: '" + metodo + "', options: " + opciones + "}");
        // Draining here puts every immediate reply into respuestas before enviar returns. Replies
        // that wait on the clock or on another message do not arrive yet.
        esperar();
        return id;
    }

    // Runs every looper until none has work, keeping each answer that Capacitor sends the WebView.
    private void esperar() {
        ShadowLooper principal = shadowOf(Looper.getMainLooper());
        boolean hubo = true;
        // Passes repeat until one finds the main looper idle, because main tasks can post work
        // back to other loopers. Only tasks already due run; delayed ones wait until a test
        // advances ShadowSystemClock.
        while (hubo) {
            hubo = false;
            // Loopers other than the main one are idled first. Their work can post tasks to the
            // main looper, which is then run one task at a time.
            for (Looper l : ShadowLooper.getAllLoopers()) if (l != Looper.getMainLooper()) shadowOf(l).idle();
            while (!principal.isIdle()) {
                // The last evaluated script is read before and after each single task, so each
                // task that evaluates a new script adds one reply.
                String antes = shadowOf(webView).getLastEvaluatedJavascript();
                principal.runOneTask();
                String js = shadowOf(webView).getLastEvaluatedJavascript();
                if (js != antes) respuestas.add(leer(js));
                hubo = true;
            }
        }
    }

    private static JSObject leer(String js) {
        try {
            // Drops the wrapper: "window.Capacitor.fromNative({...})" loses its prefix and its
            // final ")", leaving "{...}". A body that is not valid JSON becomes an AssertionError
            // carrying the whole script.
            return new JSObject(js.substring("window.Capacitor.fromNative(".length(), js.length() - 1));
        } catch (JSONException e) {
            throw new AssertionError(js, e);
        }
    }

    private List<JSObject> de(String id) {
        List<JSObject> suyas = new ArrayList<>();
        // An empty list means the call is still pending. For evento, the list holds one entry per
        // event the plugin fired.
        for (JSObject r : respuestas) if (id.equals(r.getString("callbackId"))) suyas.add(r);
        return suyas;
    }

    // The one answer to a call: its data when it resolved, or its error when it was rejected.
    private JSObject respuesta(String id) {
        List<JSObject> suyas = de(id);
        // Exactly one reply is required, so a pending call or one answered twice fails here. Use
        // de for the listener, which gets many replies.
        assertEquals(1, suyas.size());
        JSObject r = suyas.get(0);
        // A reply with success false yields its error object, for example {code: 'SIN_NFC', ...};
        // a reply with success true yields its data.
        return r.getJSObject(r.getBool("success") ? "data" : "error");
    }

    private String codigo(String id) {
        // Meant for rejected calls, where code holds the error code, such as NO_CONECTADO.
        return respuesta(id).getString("code");
    }

    private void concederUbicacion() {
        // Grants both location permissions on the application shadow, so the plugin's permission
        // check passes without a request, as conectar relies on.
        shadowOf(app.getApplication()).grantPermissions(UBICACION);
    }

    // Conecta con la ubicación dada, entregando el permiso de conexión cuando se pide.
    private void conectar(String ubicacion) {
        concederUbicacion();
        // Token requests so far on the current listener. conectar must add exactly one, which also
        // holds when reconnecting to a new location.
        int pedidos = de(evento).size();
        String id = enviar("conectar", "{ubicacion: '" + ubicacion + "', simulado: true, negocio: 'Fentavo'}");
        assertEquals(pedidos + 1, de(evento).size());
        // The conectar call resolves only after the token is delivered, which is why its reply is
        // checked after this send.
        enviar("entregarToken", "{secret: 'pst_test_1'}");
        assertTrue(respuesta(id).getBool("conectado"));
    }

    @Test
    public void arrancaConAmbosPluginsYCargaLaPagina() {
        Bridge puente = app.getBridge();
        assertNotNull(puente.getPlugin("Fentavo"));
        assertNotNull(puente.getPlugin("FentavoTap"));
        // The WebView's last load must be the bridge's app URL, which shows the page was loaded at
        // startup.
        assertEquals(puente.getAppUrl(), shadowOf(webView).getLastLoadedUrl());
        System.out.println("MainActivity iniciada: plugins Fentavo y FentavoTap registrados, página "
            + shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void soporteSegunElNfc() {
        JSObject r = respuesta(enviar("soporte", "{}"));
        assertTrue(r.getBool("soportado"));
        assertTrue(r.getBool("nfcActivo"));

        nfc(true, false);
        assertFalse(respuesta(enviar("soporte", "{}")).getBool("nfcActivo"));

        // Without NFC hardware, soportado is false and motivo is SIN_NFC; nfcActivo is not checked
        // in that case.
        nfc(false, false);
        r = respuesta(enviar("soporte", "{}"));
        assertFalse(r.getBool("soportado"));
        assertEquals("SIN_NFC", r.getString("motivo"));
    }

    @Test
    public void conectarPideLaUbicacionYElPermisoDeConexion() {
        // Location has not been granted yet, so this call waits on the permission request checked
        // below.
        String id = enviar("conectar", "{ubicacion: 'tml_1', simulado: true}");
        ShadowActivity.PermissionsRequest pedido = shadowOf(app).getLastRequestedPermission();
        assertEquals(Arrays.asList(UBICACION), Arrays.asList(pedido.requestedPermissions));
        concederUbicacion();
        // The test grants the permissions and then reports the result to the activity itself,
        // because Robolectric does not deliver the result on its own.
        app.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
            new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED});
        esperar();
        // Permission alone does not resolve conectar: one token request has gone out, and the call
        // waits for entregarToken.
        assertEquals(1, de(evento).size());
        assertTrue(de(id).isEmpty());

        enviar("entregarToken", "{secret: 'pst_test_1'}");
        assertTrue(respuesta(id).getBool("conectado"));
        // Terminal builds its reader only in easyConnect, from the connection's location, so tml_1
        // here shows that the location reached that call.
        assertEquals("tml_1", Terminal.getInstance().getConnectedReader().locationId);
    }

    @Test
    public void conectarRechazaSinLoQueNecesita() {
        String id = enviar("conectar", "{ubicacion: 'tml_1'}");
        ShadowActivity.PermissionsRequest pedido = shadowOf(app).getLastRequestedPermission();
        app.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
            new int[] {PERMISSION_DENIED, PERMISSION_DENIED});
        esperar();
        assertEquals("SIN_UBICACION", codigo(id));

        // Each later case changes one condition at a time. With location granted, a missing
        // ubicacion gives SIN_UBICACION_STRIPE.
        concederUbicacion();
        assertEquals("SIN_UBICACION_STRIPE", codigo(enviar("conectar", "{}")));
        nfc(true, false);
        assertEquals("NFC_DISABLED", codigo(enviar("conectar", "{ubicacion: 'tml_1'}")));
        nfc(false, false);
        assertEquals("SIN_NFC", codigo(enviar("conectar", "{ubicacion: 'tml_1'}")));
        nfc(true, true);
        // NFC is set back to present and enabled first, so disabled location services are the only
        // thing left failing.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        assertEquals("LOCATION_SERVICES_DISABLED", codigo(enviar("conectar", "{ubicacion: 'tml_1'}")));
        // None of these rejections reached Terminal.init, because arrancar cleared the instance
        // and it is still unset.
        assertFalse(Terminal.isInitialized());
    }

    @Test
    public void conectarSoloReconectaConOtraUbicacion() {
        conectar("tml_1");
        // Same location while connected: the call resolves conectado without a new token request,
        // and the event count stays at 1.
        String id = enviar("conectar", "{ubicacion: 'tml_1'}");
        assertTrue(respuesta(id).getBool("conectado"));
        assertEquals(1, de(evento).size());

        // A different location goes through a new token request, which conectar asserts; the
        // reader then reports tml_2.
        conectar("tml_2");
        assertEquals("tml_2", Terminal.getInstance().getConnectedReader().locationId);

        // Recreated in the same process, the activity's new page is the one asked for the token.
        controlador.recreate();
        // Without this, enviar would still post to the old activity's WebView and conectar would
        // count the old listener's events.
        abrir();
        conectar("tml_1");
    }

    @Test
    public void elPermisoDeConexionFallaConErrorOSinRespuesta() {
        concederUbicacion();
        String id = enviar("conectar", "{ubicacion: 'tml_1'}");
        enviar("entregarToken", "{error: 'Sin red'}");
        assertEquals("CONNECTION_TOKEN_PROVIDER_ERROR", codigo(id));
        assertEquals("Sin red", respuesta(id).getString("message"));

        id = enviar("conectar", "{ubicacion: 'tml_1'}");
        // With no token delivered, conectar is still pending after 19 seconds and is rejected at
        // 20, so the wait is 20 seconds from the send.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(19));
        esperar();
        assertTrue(de(id).isEmpty());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        esperar();
        assertEquals("CONNECTION_TOKEN_PROVIDER_ERROR", codigo(id));

        // Una respuesta tardía no conecta nada.
        enviar("entregarToken", "{secret: 'pst_test_1'}");
        // Still one reply: the late token does not answer the timed-out call a second time.
        assertEquals(1, de(id).size());
        assertNull(Terminal.getInstance().getConnectedReader());
    }

    @Test
    public void cobrarDevuelveElPagoConfirmado() {
        conectar("tml_1");
        // Terminal posts the card tap one second ahead, so the call stays pending until the clock
        // moves. "pi_123_secret_abc" has "_secret_" at index 6, so the id is "pi_123".
        String id = enviar("cobrar", "{clientSecret: 'pi_123_secret_abc'}");
        assertTrue(de(id).isEmpty());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        esperar();
        assertEquals("pi_123", respuesta(id).getString("id"));
        assertEquals("SUCCEEDED", respuesta(id).getString("status"));
    }

    @Test
    public void cobrarRechazaSinCobroOSinConexion() {
        // Without clientSecret the call is rejected with SIN_COBRO even though nothing is
        // connected, so that check comes before the connection check.
        assertEquals("SIN_COBRO", codigo(enviar("cobrar", "{}")));
        assertEquals("NO_CONECTADO", codigo(enviar("cobrar", "{clientSecret: 'pi_123_secret_abc'}")));
    }

    @Test
    public void cancelarDetieneElCobro() {
        conectar("tml_1");
        String cobro = enviar("cobrar", "{clientSecret: 'pi_123_secret_abc'}");
        // The clock never moves, so the tap has not run and cancel succeeds; the pending cobrar is
        // then rejected with CANCELED.
        String id = enviar("cancelar", "{}");
        assertTrue(de(id).get(0).getBool("success"));
        assertEquals("CANCELED", codigo(cobro));
    }
}
