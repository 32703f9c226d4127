/*
 * Shows one CRM lead with header details, quick actions and its event timeline, and sends changes
 * to the server. load() fetches the shared summary if needed, then crm/leads/{id}/, stores the
 * result in l and calls render(), which rebuilds the body and calls clearActions(). Most actions
 * post to crm/leads/{id}/acao/ and treat the response as the new lead, replacing l and rendering
 * again; the WhatsApp flow uses its own endpoint and reloads afterwards. meu() decides whether any
 * action buttons are offered.
 */
package br.com.norrivel.ui.crm;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.norrivel.R;
import br.com.norrivel.core.Api;
import br.com.norrivel.core.Fmt;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.core.Session;
import br.com.norrivel.ui.base.BaseFragment;
import br.com.norrivel.ui.base.Dialogs;
import br.com.norrivel.ui.base.Form;
import br.com.norrivel.ui.base.Opt;
import br.com.norrivel.ui.base.UI;
import br.com.norrivel.ui.veiculos.SimuladorFragment;
import br.com.norrivel.ui.veiculos.VeiculoFragment;

import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** CRM · Lead: timeline completa + ações rápidas. */
public class LeadFragment extends BaseFragment {

    /**
     * Stores the id as the argument that id() reads back with requireArguments(), which throws if
     * no arguments were set.
     */
    public static LeadFragment of(String id) {
        LeadFragment f = new LeadFragment();
        Bundle b = new Bundle();
        b.putString("id", id);
        f.setArguments(b);
        return f;
    }

    /**
     * Current lead JSON. It starts empty, so title() shows plain Lead until the first response
     * arrives.
     */
    private JsonObject l = new JsonObject();

    private String id() { return requireArguments().getString("id"); }

    @Override public String title() { return Json.has(l, "numero") ? ("Lead nº " + Json.str(l, "numero")) : "Lead"; }

    @Override protected void load() {
        Runnable buscar = () ->
                Api.get("crm/leads/" + id() + "/")
                        .err(this::loadFailed)
                        .go(this, d -> {
                            l = d;
                            render();
                            loaded();
                            // title() reads l, so once the lead number is known the host is told
                            // again that this fragment is shown; skipped when the fragment is not
                            // resumed.
                            if (isResumed()) {
                                main().onFragmentShown(this);
                            }
                        });
        // render() reads sla_min from the shared summary, so the summary is fetched first while
        // the static cache is still empty.
        if (FunilFragment.resumo == null) {
            Api.get("crm/resumo/").err(this::loadFailed)
                    .go(this, r -> { FunilFragment.resumo = r; buscar.run(); });
        } else buscar.run();
    }

    /**
     * True when the lead has no seller (it sits in the queue and anyone may take it), when the
     * user is a manager, or when the seller id equals the logged-in user's id.
     */
    private boolean meu() {
        JsonObject v = Json.obj(l, "vendedor");
        return !Json.has(v, "id") || FunilFragment.gerente()
                || Json.str(v, "id").equals(Json.str(Session.user(), "id"));
    }

