/*
 * Builds the signed-in user's profile screen. load fetches the profile and then the subscription
 * data, and render turns both into cards: photo, editable profile fields, password change, license
 * and subscription status, company users and license orders. Actions that change server state
 * (cancelling, removing the card, uploading a photo) call load again, which rebuilds the whole
 * screen. Photo selection goes through two launchers registered as fields. The camera path stores
 * its output Uri in cameraUri before launching, and both paths end in enviarFoto, which
 * compresses, uploads and reloads.
 */
package br.com.norrivel.ui.conta;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import br.com.norrivel.R;
import br.com.norrivel.core.Api;
import br.com.norrivel.core.Fmt;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.core.SyncManager;
import br.com.norrivel.ui.base.BaseFragment;
import br.com.norrivel.ui.base.Dialogs;
import br.com.norrivel.ui.base.Files;
import br.com.norrivel.ui.base.Form;
import br.com.norrivel.ui.base.UI;

import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Set;

/** Tela "Meu Perfil": foto, dados, senha, licença e assinatura. */
public class PerfilFragment extends BaseFragment {

    @Override
    protected void load() {
        // The subscription request starts only after the profile request succeeds, so render
        // always gets both objects. A failure in either request goes to loadFailed and render is
        // not called.
        Api.get("perfil/").err(this::loadFailed).go(this, perfil -> {
            Api.get("assinatura/").err(this::loadFailed).go(this, ass -> render(perfil, ass));
        });
    }

    private void render(JsonObject perfil, JsonObject ass) {
        loaded();
        Context c = requireContext();
        // Clearing body first lets repeated load calls after cancel, card removal or photo upload
        // replace the cards instead of stacking duplicates under the old ones.
        body.removeAllViews();
        JsonObject user = Json.obj(perfil, "user");
        JsonObject partner = Json.obj(ass, "partner");

        // Cabeçalho: foto + nome + ações de foto
        UI.Card top = UI.card(c);
        LinearLayout head = UI.vbox(c);
        head.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        if (Json.bool(perfil, "tem_foto")) {
            ImageView iv = new ImageView(c);
            com.bumptech.glide.load.model.LazyHeaders.Builder h = new com.bumptech.glide.load.model.LazyHeaders.Builder();
            // The photo endpoint is read with the same auth headers as Api calls, copied into the
            // GlideUrl because Glide makes its own HTTP request.
            for (java.util.Map.Entry<String, String> e : Api.authHeaders().entrySet()) h.addHeader(e.getKey(), e.getValue());
            com.bumptech.glide.Glide.with(this)
                    .load(new com.bumptech.glide.load.model.GlideUrl(Api.url("perfil/foto/"), h.build()))
                    .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform())
                    .signature(new com.bumptech.glide.signature.ObjectKey(System.currentTimeMillis()))
                    .into(iv);
            head.addView(iv, new LinearLayout.LayoutParams(UI.dp(c, 88), UI.dp(c, 88)));
        } else {
            // Without a stored photo, an initials avatar of the same 88 size takes its place.
            head.addView(UI.avatar(c, Fmt.initials(Json.str(user, "nome")), 88));
        }
        TextView nome = UI.text(c, Json.str(user, "nome"), UI.H1);
        nome.setGravity(android.view.Gravity.CENTER);
        nome.setPadding(0, UI.dp(c, 10), 0, 0);
        head.addView(nome);
        // The position suffix is added only when the key is present. For example, username "ana"
        // with position "Gerente" gives "Usuário ana · Gerente", and without a position just
        // "Usuário ana".
        TextView sub = UI.text(c, "Usuário " + Json.str(user, "username") + (Json.has(perfil, "pro_position") ? " · " + Json.str(perfil, "pro_position") : ""), UI.SMALL);
        sub.setGravity(android.view.Gravity.CENTER);
        head.addView(sub);

