/*
 * Asks the backend to prepare a WhatsApp payment request or receipt for one entry and opens the
 * URL it returns. If no app can handle that URL, the prepared message is copied to the clipboard
 * and an alert says so. The callback `depois` runs after either path, but only when the request
 * succeeds. Errors are shown only while the fragment is still attached.
 */
package br.com.norrivel.ui.financeiro;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import br.com.norrivel.core.Api;
import br.com.norrivel.core.Json;
import br.com.norrivel.ui.base.Dialogs;

/**
 * Cobrança pelo WhatsApp: o backend monta a mensagem; o app abre o WhatsApp.
 */
public final class WhatsAppCobranca {

    /**
     * The class is not meant to be instantiated; callers use its static methods.
     */
    private WhatsAppCobranca() {}

    /**
     * `recibo` selects the "recibo" or "cobranca" message type sent in the request body.
     */
    public static void abrir(Fragment f, String tituloId, boolean recibo, Runnable depois) {
        Api.post("lancamentos/" + tituloId + "/whatsapp/")
                .body(Json.of("tipo", recibo ? "recibo" : "cobranca"))
                .err(e -> { if (f.isAdded()) Dialogs.alert(f.requireContext(), "WhatsApp", e.detail); })
                .silent()
                .go(f, d -> {
                    Context c = f.requireContext();
                    try {
                        f.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Json.str(d, "url"))));
                    } catch (ActivityNotFoundException e) {
                        // sem o WhatsApp instalado: leva a mensagem pronta na área de transferência
                        ClipboardManager cm = (ClipboardManager)
                                c.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (cm != null) cm.setPrimaryClip(
                                ClipData.newPlainText("Mensagem", Json.str(d, "mensagem")));
                        Dialogs.alert(c, "WhatsApp não encontrado",
                                "A mensagem foi copiada. Cole no aplicativo que preferir.");
                    }
                    // Runs after both the opened link and the clipboard fallback, so callers can
                    // refresh in either case.
                    if (depois != null) depois.run();
                });
    }

    /**
     * A paid entry gets the receipt label and an open one the payment-request label, matching the
     * `recibo` flag in abrir().
     */
    public static String rotulo(boolean pago) {
        return pago ? "Enviar recibo pelo WhatsApp" : "Cobrar pelo WhatsApp";
    }
}