    private void render() {
        Context c = requireContext();
        body.removeAllViews();
        // Both body and actions are cleared because render() runs again after every action.
        clearActions();

        String etapa = Json.str(l, "etapa");
        boolean aberto = Json.bool(l, "aberto");

        UI.Card head = UI.card(c);
        LinearLayout r = UI.hbox(c);
        LinearLayout col = UI.vbox(c);
        String nome = Json.str(l, "nome");
        col.addView(UI.text(c, nome.isEmpty() ? "Sem nome" : nome, UI.H2));
        col.addView(UI.text(c, Json.str(l, "origem_nome") + " · chegou "
                + Fmt.dateTime(Json.str(l, "chegou_em")), UI.SMALL));
        r.addView(col, UI.weight(1));
        // Badge colours: GANHO uses success colours, PERDIDO danger colours, and any other stage
        // the primary colours.
        r.addView(UI.badge(c, Json.str(l, "etapa_nome"),
                "GANHO".equals(etapa) ? R.color.success_dark
                        : "PERDIDO".equals(etapa) ? R.color.danger_dark : R.color.primary,
                "GANHO".equals(etapa) ? R.color.success_light
                        : "PERDIDO".equals(etapa) ? R.color.danger_light : R.color.primary_light));
        head.add(r);

        // Resposta (o SLA contado)
        head.add(UI.space(c, 8));
        // A present JSON null means not waiting, so both checks are needed. While waiting the text
        // is red when atrasado and orange otherwise; when not waiting, the recorded first-response
        // time is shown if it is non-null.
        boolean esperando = Json.has(l, "esperando_seg") && !l.get("esperando_seg").isJsonNull();
        if (esperando) {
            TextView t = UI.text(c, "Sem primeira resposta há "
                    + FunilFragment.espera(Json.integer(l, "esperando_seg", 0))
                    + " (prazo " + Json.str(FunilFragment.resumo, "sla_min") + " min)", UI.H3);
            t.setTextColor(UI.color(c, Json.bool(l, "atrasado")
                    ? R.color.danger_dark : R.color.warning_dark));
            head.add(t);
        } else if (Json.has(l, "tempo_resposta_seg")
                && !l.get("tempo_resposta_seg").isJsonNull()) {
            TextView t = UI.text(c, "Primeira resposta em " + Json.str(l, "tempo_resposta")
                    + (Json.bool(l, "no_prazo") ? " (no prazo)" : " (fora do prazo)"), UI.BODY);
            t.setTextColor(UI.color(c, Json.bool(l, "no_prazo")
                    ? R.color.success_dark : R.color.danger_dark));
            head.add(t);
        }

        if (!Json.str(l, "telefone_fmt").isEmpty()) {
            head.add(UI.infoRow(c, "WhatsApp", Json.str(l, "telefone_fmt")));
        }
        if (!Json.str(l, "email").isEmpty()) {
            head.add(UI.infoRow(c, "E-mail", Json.str(l, "email")));
        }
        JsonObject veic = Json.obj(l, "veiculo");
        if (Json.has(veic, "nome")) {
            head.add(UI.infoRow(c, "Veículo", Json.str(veic, "nome")));
        }
        // The vehicle buttons need both a vehicle id and the veiculos module for the session; the
        // name row above needs only the name.
        boolean comVeiculo = Json.has(veic, "id") && Session.modulo("veiculos");
        if (!Json.str(l, "interesse").isEmpty()) {
            head.add(UI.infoRow(c, "Interesse", Json.str(l, "interesse")));
        }
        JsonObject vend = Json.obj(l, "vendedor");
        head.add(UI.infoRow(c, "Vendedor",
                Json.has(vend, "nome") ? Json.str(vend, "nome") : "Na fila (sem vendedor)"));
        if (!Json.str(l, "proxima_acao").isEmpty()) {
            head.add(UI.infoRow(c, "Próxima ação", Json.str(l, "proxima_acao") + " · "
                    + Fmt.dateTime(Json.str(l, "proxima_acao_em"))
                    + (Json.bool(l, "acao_vencida") ? " (atrasada)" : "")));
        }
        if ("PERDIDO".equals(etapa)) {
            head.add(UI.infoRow(c, "Motivo", Json.str(l, "motivo_perda_nome")
                    + (Json.str(l, "motivo_obs").isEmpty() ? "" : ": " + Json.str(l, "motivo_obs"))));
        }
        if (Json.bool(l, "nao_contatar")) {
            TextView t = UI.text(c, "Cliente pediu para não ser contatado.", UI.SMALL);
            t.setTextColor(UI.color(c, R.color.danger_dark));
            head.add(t);
        }
        if (!Json.str(l, "mensagem").isEmpty()) {
            head.add(UI.infoRow(c, "Mensagem", Json.str(l, "mensagem")));
        }
        if (comVeiculo) {
            LinearLayout vb = UI.hbox(c);
            MaterialButton ver = UI.outline(c, "Ver veículo", Icons.TRUCK_DELIVERY);
            ver.setOnClickListener(x -> open(VeiculoFragment.of(Json.str(veic, "id"))));
            vb.addView(ver, UI.weight(1));
            // A proposal can only be started from an open lead the user may act on, and passes
            // both the vehicle id and the lead id to the simulator.
            if (aberto && meu()) {
                vb.addView(UI.space(c, 8));
                MaterialButton sim = UI.button(c, "Proposta", Icons.FILE_TEXT);
                sim.setOnClickListener(x -> open(SimuladorFragment.of(Json.str(veic, "id"), id())));
                vb.addView(sim, UI.weight(1));
            }
            head.add(UI.space(c, 8));
            head.add(vb);
        }
        body.addView(head.view);

        // Ações
        UI.Card acoes = UI.card(c);
        acoes.add(UI.text(c, "Ações", UI.H3));
        // Someone else's lead gets a notice and no action buttons.
        if (!meu()) {
            acoes.add(UI.text(c, "Este lead é de outro vendedor.", UI.SMALL));
        } else {
            // Call and WhatsApp need the raw telefone and no do-not-contact flag; telefone_fmt is
            // only displayed.
            boolean contatar = !Json.bool(l, "nao_contatar")
                    && !Json.str(l, "telefone").isEmpty();
            // Only for a lead with no seller, a case meu() always lets through.
            if (!Json.has(vend, "id")) {
                acoes.add(botao(c, "Assumir este lead", Icons.USER_CHECK, R.color.primary,
                        () -> acao(Json.of("acao", "assumir"))));
            }
            if (contatar) {
                acoes.add(botao(c, "WhatsApp", Icons.BRAND_WHATSAPP, R.color.success_dark, this::whatsapp));
                acoes.add(botao(c, "Ligar", Icons.PHONE, R.color.primary, this::ligar));
            }
            // Records the first response as made by another channel; offered only while the lead
            // is waiting.
            if (esperando) {
                acoes.add(botao(c, "Já falei com o cliente", Icons.CHECK, R.color.primary,
                        () -> acao(Json.of("acao", "contato",
                                "texto", "Contato feito por outro meio"))));
            }
            acoes.add(botao(c, "Anotar", Icons.PENCIL, R.color.primary, this::anotar));
            acoes.add(botao(c, "Mudar etapa", Icons.ARROWS_EXCHANGE, R.color.primary, this::mudarEtapa));
            if (aberto) {
                acoes.add(botao(c, "Próxima ação", Icons.CALENDAR_EVENT, R.color.primary, this::proxima));
            }
            if (FunilFragment.gerente()) {
                acoes.add(botao(c, "Transferir", Icons.USERS, R.color.primary, this::transferir));
            }
            // Toggle: the label and the sent valor both derive from the current flag, and valor is
            // its negation, so the same button blocks and unblocks contact.
            acoes.add(botao(c,
                    Json.bool(l, "nao_contatar") ? "Liberar contato"
                            : "Cliente pediu para não ser contatado",
                    Icons.USER_OFF, R.color.text_muted,
                    () -> acao(Json.of("acao", "nao_contatar",
                            "valor", !Json.bool(l, "nao_contatar")))));
        }
        body.addView(acoes.view);

        // Timeline
        UI.Card h = UI.card(c);
        h.add(UI.text(c, "Linha do tempo", UI.H3));
        // Each event shows its type, then the date, the author when present and the text on a new
        // line when present.
        for (JsonObject e : Json.list(l, "eventos")) {
            LinearLayout it = UI.vbox(c);
            it.setPadding(0, UI.dp(c, 6), 0, UI.dp(c, 6));
            it.addView(UI.text(c, Json.str(e, "tipo_nome"), UI.BODY));
            String txt = Json.str(e, "texto");
            String por = Json.str(e, "por");
            it.addView(UI.text(c, Fmt.dateTime(Json.str(e, "em"))
                    + (por.isEmpty() ? "" : " · " + por)
                    + (txt.isEmpty() ? "" : "\n" + txt), UI.SMALL));
            h.add(it);
        }
        body.addView(h.view);
    }

