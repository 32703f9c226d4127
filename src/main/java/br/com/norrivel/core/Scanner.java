/*
 * Opens the camera barcode reader for one read and hands the scanned text to a callback. Each call
 * registers its own result handler under a key built from n, launches the scan, and unregisters
 * the handler when the result comes back, whether it holds a code or was cancelled.
 */
package br.com.norrivel.core;

import android.app.Activity;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

/** Leitora de código de barras pela câmera (ZXing embutido). */
public final class Scanner {

    /** Recebe o código lido. Não é chamado quando a leitura é cancelada. */
    public interface Lido { void on(String codigo); }

    private Scanner() {}

    /**
     * Abre a leitora para uma leitura; n identifica a leitura entre as da tela. Registra o retorno
     * na própria Activity (pode ser chamado de um clique) e o desfaz ao receber o resultado.
     */
    @SuppressWarnings("unchecked")
    public static void ler(Activity act, int n, Lido cb) {
        // The one-element array lets the result lambda reach the launcher it belongs to and
        // unregister it, since the lambda is created before the launcher is assigned.
        ActivityResultLauncher<ScanOptions>[] l = new ActivityResultLauncher[1];
        // Registering on the registry directly has no lifecycle owner, so it can run after the
        // activity has started, which is why the handler must unregister itself. The cast requires
        // act to be a ComponentActivity.
        l[0] = ((ComponentActivity) act).getActivityResultRegistry()
                .register("scanner_" + n, new ScanContract(), r -> {
                    l[0].unregister();
                    if (r.getContents() != null) cb.on(r.getContents());
                });
        l[0].launch(new ScanOptions().setPrompt("Aponte a câmera para o código de barras")
                .setBeepEnabled(true));
    }
}
