/*
 * Shows a form that creates or edits a contact, including a photo taken with the camera or picked
 * from the gallery. load first fetches metadata through Meta.get. When editing, it then fetches
 * the record. build lays out the photo controls and the Form fields. mostrarFoto redraws the photo
 * box from the shared fields foto, removerFoto and pessoa. salvar validates the form, sends a POST
 * or a PUT (multipart when a new photo was chosen) and goes back on success.
 */
package br.com.norrivel.ui.contatos;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import br.com.norrivel.R;
import br.com.norrivel.core.Api;
import br.com.norrivel.core.Fmt;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.core.Meta;
import br.com.norrivel.ui.base.BaseFragment;
import br.com.norrivel.ui.base.Dialogs;
import br.com.norrivel.ui.base.Files;
import br.com.norrivel.ui.base.Form;
import br.com.norrivel.ui.base.Opt;
import br.com.norrivel.ui.base.UI;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonObject;

import java.io.File;

public class ContatoFormFragment extends BaseFragment {
    private Form form;
    private FrameLayout fotoBox;
    /**
     * Compressed copy of the newly chosen image. When non-null it wins over the stored photo in
     * mostrarFoto and makes salvar send a file upload.
     */
    private File foto;
    /**
     * Set by the Remover button and cleared when a new photo is chosen. It hides the stored avatar
     * and makes salvar send remover_foto.
     */
    private boolean removerFoto;
    /**
     * Kept in a field because the TakePicture callback returns only a success flag, so the output
     * Uri must be remembered to read the picture back.
     */
    private Uri cameraUri;
    /**
     * Record loaded for editing; it stays null in create mode.
     */
    private JsonObject pessoa;
    private MaterialButton salvar;

    private final ActivityResultLauncher<String> galeria = registerForActivityResult(
            new ActivityResultContracts.GetContent(), this::fotoEscolhida);
    private final ActivityResultLauncher<Uri> camera = registerForActivityResult(
            new ActivityResultContracts.TakePicture(), ok -> { if (Boolean.TRUE.equals(ok)) fotoEscolhida(cameraUri); });

    /**
     * The arguments carry either "classificacao" (new contact) or "id" (edit). id() returning null
     * is what marks create mode everywhere in this class.
     */
    public static ContatoFormFragment novo(String classificacaoId) {
        ContatoFormFragment f = new ContatoFormFragment();
        Bundle b = new Bundle(); b.putString("classificacao", classificacaoId); f.setArguments(b); return f;
    }
    public static ContatoFormFragment editar(String id) {
        ContatoFormFragment f = new ContatoFormFragment();
        Bundle b = new Bundle(); b.putString("id", id); f.setArguments(b); return f;
    }

    private String id() { return requireArguments().getString("id"); }
    @Override public String title() { return id() == null ? "Novo contato" : "Editar contato"; }

    @Override
    protected void load() {
        swipe.setEnabled(false);
        Meta.get(this, meta -> {
            if (id() == null) { build(meta, null); loaded(); }
            else Api.get("pessoas/" + id() + "/").err(this::loadFailed).go(this, p -> {
                pessoa = p; build(meta, p); loaded();
            });
        });
    }

