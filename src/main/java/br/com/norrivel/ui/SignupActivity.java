/*
 * Runs public sign-up as a series of steps shown one at a time in a single scrolling card.
 * onCreate builds the toolbar and the scroll container once, then every step method clears that
 * container through novaTela, sets etapa and adds its own form. voltar reads etapa to decide which
 * step back navigation returns to. The company path asks the server to check the CNPJ and opens
 * one of two follow-up forms based on the reply. enviar posts every final form, merged with any
 * step-specific extra fields, and ends the activity from a success dialog.
 */
package br.com.norrivel.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import br.com.norrivel.R;
import br.com.norrivel.core.Api;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.ui.base.Form;
import br.com.norrivel.ui.base.IconDrawable;
import br.com.norrivel.ui.base.UI;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.JsonObject;

/**
 * Cadastro público. Fluxos:
 *  - escolha do tipo (PF/PJ)
 *  - PF: um formulário único -> auth/cadastro/pf/
 *  - PJ: CNPJ -> verifica (pj/verificar/) -> nova empresa (pj/empresa/) ou
 *    novo usuário de empresa existente (pj/usuario/)
 */
public class SignupActivity extends AppCompatActivity {

    /**
     * The only container the steps draw into; novaTela empties it before each step, so a step
     * never shows views left over from the previous one.
     */
    private LinearLayout content;
    private MaterialToolbar toolbar;
    /**
     * Current step, read only by voltar: "escolha", "pf", "pj1", "2a" or "2b". Every step method
     * sets it first, before building its screen.
     */
    private String etapa = "escolha";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = UI.vbox(this);

        toolbar = new MaterialToolbar(this);
        toolbar.setBackgroundColor(UI.color(this, R.color.surface));
        toolbar.setTitleTextColor(UI.color(this, R.color.text_dark));
        toolbar.setNavigationIcon(new IconDrawable(this, Icons.ARROW_BACK_UP, 22,
                UI.color(this, R.color.text_dark)));
        // The toolbar arrow and the system back button both go through voltar, so they step back
        // in the same way.
        toolbar.setNavigationOnClickListener(v -> voltar());
        root.addView(toolbar, UI.match());