    /**
     * Flat full-width button that runs the given action on click.
     */
    private MaterialButton botao(Context c, String txt, String glyph, int cor, Runnable run) {
        MaterialButton b = UI.flat(c, txt, glyph, cor);
        b.setOnClickListener(v -> run.run());
        b.setLayoutParams(UI.match());
        return b;
    }

    /**
     * Posts one action body; the reply is the updated lead, which replaces l and is rendered.
     */
    private void acao(JsonObject corpo) {
        Api.post("crm/leads/" + id() + "/acao/").body(corpo)
                .go(this, d -> { l = d; render(); });
    }

    /**
     * Two posts to the same endpoint: the first, with previa true, returns the template's text for
     * the user to edit; the second sends the same template with the edited text and gets back a
     * url opened with ACTION_VIEW. The picker preselects primeiro, and a cancelled pick does
     * nothing.
     */
    private void whatsapp() {
        Dialogs.pick(requireActivity(), "Mensagem", FunilFragment.opcoes("modelos"), false,
                "primeiro", o -> {
                    if (o == null) {
                        return;
                    }
                    Api.post("crm/leads/" + id() + "/whatsapp/")
                            .body(Json.of("modelo", o.value, "previa", true))
                            .go(this, previa -> {
                                Form f = new Form(requireActivity());
                                f.multiline("texto", "Mensagem").required();
                                f.set("texto", Json.str(previa, "mensagem"));
                                Dialogs.form(requireActivity(), "WhatsApp", f, "Abrir WhatsApp",
                                        (vals, dialog) -> Api.post("crm/leads/" + id() + "/whatsapp/")
                                                .body(Json.of("modelo", o.value,
                                                        "texto", Json.str(vals, "texto")))
                                                .go(this, resp -> {
                                                    // The dialog closes once the server answers; if no
                                                    // app can open the url an alert is shown. load()
                                                    // runs either way, so the lead is fetched again.
                                                    dialog.dismiss();
                                                    try {
                                                        startActivity(new Intent(Intent.ACTION_VIEW,
                                                                Uri.parse(Json.str(resp, "url"))));
                                                    } catch (Exception e) {
                                                        Dialogs.alert(requireContext(), "WhatsApp",
                                                                "Não foi possível abrir o WhatsApp neste aparelho.");
                                                    }
                                                    load();
                                                }));
                            });
                }, null, null);
    }

