/*
 * Hosts a Capacitor web view and gives pages from ORIGEN a JavaScript bridge for printing and for
 * handing files to native code. On create, the bridge script is read from assets and a Nativo
 * object is registered under a global name. The script is then injected at document start for
 * ORIGEN, or after each page load where early injection is not supported. Downloads started by the
 * web view are passed back into the page through a window function. Each bridge method first
 * checks that the current page matches ORIGEN by scheme, host and port.
 */
package com.melvotra.pagappia;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    /**
     * The origin that receives the early-injected script and that may call the bridge methods.
     */
    private static final String ORIGEN = "https://app.example";
    /**
     * Holds the script text loaded in onCreate, or stays empty if the asset can't be read.
     */
    private String puenteJs = "";

@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView webView = getBridge().getWebView();

    // Loaded before both injection paths below, because both use this same text.
    puenteJs = leerAsset("pagappia-puente.js");

    // 1) Puente principal para impresión y guardado real.
    webView.addJavascriptInterface(new Nativo(), "PagAppIANativo");

    // 2) Inyectamos el puente lo antes posible.
    boolean inyeccionTemprana = WebViewFeature.isFeatureSupported(
        WebViewFeature.DOCUMENT_START_SCRIPT
    );

    // Early injection is limited to ORIGEN, so other origins never get the script this way.
    if (inyeccionTemprana) {
        WebViewCompat.addDocumentStartJavaScript(
            webView,
            puenteJs,
            Collections.singleton(ORIGEN)
        );
    }

    // Respaldo si el WebView no admite la inyección temprana.
    getBridge().addWebViewListener(new WebViewListener() {
        @Override
        public void onPageLoaded(WebView view) {
            // Only a fallback: with early injection the script has already run, and evaluating it
            // here would run it twice on each page.
            if (!inyeccionTemprana) {
                view.evaluateJavascript(puenteJs, null);
            }
        }
    });

    // 3) Descargas normales de PDF/archivos desde enlaces o botones.
    webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
        // Derives the name from Content-Disposition, the URL and the MIME type.
        String nombre = URLUtil.guessFileName(url, contentDisposition, mimeType);
        // The page's own function performs the download. The && guard makes this do nothing if
        // that function is undefined, and quote turns url and name into escaped JavaScript string
        // literals.
        String codigo = "window.__pagappiaDescargar && window.__pagappiaDescargar("
            + JSONObject.quote(url) + ","
            + JSONObject.quote(nombre) + ");";
        // Posted so that evaluateJavascript runs on the web view's thread.
        webView.post(() -> webView.evaluateJavascript(codigo, null));
    });
}

    /**
     * Scheme and host are compared case-insensitively and the port exactly. Because getPort gives
     * -1 when no port is written, a URL that spells out :443 does not match ORIGEN, and a null URL
     * returns false.
     */
    private boolean esOrigenPropio(String url) {
        if (url == null) return false;
        Uri actual = Uri.parse(url);
        Uri propio = Uri.parse(ORIGEN);
        return propio.getScheme().equalsIgnoreCase(actual.getScheme())
            && propio.getHost().equalsIgnoreCase(actual.getHost())
            && propio.getPort() == actual.getPort();
    }

    /**
     * Bridge methods run off the UI thread, but WebView getters need it. The task runs there, and
     * get() blocks until the URL comes back.
     */
    private String urlActual() throws Exception {
        FutureTask<String> tarea = new FutureTask<>(() -> getBridge().getWebView().getUrl());
        runOnUiThread(tarea);
        return tarea.get();
    }

    /**
     * Reads the whole asset in 8 KB chunks and decodes it as UTF-8. Any failure returns an empty
     * string instead of throwing.
     */
    private String leerAsset(String nombre) {
        try (InputStream in = getAssets().open(nombre);
            ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int leido;
            while ((leido = in.read(buffer)) > 0) out.write(buffer, 0, leido);
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return "";
        }
    }

    private class Nativo {
        @JavascriptInterface
        public void imprimir() {
            // Both the origin check and the printing touch the web view, so they run on the UI
            // thread.
            runOnUiThread(() -> {
                WebView webView = getBridge().getWebView();
                if (!esOrigenPropio(webView.getUrl())) return;
                PrintManager impresora = (PrintManager) getSystemService(PRINT_SERVICE);
                // The page title serves as both the print job name and the document name, with the
                // app name as fallback.
                String trabajo = webView.getTitle() != null ? webView.getTitle() : "PagAppIA";
                impresora.print(trabajo, webView.createPrintDocumentAdapter(trabajo), new PrintAttributes.Builder().build());
            });
        }

        /**
         * Decodes Base64 content and writes it to a cache folder. On Android 10 or later it also
         * copies the content into shared Downloads, then shows a toast and offers to open the
         * cached copy. Any exception, such as bad Base64, ends in a failure toast.
         */
        @JavascriptInterface
        public void guardarArchivo(String base64, String nombreRecibido, String tipo) {
            try {
                if (!esOrigenPropio(urlActual())) return;
                byte[] datos = Base64.decode(base64, Base64.DEFAULT);
                // Forbidden file-name characters become underscores, so "a/b:c.pdf" becomes
                // "a_b_c.pdf".
                String nombre = (nombreRecibido == null || nombreRecibido.isEmpty()
                    ? "archivo"
                    : nombreRecibido).replaceAll("[\\\\/:*?\"<>|]", "_");

                File carpeta = new File(getCacheDir(), "descargas");
                carpeta.mkdirs();
                File archivo = new File(carpeta, nombre);
                // A cached file with the same name is overwritten.
                try (FileOutputStream out = new FileOutputStream(archivo)) {
                    out.write(datos);
                }

                // Intento de guardar también en Descargas (Android 10 o superior).
                boolean guardado = false;
                // MediaStore.Downloads exists only from API 29; on older versions the file stays
                // only in the cache.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentResolver resolver = getContentResolver();
                    ContentValues valores = new ContentValues();
                    valores.put(MediaStore.Downloads.DISPLAY_NAME, nombre);
                    valores.put(MediaStore.Downloads.MIME_TYPE, tipo);
                    Uri destino = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, valores);
                    // If insert returns null, guardado stays false and the message names only the
                    // cached file.
                    if (destino != null) {
                        try (OutputStream out = resolver.openOutputStream(destino)) {
                            if (out != null) {
                                out.write(datos);
                                guardado = true;
                            }
                        }
                    }
                }

                final boolean enDescargas = guardado;
                runOnUiThread(() -> {
                    String mensaje = enDescargas
                        ? "Guardado en Descargas: " + nombre
                        : "Archivo listo: " + nombre;
                    Toast.makeText(MainActivity.this, mensaje, Toast.LENGTH_LONG).show();
                    // The cache copy is opened in both cases, not the Downloads entry.
                    abrir(archivo, tipo);
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(
                    MainActivity.this,
                    "No se pudo guardar el archivo",
                    Toast.LENGTH_LONG
                ).show());
            }
        }

    }

    private void abrir(File archivo, String tipo) {
        // The authority must match a FileProvider the app declares, and getUriForFile throws if
        // that provider's paths don't cover the file.
        Uri enlace = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", archivo);
        Intent intento = new Intent(Intent.ACTION_VIEW);
        intento.setDataAndType(enlace, tipo);
        intento.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // If no app can open the type, the exception is swallowed and nothing opens.
            startActivity(Intent.createChooser(intento, "Abrir con"));
        } catch (ActivityNotFoundException ignorado) {}
    }
}