        ScrollView sv = new ScrollView(this);
        content = UI.vbox(this);
        int p = UI.dp(this, 16);
        content.setPadding(p, p, p, p);
        sv.addView(content);
        // Height 0 with weight 1 makes the scroll view take all the height left below the toolbar.
        root.addView(sv, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        UI.applySystemInsets(root);
        setContentView(root);

        // Enabled from the start, so back presses never finish the activity directly; only voltar
        // calls finish, and only on the first step.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() { voltar(); }
        });

        // The flow always starts at the account type choice.
        escolha();
    }


    // ------------ navegação entre etapas

    private void voltar() {
        // Back mapping: from the choice step the activity closes; from either PJ follow-up form
        // ("2a" or "2b") it returns to the CNPJ step; from "pf" or "pj1" it returns to the choice.
        if (etapa.equals("escolha")) {
            finish();
        } else if (etapa.equals("2a") || etapa.equals("2b")) {
            pj1();
        } else {
            escolha();
        }
    }

    /**
     * Shared setup for every step: clears the container, sets the toolbar title and returns a
     * fresh card for the caller to fill. A null subtitle skips the intro text; otherwise the text
     * gets 12dp of space below it.
     */
    private UI.Card novaTela(String titulo, String subtitulo) {
        content.removeAllViews();
        toolbar.setTitle(titulo);
        UI.Card card = UI.card(this);
        if (subtitulo != null) {
            TextView t = UI.text(this, subtitulo, UI.BODY);
            t.setPadding(0, 0, 0, UI.dp(this, 12));
            card.add(t);
        }
        content.addView(card.view);
        return card;
    }


    // ------------ 0) escolha

    private void escolha() {
        etapa = "escolha";
        UI.Card card = novaTela("Criar conta", "Como você vai usar o NOVA ERP?");
        card.add(opcao(Icons.USER, "Pessoa Física",
                "Cadastro com CPF (plano Prata).", this::pf));
        card.add(opcao(Icons.BUILDING, "Empresa",
                "Cadastro com CNPJ — nova empresa ou novo usuário de uma empresa já cadastrada.",
                this::pj1));
    }

    /**
     * Builds one tappable choice row: icon box, a title and description column weighted to take
     * the free width, and a chevron. A tap on any part of the row runs r.
     */
    private LinearLayout opcao(String glyph, String titulo, String desc, Runnable r) {
        LinearLayout row = UI.hbox(this);
        row.setPadding(UI.dp(this, 12), UI.dp(this, 14), UI.dp(this, 12), UI.dp(this, 14));
        row.setBackground(UI.round(this,
                UI.color(this, R.color.background), 10));
        row.addView(UI.iconBox(this, glyph, R.color.primary, R.color.primary_light, 44));
        LinearLayout col = UI.vbox(this);
        col.setPadding(UI.dp(this, 12), 0, 0, 0);
        col.addView(UI.text(this, titulo, UI.H3));
        col.addView(UI.text(this, desc, UI.SMALL));
        row.addView(col, UI.weight(1));
        row.addView(UI.icon(this, Icons.CHEVRON_RIGHT, 20, UI.color(this, R.color.text_muted)));
        // r is a step method reference such as this::pf, so a tap switches the screen to that
        // step.
        row.setOnClickListener(v -> r.run());
        LinearLayout.LayoutParams lp = UI.match();
        lp.bottomMargin = UI.dp(this, 10);
        row.setLayoutParams(lp);
        return row;
    }


    // ------------ PF

    private void pf() {
        etapa = "pf";
        UI.Card card = novaTela("Pessoa Física",
                "Preencha seus dados. Depois do cadastro, faça login e escolha uma licença.");
        Form f = new Form(this);
        f.text("nome", "Nome completo").required();
        f.text("cpf", "CPF").required().helper("Será o seu usuário de acesso");
        f.email("email", "E-mail").required();
        f.phone("telefone", "Telefone").required();
        f.password("senha", "Senha").required();
        f.password("confirmar_senha", "Confirmar senha").required();
        card.add(f.view);
        // No extra fields: the PF body is only the form's values.
        enviar(card, f, "auth/cadastro/pf/", "Cadastrar");
    }


    // ------------ PJ 1: CNPJ

    private void pj1() {
        etapa = "pj1";
        UI.Card card = novaTela("Empresa",
                "Informe o CNPJ. Se a empresa já usa o NOVA ERP, você será cadastrado como novo usuário dela.");
        Form f = new Form(this);
        f.text("cnpj", "CNPJ").required()
                .helper("Aceita o padrão numérico e o novo alfanumérico");
        card.add(f.view);

        MaterialButton b = UI.button(this, "Continuar", Icons.ARROW_RIGHT);
        // Validation runs before anything else; an invalid form sends no request and leaves the
        // button enabled.
        b.setOnClickListener(v -> {
            if (!f.validate()) return;
            // Disabled while the request is in flight so repeated taps cannot send duplicate
            // checks; it is enabled again on both error and success.
            b.setEnabled(false);
            Api.post("auth/cadastro/pj/verificar/")
                    .body(f.values())
                    .err(e -> b.setEnabled(true))
                    .go(this, data -> {
                        b.setEnabled(true);
                        // Only an "etapa" value of exactly "2a" opens the new-company form. Any
                        // other value, including a missing one, goes to the existing-company form
                        // with the reply's "partner" object. In both branches the CNPJ comes from
                        // the reply, not from the typed field.
                        if ("2a".equals(Json.str(data, "etapa"))) {
                            pj2a(Json.str(data, "cnpj"));
                        } else {
                            pj2b(Json.str(data, "cnpj"), Json.obj(data, "partner"));
                        }
                    });
        });
        card.add(b);
    }


    // ------------ PJ 2A: empresa nova

    private void pj2a(String cnpj) {
        etapa = "2a";
        UI.Card card = novaTela("Nova empresa",
                "CNPJ " + cnpj + " ainda não cadastrado. Informe os dados da empresa e do administrador.");
        Form f = new Form(this);
        f.section("Empresa");
        f.text("nome_empresa", "Razão social").required();
        f.text("nome_fantasia", "Nome fantasia");
        f.email("email", "E-mail da empresa").required();
        f.phone("telefone", "Telefone").required();
        f.text("endereco", "Endereço");
        f.text("cidade", "Cidade");
        f.text("estado", "Estado");
        f.text("cep", "CEP");
        f.section("Administrador");
        f.text("nome_usuario", "Seu nome").required();
        f.text("cpf_usuario", "Seu CPF").required().helper("Será o seu usuário de acesso");
        f.phone("telefone_usuario", "Seu telefone");
        f.text("cargo", "Cargo");
        f.password("senha", "Senha").required();
        f.password("confirmar_senha", "Confirmar senha").required();
        card.add(f.view);
        // The CNPJ is not a field on this form, so it is sent as an extra property to keep it in
        // the request body.
        JsonObject extra = new JsonObject();
        extra.addProperty("cnpj", cnpj);
        enviar(card, f, "auth/cadastro/pj/empresa/", "Cadastrar empresa", extra);
    }


    // ------------ PJ 2B: novo usuário numa empresa existente

    private void pj2b(String cnpj, JsonObject partner) {
        etapa = "2b";
        UI.Card card = novaTela("Novo usuário",
                "Você será vinculado à empresa " + Json.str(partner, "par_name") + ".");
        Form f = new Form(this);
        f.text("nome_usuario", "Seu nome").required();
        f.email("email", "E-mail").required();
        f.text("cpf_usuario", "Seu CPF").required().helper("Será o seu usuário de acesso");
        f.phone("telefone_usuario", "Telefone");
        f.text("cargo", "Cargo");
        f.password("senha", "Senha").required();
        f.password("confirmar_senha", "Confirmar senha").required();
        card.add(f.view);
        JsonObject extra = new JsonObject();
        // Links the new user to the company found in the verification step, using the partner's
        // "id" read as a string.
        extra.addProperty("partner_id", Json.str(partner, "id"));
        enviar(card, f, "auth/cadastro/pj/usuario/", "Cadastrar usuário", extra);
    }


    // ------------ envio comum

    private void enviar(UI.Card card, Form f, String rota, String label) {
        // Short form for routes that need no extra fields.
        enviar(card, f, rota, label, new JsonObject());
    }

    private void enviar(UI.Card card, Form f, String rota, String label, JsonObject extra) {
        MaterialButton b = UI.button(this, label, Icons.CHECK);
        b.setOnClickListener(v -> {
            if (!f.validate()) return;
            JsonObject body = f.values();
            // Extra properties are written after the form values. Gson's add replaces an existing
            // key, so an extra property wins over a form field with the same name.
            for (String k : extra.keySet()) body.add(k, extra.get(k));
            // Disabled for the duration of the request and enabled again on error or success,
            // which blocks double submission.
            b.setEnabled(false);
            Api.post(rota).body(body)
                    .err(e -> b.setEnabled(true))
                    .go(this, data -> {
                        b.setEnabled(true);
                        // The dialog shows the server's "message" and "username". It cannot be
                        // dismissed, so its only button, which finishes the activity, is the one
                        // way out after a successful sign-up.
                        new MaterialAlertDialogBuilder(this)
                                .setTitle("Cadastro concluído")
                                .setMessage(Json.str(data, "message") + "\n\nUsuário: "
                                        + Json.str(data, "username"))
                                .setPositiveButton("Ir para o login", (d, w) -> finish())
                                .setCancelable(false)
                                .show();
                    });
        });
        card.add(b);
        // The required-fields note is always added after the submit button, at the bottom of the
        // card.
        TextView aviso = UI.text(this, "Campos com * são obrigatórios.", UI.SMALL);
        aviso.setGravity(Gravity.CENTER);
        aviso.setPadding(0, UI.dp(this, 8), 0, 0);
        card.add(aviso);
    }
}