        LinearLayout botoesFoto = UI.hbox(c);
        botoesFoto.setGravity(android.view.Gravity.CENTER);
        MaterialButton cam = UI.flat(c, "Câmera", Icons.CAMERA, R.color.primary);
        // cameraUri must be set before launch because the TakePicture contract writes into that
        // Uri and the result callback reads the field back.
        cam.setOnClickListener(v -> { cameraUri = Files.cameraOutput(c); camera.launch(cameraUri); });
        MaterialButton gal = UI.flat(c, "Galeria", Icons.PHOTO, R.color.primary);
        gal.setOnClickListener(v -> galeria.launch("image/*"));
        botoesFoto.addView(cam); botoesFoto.addView(gal);
        head.addView(botoesFoto);
        top.add(head);
        body.addView(top.view);

        // Meus dados
        UI.Card dados = UI.card(c);
        dados.add(UI.text(c, "Dados do perfil", UI.H2));
        dados.add(UI.space(c, 8));
        Form f = new Form(requireActivity());
        f.email("email", "E-mail");
        f.phone("pro_phone", "Telefone");
        f.text("pro_position", "Cargo/Função");
        f.set("email", Json.str(user, "email"));
        f.set("pro_phone", Json.str(perfil, "pro_phone"));
        f.set("pro_position", Json.str(perfil, "pro_position"));
        dados.add(f.view);
        MaterialButton salvar = UI.button(c, "Salvar dados", Icons.CHECK);
        // Sends the current form values without a validate step. Success only shows a toast and
        // does not reload.
        salvar.setOnClickListener(v -> Api.patch("perfil/").body(f.values())
                .go(this, d -> toast("Dados do perfil atualizados com sucesso.")));
        dados.add(salvar);
        body.addView(dados.view);

        // Alterar senha
        UI.Card senha = UI.card(c);
        senha.add(UI.text(c, "Alterar senha", UI.H2));
        senha.add(UI.space(c, 8));
        Form fs = new Form(requireActivity());
        fs.password("senha_atual", "Senha atual").required();
        fs.password("nova_senha", "Nova senha").required().helper("Mínimo de 8 caracteres");
        fs.password("confirmar_nova", "Confirmar nova senha").required();
        senha.add(fs.view);
        MaterialButton bs = UI.outline(c, "Alterar senha", Icons.KEY);
        bs.setOnClickListener(v -> {
            // Nothing is posted unless the three required password fields pass fs.validate().
            if (!fs.validate()) return;
            Api.post("perfil/senha/").body(fs.values()).go(this, d -> {
                toast(Json.str(d, "message"));
                // The fields are cleared only on success, so after a failed request the typed
                // values stay for correction.
                fs.set("senha_atual", ""); fs.set("nova_senha", ""); fs.set("confirmar_nova", "");
            });
        });
        senha.add(bs);
        body.addView(senha.view);

        // Licença e assinatura
        UI.Card lic = UI.card(c);
        lic.add(UI.text(c, "Licença e assinatura", UI.H2));
        // ativa drives the expiration label, the badge colour and the text of the renew button
        // below.
        boolean ativa = Json.bool(partner, "licenca_ativa");
        lic.add(UI.infoRow(c, "Empresa", Json.str(partner, "par_name")));
        // When par_plano is missing, an em dash is shown instead of an empty value.
        lic.add(UI.infoRow(c, "Plano", Json.has(partner, "par_plano") ? Json.str(partner, "par_plano") : "—"));
        lic.add(UI.infoRow(c, "Periodicidade", Json.str(partner, "par_billing_period")));
        lic.add(UI.infoRow(c, "Usuários contratados", Json.str(partner, "par_num_licenses")));
        lic.add(UI.infoRow(c, ativa ? "Válida até" : "Venceu em", Fmt.dateTime(Json.str(partner, "par_expiration_date"))));
        LinearLayout st = UI.hbox(c);
        st.setPadding(0, UI.dp(c, 6), 0, UI.dp(c, 6));
        st.addView(ativa
                ? UI.badge(c, "Licença ativa", R.color.success_dark, R.color.success_light)
                : UI.badge(c, "Licença inativa", R.color.danger_dark, R.color.danger_light));
        lic.add(st);

