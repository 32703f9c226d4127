/*
 * Wraps the ML Kit document scanner in two steps: iniciar builds the scanner options and launches
 * the start intent through the caller's ActivityResultLauncher, and the caller must then pass that
 * launcher's ActivityResult to resultado. resultado takes the scanned PDF, copies it into the
 * cache, renames it with a timestamp and hands it to the Pdf callback unless it exceeds 5 MB.
 * Failures are shown as dialogs instead of being thrown.
 */
package br.com.norrivel.core;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;

import br.com.norrivel.ui.base.Dialogs;
import br.com.norrivel.ui.base.Files;

import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Abre a câmera em modo "documento" pelo ML Kit Document Scanner e entrega
 * um PDF (até {@link #MAX_PAGINAS} folhas) com o comprovante escaneado.
 */
public final class DocScanner {

    /** Limite de páginas por digitalização. */
    public static final int MAX_PAGINAS = 5;

    /**
     * Receives the final PDF in the cache directory; resultado calls it synchronously, and only on
     * success.
     */
    public interface Pdf { void on(File arquivo); }

    private DocScanner() {}

    public static void iniciar(Activity act, ActivityResultLauncher<IntentSenderRequest> launcher) {
        GmsDocumentScannerOptions opts = new GmsDocumentScannerOptions.Builder()
                .setGalleryImportAllowed(true)
                .setPageLimit(MAX_PAGINAS)
                .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_PDF)
                .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
                .build();
        // The start intent arrives asynchronously; if Play Services cannot supply it, a dialog
        // appears and the launcher is never started.
        GmsDocumentScanning.getClient(opts).getStartScanIntent(act)
                .addOnSuccessListener(s -> launcher.launch(new IntentSenderRequest.Builder(s).build()))
                .addOnFailureListener(e -> Dialogs.alert(act, "Scanner indisponível",
                        "Não foi possível abrir o scanner de documentos (" + e.getMessage() + "). "
                        + "Atualize o Google Play Services ou anexe um PDF."));
    }

    /** Processa o retorno da {@link #iniciar} e entrega o PDF já no nome padrão. */
    public static void resultado(Context ctx, ActivityResult res, Pdf ok) {
        // A cancelled scan or a result without data returns silently, without calling ok.
        if (res.getResultCode() != Activity.RESULT_OK || res.getData() == null) return;
        GmsDocumentScanningResult r =
                GmsDocumentScanningResult.fromActivityResultIntent(res.getData());
        if (r == null || r.getPdf() == null) return;
        Uri uri = r.getPdf().getUri();
        try {
            File cache = Files.copyToCache(ctx, uri, "comprovante.pdf");
            // The pattern yyyyMMdd_HHmm has minute precision, so two scans in the same minute get
            // the same name.
            String nome = "comprovante_"
                    + new SimpleDateFormat("yyyyMMdd_HHmm", Locale.ROOT).format(new Date()) + ".pdf";
            File dest = new File(cache.getParentFile(), nome);
            // If the rename fails, the file keeps the fixed name comprovante.pdf, and the size
            // check and callback use it as it is.
            if (!cache.renameTo(dest)) dest = cache;
            // teto de 5MB
            if (dest.length() > 5 * 1024 * 1024) {
                // A rejected file stays in the cache and the callback is not called.
                Dialogs.alert(ctx, "Comprovante",
                        "O comprovante ficou com mais de 5MB. Escaneie menos páginas.");
                return;
            }
            ok.on(dest);
        } catch (Exception e) {
            // Any exception from the copy is reported with its message, and ok is not called.
            Dialogs.alert(ctx, "Comprovante",
                    "Não foi possível ler o documento escaneado: " + e.getMessage());
        }
    }
}
