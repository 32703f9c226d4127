/*
 * Shows the company logo screen: once main().refreshMe finishes, the body is rebuilt from the
 * Session.logo() flags "tem" and "pode_enviar". Logo.mostrar supplies the image. Users allowed to
 * send choose a PNG, JPEG or WebP through the document picker, and the file is posted under the
 * field name "logo". Removal goes through a confirmation dialog and a DELETE. Each successful
 * change calls load() again, so the session flags and the screen are refreshed together.
 */
package br.com.norrivel.ui.conta;

import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import br.com.norrivel.R;
import br.com.norrivel.core.Api;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.core.Session;
import br.com.norrivel.ui.base.BaseFragment;
import br.com.norrivel.ui.base.Dialogs;
import br.com.norrivel.ui.base.Files;
import br.com.norrivel.ui.base.UI;

import com.google.android.material.button.MaterialButton;

import java.io.File;

/** Logo da empresa (empresa/logo/): mostra, envia e remove a logo própria. */
public class LogoFragment extends BaseFragment {
    /**
     * Registered as a field initialiser because the Activity Result API requires registration
     * before the fragment is created.
     */
    private final ActivityResultLauncher<String[]> escolher = registerForActivityResult(
            new ActivityResultContracts.OpenDocument(), this::imagemEscolhida);

    @Override public String title() { return "Logo e documentos"; }
    @Override public boolean isRoot() { return true; }

    @Override
    protected void load() {
        // render runs inside the refresh callback so that Session.logo() already holds the current
        // flags, and loaded() is called only after the body is built.
        main().refreshMe(() -> { render(); loaded(); });
    }

    private void render() {
        Context c = requireContext();
        // Clearing first lets every reload rebuild the screen without stacking duplicate cards.
        body.removeAllViews();
        boolean tem = Json.bool(Session.logo(), "tem");
        boolean pode = Json.bool(Session.logo(), "pode_enviar");

        UI.Card card = UI.card(c);
        card.add(UI.text(c, tem ? "Logo da empresa" : "Sem logo própria (usando a do NorriVel)", UI.H3));
        // Logo.mostrar usa o cache por versão e não baixa a logo de novo a cada render.
        ImageView img = new ImageView(c);
        img.setAdjustViewBounds(true);
        img.setPadding(0, UI.dp(c, 12), 0, UI.dp(c, 12));
        Logo.mostrar(requireActivity(), img);
        // Width is fixed at 220 dp and height wraps; with adjustViewBounds the logo keeps its
        // aspect ratio.
        card.body.addView(img, new LinearLayout.LayoutParams(UI.dp(c, 220), ViewGroup.LayoutParams.WRAP_CONTENT));
        card.add(UI.text(c, "A logo aparece no topo do menu e nos documentos em PDF "
                + "gerados pelo sistema. Use PNG (de preferência com fundo transparente), "
                + "JPG ou WebP até 2 MB, na horizontal.", UI.SMALL));
        body.addView(card.view);

        // Without pode_enviar the screen only adds this notice and no action buttons.
        if (!pode) {
            body.addView(UI.text(c, "Só o responsável pela conta da empresa troca a logo.", UI.SMALL));
            return;
        }
        MaterialButton enviar = UI.button(c, tem ? "Trocar logo" : "Enviar logo", Icons.UPLOAD);
        enviar.setOnClickListener(v -> escolher.launch(new String[]{"image/png", "image/jpeg", "image/webp"}));
        body.addView(enviar);
        if (tem) {
            MaterialButton rem = UI.flat(c, "Remover logo", Icons.TRASH, R.color.danger_dark);
            rem.setOnClickListener(v -> Dialogs.confirm(c, "Remover logo",
                    "Voltar a usar a logo do NorriVel no menu e nos documentos?", "Remover",
                    () -> Api.delete("empresa/logo/").go(this, d -> { toast(Json.str(d, "message")); load(); })));
            body.addView(rem);
        }
    }

    private void imagemEscolhida(Uri uri) {
        // A null uri means the picker was closed without a choice.
        if (uri == null) return;
        try {
            File f = Files.copyToCache(requireContext(), uri, "logo.png");
            String mime = requireContext().getContentResolver().getType(uri);
            AlertDialog p = Dialogs.progress(requireActivity(), "Enviando logo…");
            // An unknown content type falls back to image/png. On error only the progress dialog
            // is closed, while success also shows the server message and reloads.
            Api.post("empresa/logo/").file("logo", f, mime == null ? "image/png" : mime)
                    .err(erro -> p.dismiss())
                    .go(this, d -> { p.dismiss(); Dialogs.success(requireActivity(), Json.str(d, "message")); load(); });
        } catch (Exception e) {
            // Errors copying the chosen document into the cache end here as a toast, and no
            // request is sent.
            toast("Não foi possível ler a imagem: " + e.getMessage());
        }
    }
}