        JsonObject subscription = Json.obj(ass, "subscription");
        // subscription is read only inside branches that first check the subscription is an object.
        if (Json.isObj(ass, "subscription")) {
            lic.add(UI.divider(c));
            lic.add(UI.infoRow(c, "Assinatura", Json.str(subscription, "license_name") + " · " + Json.str(subscription, "sub_billing_period_label")));
            lic.add(UI.infoRow(c, "Forma de pagamento", Json.str(subscription, "sub_payment_method_label")));
            lic.add(UI.infoRow(c, "Status", Json.str(subscription, "sub_status_label")));
        }
        // cartao is fetched before the check in the same way as subscription and is read only
        // inside branches guarded by Json.isObj on saved_card.
        JsonObject cartao = Json.obj(ass, "saved_card");
        if (Json.isObj(ass, "saved_card")) {
            lic.add(UI.infoRow(c, "Cartão salvo", Json.str(cartao, "scard_bandeira") + " •••• " + Json.str(cartao, "scard_last_four_digits")));
        }

        MaterialButton renovar = UI.button(c, ativa ? "Renovar ou trocar de plano" : "Escolher uma licença", Icons.LICENSE);
        // Renewing replaces the current root screen with the license list rather than opening a
        // separate flow here.
        renovar.setOnClickListener(v -> main().setRoot(new LicencasFragment()));
        lic.add(renovar);
        // The cancel button appears only for a subscription whose sub_status is ATIVA and whose
        // payment method is credit_card. Other statuses or methods get no cancel action.
        if (Json.isObj(ass, "subscription") && "ATIVA".equals(Json.str(subscription, "sub_status"))
                && "credit_card".equals(Json.str(subscription, "sub_payment_method"))) {
            MaterialButton cancelar = UI.flat(c, "Cancelar assinatura", Icons.CIRCLE_X, R.color.danger_dark);
            cancelar.setOnClickListener(v -> Dialogs.confirm(c, "Cancelar assinatura",
                    "A cobrança recorrente no cartão será cancelada. Seu acesso continua até o fim do período já pago.",
                    "Cancelar assinatura", () ->
                            Api.post("assinatura/cancelar/").go(this, d -> {
                                Dialogs.alert(c, "Assinatura cancelada", Json.str(d, "message"));
                                // Reloading after the alert refreshes the status rows and hides
                                // the cancel button once the server reports the new state.
                                load();
                            })));
            lic.add(cancelar);
        }
        if (Json.isObj(ass, "saved_card")) {
            MaterialButton rem = UI.flat(c, "Remover cartão salvo", Icons.CREDIT_CARD, R.color.danger_dark);
            rem.setOnClickListener(v -> Dialogs.confirm(c, "Remover cartão", "Remover o cartão salvo no Mercado Pago?",
                    "Remover", () -> Api.post("assinatura/remover-cartao/").go(this, d -> { toast(Json.str(d, "message")); load(); })));
            lic.add(rem);
        }
        body.addView(lic.view);

        // Usuários da empresa
        List<JsonObject> usuarios = Json.list(ass, "usuarios_empresa");
        // The company users card is left out entirely when the list is empty.
        if (!usuarios.isEmpty()) {
            UI.Card u = UI.card(c);
            // For example, three users with par_num_licenses "5" give the heading "Usuários da
            // empresa (3 de 5)".
            u.add(UI.text(c, "Usuários da empresa (" + usuarios.size() + " de " + Json.str(partner, "par_num_licenses") + ")", UI.H2));
            for (JsonObject p : usuarios) {
                JsonObject pu = Json.obj(p, "user");
                LinearLayout row = UI.hbox(c);
                row.setPadding(0, UI.dp(c, 8), 0, UI.dp(c, 8));
                row.addView(UI.avatar(c, Fmt.initials(Json.str(pu, "nome")), 36));
                LinearLayout col = UI.vbox(c);
                col.setPadding(UI.dp(c, 10), 0, 0, 0);
                col.addView(UI.text(c, Json.str(pu, "nome"), UI.H3));
                // Users without a position show an em dash through the default argument.
                col.addView(UI.text(c, Json.str(p, "pro_position", "—"), UI.SMALL));
                row.addView(col, UI.weight(1));
                u.add(row);
            }
            body.addView(u.view);
        }