    private void build(JsonObject meta, JsonObject p) {
        Context c = requireContext();
        // Clears body so that a repeated build does not stack a second card.
        body.removeAllViews();
        UI.Card card = UI.card(c);

        // Foto
        LinearLayout topo = UI.vbox(c); topo.setGravity(Gravity.CENTER_HORIZONTAL);
        fotoBox = new FrameLayout(c);
        topo.addView(fotoBox, new LinearLayout.LayoutParams(UI.dp(c, 96), UI.dp(c, 96)));
        LinearLayout bts = UI.hbox(c);
        MaterialButton cam = UI.flat(c, "Câmera", Icons.CAMERA, R.color.primary);
        cam.setOnClickListener(v -> { cameraUri = Files.cameraOutput(c); camera.launch(cameraUri); });
        MaterialButton gal = UI.flat(c, "Galeria", Icons.PHOTO, R.color.primary);
        gal.setOnClickListener(v -> galeria.launch("image/*"));
        bts.addView(cam); bts.addView(gal);
        // The Remover button is offered only when editing a record whose tem_foto flag is true.
        if (p != null && Json.bool(p, "tem_foto")) {
            MaterialButton rem = UI.flat(c, "Remover", Icons.TRASH, R.color.danger_dark);
            rem.setOnClickListener(v -> { removerFoto = true; foto = null; mostrarFoto(); });
            bts.addView(rem);
        }
        topo.addView(bts);
        card.add(topo);

        // Formulário
        form = new Form(requireActivity());
        form.text("pc_name", "Nome").required();
        form.select("classification_fk", "Classificação",
                Opt.from(Json.list(meta, "classificacoes"), "id", "cla_name")).required()
                .source("classification_id");
        form.section("Contato");
        form.phone("pc_phone", "Telefone");
        form.phone("pc_whatsapp", "WhatsApp");
        form.email("pc_email", "E-mail");
        form.text("pc_cpf_cnpj", "CPF/CNPJ").helper("11 dígitos (CPF) ou 14 (CNPJ)");
        form.text("pc_website", "Site/Instagram");
        form.section("Endereço");
        form.text("pc_street", "Rua");
        form.text("pc_number", "Número");
        form.text("pc_district", "Bairro");
        form.text("pc_complement", "Complemento");
        form.section("Observações");
        form.multiline("pc_obs", "Observações");
        // Editing fills every field from the record. Creating only preselects the classification
        // passed to novo, or an empty string when none was given.
        if (p != null) form.fill(p); else form.set("classification_fk", requireArguments().getString("classificacao", ""));
        card.add(form.view);

        salvar = UI.button(c, "Salvar", Icons.CHECK);
        salvar.setOnClickListener(v -> salvar());
        card.add(salvar);
        body.addView(card.view);
        // Runs after the form exists, so the initials fallback can read pc_name.
        mostrarFoto();
    }

    private void mostrarFoto() {
        Context c = requireContext();
        fotoBox.removeAllViews();
        if (foto != null) {
            ImageView iv = new ImageView(c);
            Glide.with(this).load(foto).apply(RequestOptions.circleCropTransform()).into(iv);
            fotoBox.addView(iv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else if (pessoa != null && !removerFoto) {
            View av = ContatosFragment.avatar(c, pessoa, 96, System.currentTimeMillis());
            fotoBox.addView(av, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            // Falls back to initials of the typed name. An empty name, or no form yet, gives "?".
            String nome = form != null ? form.value("pc_name") : "";
            View av = UI.avatar(c, Fmt.initials(nome.isEmpty() ? "?" : nome), 96);
            fotoBox.addView(av, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    private void fotoEscolhida(Uri uri) {
        // GetContent delivers null when the picker is cancelled.
        if (uri == null) return;
        try {
            // If compression throws, foto keeps its previous value and the exception message is
            // shown. A format hint is shown instead when the exception has no message.
            foto = Files.compressImage(requireContext(), uri, 1200);
            removerFoto = false; mostrarFoto();
        } catch (Exception e) {
            Dialogs.alert(requireContext(), "Foto", e.getMessage() == null
                    ? "A foto deve ser uma imagem JPEG, JPG ou PNG." : e.getMessage());
        }
    }

    private void salvar() {
        if (!form.validate()) return;
        JsonObject v = form.values();
        // The removal request travels as an extra field with value "1".
        if (removerFoto) v.addProperty("remover_foto", "1");
        // Disabled to block a double submit. It is re-enabled only on error, because success
        // leaves the screen.
        salvar.setEnabled(false);
        Api.Req r = id() == null ? Api.post("pessoas/") : Api.put("pessoas/" + id() + "/");
        // With a new photo, the values go as form fields next to a pc_photo file sent as
        // image/jpeg. Otherwise they are sent as the request body.
        if (foto != null) r.fields(v).file("pc_photo", foto, "image/jpeg"); else r.body(v);
        r.err(e -> salvar.setEnabled(true)).go(this, d -> {
            toast(id() == null ? "Contato cadastrado." : "Contato atualizado.");
            back();
        });
    }
}
