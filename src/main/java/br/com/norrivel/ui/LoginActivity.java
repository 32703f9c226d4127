/*
 * Shows the sign-in screen, built entirely in code, or skips straight to MainActivity when a
 * session already exists. build() lays out a scrolling card with a logo, a two-field Form and two
 * buttons. entrar() validates the form, posts its values plus a device label to auth/login/,
 * stores the returned token and "me" object through Session.login, then calls goMain(). goMain()
 * forwards the launching intent's extras and clears the task, so Back from the shell cannot return
 * here.
 */
package br.com.norrivel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.norrivel.R;
import br.com.norrivel.core.Api;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.core.Session;
import br.com.norrivel.ui.base.Dialogs;
import br.com.norrivel.ui.base.Form;
import br.com.norrivel.ui.base.UI;

import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Intent extra key; when a caller sets it, its text is toasted once the screen is built.
     */
    public static final String EXTRA_MESSAGE = "message";
    /**
     * Created in build() and read in entrar(), so build() must run before any tap can reach
     * entrar().
     */
    private Form form;
    /**
     * Kept as a field so the login request can disable it and restore its label.
     */
    private MaterialButton entrar;

    @Override protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_NorriVel);
        super.onCreate(savedInstanceState);
        // Checked before build() so no layout is made for an activity that is about to finish; the
        // return also skips the message toast.
        if (Session.loggedIn()) { goMain(); return; }
        build();

        String msg = getIntent().getStringExtra(EXTRA_MESSAGE);
        if (msg != null) Dialogs.toast(this, msg);
    }

    private void build() {
        ScrollView sv = new ScrollView(this);
        // Lets the centred box stretch to the full screen height when the card is shorter than the
        // screen.
        sv.setFillViewport(true);
        sv.setBackgroundColor(UI.color(this, R.color.background));

        LinearLayout outer = UI.vbox(this);
        outer.setGravity(Gravity.CENTER);
        int p = UI.dp(this, 20);
        outer.setPadding(p, UI.dp(this, 32), p, p);
        sv.addView(outer);

        UI.Card card = UI.card(this);
        card.body.setPadding(UI.dp(this, 24), UI.dp(this, 28), UI.dp(this, 24), UI.dp(this, 24));

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo_nova_erp);
        logo.setAdjustViewBounds(true);
        // Fixed 150dp width; with adjustViewBounds the height follows the image's aspect ratio.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(UI.dp(this, 150), ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.bottomMargin = UI.dp(this, 8);
        card.add(withParams(logo, lp));

        TextView sub = UI.text(this, "Gestão financeira e de estoque", UI.BODY);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, 0, 0, UI.dp(this, 20));
        card.add(sub);

        form = new Form(this);
        // The keys "username" and "password" become the property names in the JSON from
        // form.values().
        form.text("username", "Usuário (CPF)").required().helper("Mesmo usuário e senha da versão web");
        form.password("password", "Senha").required();
        card.add(form.view);

        entrar = UI.button(this, "Entrar", Icons.LOCK);
        entrar.setOnClickListener(v -> entrar());
        card.add(entrar);

        MaterialButton cadastrar = UI.flat(this, "Criar conta", Icons.USER_PLUS, R.color.primary);
        cadastrar.setOnClickListener(v -> startActivity(new Intent(this, SignupActivity.class)));
        card.add(cadastrar);

        outer.addView(card.view);

        TextView rodape = UI.text(this, "© " + br.com.norrivel.core.Fmt.currentYear() + " NOVA ERP da Amazônia", UI.SMALL);
        rodape.setGravity(Gravity.CENTER);
        rodape.setPadding(0, UI.dp(this, 16), 0, 0);
        outer.addView(rodape, UI.match());

        UI.applySystemInsets(sv);
        setContentView(sv);
    }

    /**
     * Sets the params and returns the same view, so it can be passed inline to card.add.
     */
    private View withParams(View v, LinearLayout.LayoutParams lp) { v.setLayoutParams(lp); return v; }

    private void entrar() {
        if (!form.validate()) return;
        // Disabling the button stops a second tap from sending another request while one is
        // pending; the err callback below restores it.
        entrar.setEnabled(false); entrar.setText("Entrando…");
        JsonObject body = form.values();
        // The label is the manufacturer and model joined by one space.
        body.addProperty("device", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);

        Api.post("auth/login/").body(body).err(e -> { entrar.setEnabled(true); entrar.setText("Entrar"); })
            .go(this, data -> {
                Session.login(Json.str(data, "token"), Json.obj(data, "me"));
                goMain();
            });
    }

    private void goMain() {
        Intent i = new Intent(this, MainActivity.class);
        // The screen a tapped notification names ("abrir", "lead_id") goes on to the shell.
        if (getIntent().getExtras() != null) i.putExtras(getIntent().getExtras());
        // CLEAR_TASK together with NEW_TASK leaves MainActivity as the only activity in the task.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i); finish();
    }
}