        // Pedidos de licença
        List<JsonObject> pedidos = Json.list(ass, "pedidos");
        if (!pedidos.isEmpty()) {
            UI.Card pc = UI.card(c);
            pc.add(UI.text(c, "Pedidos de licença", UI.H2));
            for (JsonObject o : pedidos) {
                LinearLayout row = UI.hbox(c);
                row.setPadding(0, UI.dp(c, 8), 0, UI.dp(c, 8));
                LinearLayout col = UI.vbox(c);
                col.addView(UI.text(c, Json.str(o, "license_name") + " · " + Json.str(o, "ord_billing_period_label"), UI.H3));
                col.addView(UI.text(c, Fmt.dateTime(Json.str(o, "ord_created_at")) + " · " + Json.str(o, "ord_payment_method_label"), UI.SMALL));
                row.addView(col, UI.weight(1));
                LinearLayout right = UI.vbox(c);
                right.setGravity(android.view.Gravity.END);
                right.addView(UI.text(c, Fmt.money(Json.str(o, "ord_amount")), UI.H3));
                String s = Json.str(o, "ord_status");
                // APROVADO gets the success colours and PENDENTE the warning colours. Any other
                // status shows its server label with danger colours, so an unknown status still
                // renders.
                right.addView("APROVADO".equals(s)
                        ? UI.badge(c, "Aprovado", R.color.success_dark, R.color.success_light)
                        : "PENDENTE".equals(s)
                        ? UI.badge(c, "Pendente", R.color.warning_dark, R.color.warning_light)
                        : UI.badge(c, Json.str(o, "ord_status_label"), R.color.danger_dark, R.color.danger_light));
                row.addView(right);
                pc.add(row);
            }
            body.addView(pc.view);
        }
    }

    @Override
    public String title() {
        return "Meu Perfil";
    }

    @Override
    public boolean isRoot() {
        // Reported as a root screen, the same kind that LicencasFragment becomes through setRoot.
        return true;
    }

    @Override
    public Set<String> syncEntities() {
        // Lists the four entity names this screen reports to SyncManager as the data it depends
        // on.
        return SyncManager.set("profile", "partner", "subscription", "license_order");
    }

    // --------- Foto ----------
    private final ActivityResultLauncher<String> galeria = registerForActivityResult(
            new ActivityResultContracts.GetContent(), this::enviarFoto);
    /**
     * Holds the camera output Uri between launch and result. It keeps the value from the most
     * recent camera launch.
     */
    private Uri cameraUri;
    private final ActivityResultLauncher<Uri> camera = registerForActivityResult(
            new ActivityResultContracts.TakePicture(), ok -> {
        // ok is a Boolean, so a cancelled capture (false) or a null result skips the upload.
        if (Boolean.TRUE.equals(ok)) enviarFoto(cameraUri);
    });

    private void enviarFoto(Uri uri) {
        // GetContent delivers null when the user leaves the picker without choosing, so nothing is
        // sent.
        if (uri == null) return;
        try {
            // The image is compressed with a limit of 1200 and then uploaded under pro_photo with
            // an image/jpeg type. After a successful upload the screen reloads to show the new
            // photo.
            java.io.File f = Files.compressImage(requireContext(), uri, 1200);
            Api.post("perfil/foto/").file("pro_photo", f, "image/jpeg")
                    .go(this, d -> {
                        toast("Foto atualizada.");
                        load();
                    });
        } catch (Exception e) {
            // Any exception thrown while compressing or preparing the upload shows a dialog. When
            // the exception has no message, the dialog falls back to the accepted-format hint.
            Dialogs.alert(requireContext(), "Foto", e.getMessage() == null ? "A foto deve ser uma imagem JPEG, JPG ou PNG." : e.getMessage());
        }
    }
}