    /**
     * Opens the dialer with a plus sign before the stored number, then offers to record the call
     * even if the dialer failed to open. The result field is not required, so an empty text can be
     * sent.
     */
    private void ligar() {
        try {
            startActivity(new Intent(Intent.ACTION_DIAL,
                    Uri.parse("tel:+" + Json.str(l, "telefone"))));
        } catch (Exception e) {
            toast("Não foi possível abrir o discador.");
        }
        Form f = new Form(requireActivity());
        f.text("texto", "Resultado da ligação");
        Dialogs.form(requireActivity(), "Registrar ligação", f, "Registrar", (vals, dialog) -> {
            dialog.dismiss();
            acao(Json.of("acao", "ligacao", "texto", Json.str(vals, "texto")));
        });
    }

    private void anotar() {
        Form f = new Form(requireActivity());
        f.multiline("texto", "Anotação (ex.: cliente respondeu, pediu fotos)").required();
        Dialogs.form(requireActivity(), "Anotar", f, "Salvar", (vals, dialog) -> {
            dialog.dismiss();
            acao(Json.of("acao", "nota", "texto", Json.str(vals, "texto")));
        });
    }

    /**
     * Loss reason and detail are visible only while PERDIDO is selected: first according to the
     * lead's current stage, then on every change of the stage field. The form values become the
     * action body with acao set to etapa, and the dialog closes inside the response handler, once
     * the server has answered.
     */
    private void mudarEtapa() {
        Form f = new Form(requireActivity());
        f.select("etapa", "Etapa", FunilFragment.opcoes("etapas")).required();
        Form.Field motivo = f.select("motivo", "Motivo da perda", FunilFragment.opcoes("motivos"));
        Form.Field obs = f.text("motivo_obs", "Detalhe (opcional)");
        f.set("etapa", Json.str(l, "etapa"));
        motivo.visible("PERDIDO".equals(Json.str(l, "etapa")));
        obs.visible("PERDIDO".equals(Json.str(l, "etapa")));
        f.field("etapa").onChange(v -> {
            motivo.visible("PERDIDO".equals(v));
            obs.visible("PERDIDO".equals(v));
        });
        Dialogs.form(requireActivity(), "Mudar etapa", f, "Salvar", (vals, dialog) -> {
            vals.addProperty("acao", "etapa");
            Api.post("crm/leads/" + id() + "/acao/").body(vals).go(this, d -> {
                dialog.dismiss();
                l = d;
                render();
            });
        });
    }

    /**
     * Prefilled with the current next action and its time; both fields are required, and the
     * values are sent with acao set to proxima.
     */
    private void proxima() {
        Form f = new Form(requireActivity());
        f.text("proxima_acao", "O que fazer").required();
        f.dateTime("proxima_acao_em", "Quando").required();
        f.set("proxima_acao", Json.str(l, "proxima_acao"));
        f.set("proxima_acao_em", Json.str(l, "proxima_acao_em"));
        Dialogs.form(requireActivity(), "Próxima ação", f, "Salvar", (vals, dialog) -> {
            vals.addProperty("acao", "proxima");
            Api.post("crm/leads/" + id() + "/acao/").body(vals).go(this, d -> {
                dialog.dismiss();
                l = d;
                render();
            });
        });
    }

    /**
     * Copies the seller options, preselects the current seller and sends a transferir action only
     * for a non-null pick.
     */
    private void transferir() {
        List<Opt> vs = new ArrayList<>(FunilFragment.vendedores());
        Dialogs.pick(requireActivity(), "Transferir para", vs, false,
                Json.str(Json.obj(l, "vendedor"), "id"), o -> {
                    if (o != null) {
                        acao(Json.of("acao", "transferir", "vendedor_id", o.value));
                    }
                }, null, null);
    }
}
