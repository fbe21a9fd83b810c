package com.melvotra.pagappia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {
    MainActivityTest.SombraServiceWorker.class, MainActivityTest.SombraWebView.class, MainActivityTest.SombraImpresora.class
})
public class MainActivityTest {

    // What Robolectric lacks for Capacitor's start: a ServiceWorkerController, and a WebView whose pages
    // finish loading (progress 100). SombraImpresora records the print job's name.
    @Implements(ServiceWorkerController.class)
    public static class SombraServiceWorker {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // The returned controller has null settings and ignores the client, which is all
            // startup needs here.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    @Implements(WebView.class)
    public static class SombraWebView extends ShadowWebView {
        @Implementation
        protected int getProgress() { return 100; }
    }

    @Implements(PrintManager.class)
    public static class SombraImpresora {
        /**
         * Static so tests can read it without reaching the shadow instance, and reset in iniciar
         * so a name from an earlier test can't satisfy a later null check.
         */
        static String trabajo;

        @Implementation
        protected PrintJob print(String nombre, PrintDocumentAdapter adaptador, PrintAttributes atributos) {
            trabajo = nombre;
            return null;
        }
    }

    private MainActivity actividad;
    private WebView webView;
    private File descargas;

    @Before
    public void iniciar() {
        PackageInfo paquete = new PackageInfo();
        // The WebView package must be set before buildActivity, because setup() creates and starts
        // the activity right away.
        paquete.packageName = "com.google.android.webview";
        paquete.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(paquete);
        SombraImpresora.trabajo = null;
        actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = actividad.getBridge().getWebView();
        // The folder where the save tests expect written files to appear.
        descargas = new File(actividad.getCacheDir(), "descargas");
    }

    /** Calls the object registered as PagAppIANativo, as the page does. */
    private void llamar(String metodo, Object... args) throws Exception {
        Object nativo = shadowOf(webView).getJavascriptInterface("PagAppIANativo");
        // Every public method with a matching name is invoked with the same arguments, and a name
        // that matches nothing does nothing, so a renamed method only shows up as a later failed
        // assertion.
        for (Method m : nativo.getClass().getMethods()) {
            if (m.getName().equals(metodo)) {
                // Lets invoke work when the object's class is not public.
                m.setAccessible(true);
                m.invoke(nativo, args);
            }
        }
    }

    @Test
    public void startLoadsTheAppAndInjectsTheBridgeAfterPageLoad() throws Exception {
        assertEquals("https://app.example", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getJavascriptInterface("PagAppIANativo"));

        // Finishing a page on the origin should evaluate the bridge asset exactly as it is stored
        // on disk.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://app.example/");
        String puente = Files.readString(Paths.get("src/main/assets/pagappia-puente.js"));
        assertEquals(puente, shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void printUsesThePageTitleOnlyOnTheOrigin() throws Exception {
        llamar("imprimir");
        assertEquals(webView.getTitle(), SombraImpresora.trabajo);

        SombraImpresora.trabajo = null;
        // Once the WebView is on another origin, printing must not reach the PrintManager at all.
        webView.loadUrl("https://otro.example/");
        llamar("imprimir");
        assertNull(SombraImpresora.trabajo);
    }

    @Test
    public void saveWritesTheFileAndOpensAChooser() throws Exception {
        // "JVBERg==" is the Base64 form of "%PDF", and each of / : * ? in the name becomes an
        // underscore, so a/b:c*?.pdf is saved as a_b_c__.pdf.
        llamar("guardarArchivo", "JVBERg==", "a/b:c*?.pdf", "application/pdf");
        assertEquals("%PDF", Files.readString(new File(descargas, "a_b_c__.pdf").toPath()));
        assertEquals("Guardado en Descargas: a_b_c__.pdf", ShadowToast.getTextOfLatestToast());
        Intent selector = shadowOf(actividad).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        assertEquals("Abrir con", selector.getStringExtra(Intent.EXTRA_TITLE));
        Intent ver = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        assertTrue(ver.getDataString().startsWith("content://com.melvotra.pagappia.fileprovider/"));
        assertEquals("application/pdf", ver.getType());

        // An empty name falls back to "archivo".
        llamar("guardarArchivo", "JVBERg==", "", "application/pdf");
        assertTrue(new File(descargas, "archivo").exists());
    }

    @Test
    public void saveFailsOnBadBase64AndWritesNothingOffTheOrigin() throws Exception {
        // Null Base64 data must give the failure toast and start no chooser.
        llamar("guardarArchivo", null, "x.pdf", "application/pdf");
        assertEquals("No se pudo guardar el archivo", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(actividad).getNextStartedActivity());

        webView.loadUrl("https://otro.example/");
        llamar("guardarArchivo", "JVBERg==", "x.pdf", "application/pdf");
        assertFalse(new File(descargas, "x.pdf").exists());
    }

    @Test
    public void downloadCallsThePageHandlerWithTheGuessedName() {
        String url = "https://app.example/descargar?id=7";
        shadowOf(webView).getDownloadListener().onDownloadStart(
            url, "agente", "attachment; filename=\"factura.pdf\"", "application/pdf", 8);
        // The handler script is evaluated only after queued main-looper work runs.
        shadowOf(Looper.getMainLooper()).idle();
        // The name comes from the filename in the Content-Disposition header, and the URL is
        // quoted as a JSON string.
        assertEquals(
            "window.__pagappiaDescargar && window.__pagappiaDescargar(" + JSONObject.quote(url) + ",\"factura.pdf\");",
            shadowOf(webView).getLastEvaluatedJavascript());
    }
}
