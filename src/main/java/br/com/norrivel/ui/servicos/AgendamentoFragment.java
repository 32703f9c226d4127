/*
 * Shows one appointment, fetched by the id stored in the arguments, as three cards: a header with
 * the client, date and state, an actions card whose buttons depend on the status and on
 * permissions, and a history list. render() rebuilds the whole body from the `agendamento` field,
 * so it can run again after any change. Status changes post to a sub-path of the same appointment,
 * replace the field with the appointment in the response and re-render. The WhatsApp and e-mail
 * actions instead call load() again once the server answers.
 */
package br.com.norrivel.ui.servicos;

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
import br.com.norrivel.core.SyncManager;
import br.com.norrivel.ui.base.BaseFragment;
import br.com.norrivel.ui.base.Dialogs;
import br.com.norrivel.ui.base.Files;
import br.com.norrivel.ui.base.Form;
import br.com.norrivel.ui.base.UI;
import br.com.norrivel.ui.vendas.VendaFragment;

import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonObject;

import java.util.Set;

/**
 * Detalhe do agendamento: ações conforme a situação atual.
 */
public class AgendamentoFragment extends BaseFragment {

    /**
     * Starts empty so title() and render() have an object to read before the first load; replaced
     * by load() and by each status change.
     */
    private JsonObject agendamento = new JsonObject();

    /**
     * The id travels in the arguments bundle, so the fragment must be built through this factory
     * for id() to find it.
     */
    public static AgendamentoFragment of(String id) {
        AgendamentoFragment f = new AgendamentoFragment();
        Bundle b = new Bundle();
        b.putString("id", id);
        f.setArguments(b);
        return f;
    }

    private String id() { return requireArguments().getString("id"); }

    /**
     * Until the loaded object carries "numero", the title stays the generic "Agendamento".
     */
    @Override public String title() {
        return Json.has(agendamento, "numero")
                ? "Agendamento nº " + Json.str(agendamento, "numero") : "Agendamento";
    }
    @Override public Set<String> syncEntities() { return SyncManager.set("appointment"); }

    @Override protected void load() {
        // A failed request goes to loadFailed; on success the data is stored before render() reads
        // it, and the host is notified again only while resumed, because the title now comes from
        // loaded data.
        Api.get("agendamentos/" + id() + "/").err(this::loadFailed).go(this, dados -> {
            agendamento = dados; render(); loaded();
            if (isResumed()) main().onFragmentShown(this);
        });
    }

    private void render() {
        Context c = requireContext();
        // Clearing the views and toolbar actions first keeps repeated renders from stacking
        // duplicate cards and buttons.
        body.removeAllViews();
        clearActions();
        String status = Json.str(agendamento, "status");
        // Open states drive most buttons: for CONFIRMADO this yields start, conclude, no-show,
        // edit and the two WhatsApp messages, but not "Confirmar presença", which needs AGENDADO.
        boolean ativo = status.equals("AGENDADO") || status.equals("CONFIRMADO")
                || status.equals("ATENDIMENTO");

        action(Icons.PRINTER, "PDF do agendamento", this::pdf);

        // ------ Cabeçalho ------
        UI.Card card = UI.card(c);
        LinearLayout topo = UI.hbox(c);
        LinearLayout info = UI.vbox(c);
        info.addView(UI.text(c, Json.str(agendamento, "cliente"), UI.H2));
        // Produces a line such as weekday name, formatted date, then "hora às hora_fim".
        info.addView(UI.text(c, AgendaServicosFragment.diaSemanaNome(Json.str(agendamento, "dia")) + ", "
                        + Fmt.date(Json.str(agendamento, "dia")) + " · "
                        + Json.str(agendamento, "hora") + " às "
                        + Json.str(agendamento, "hora_fim"), UI.BODY));
        topo.addView(info, UI.weight(1));
        // The two colours from cores() are passed to the badge in this order.
        int[] cor = AgendaServicosFragment.cores(status);
        topo.addView(UI.badge(c, Json.str(agendamento, "status_nome"), cor[0], cor[1]));
        card.add(topo);
        card.add(UI.space(c, 8));

        StringBuilder servicos = new StringBuilder();
        // The separator is added only after the first name, so services "Corte" and "Barba" become
        // "Corte, Barba".
        for (JsonObject s : Json.list(agendamento, "servicos"))
            servicos.append(servicos.length() > 0 ? ", " : "").append(Json.str(s, "nome"));
        card.add(UI.infoRow(c, "Serviços", servicos + " · " + Fmt.money(Json.str(agendamento, "valor"))));
        String prof = Json.str(agendamento, "profissional");
        card.add(UI.infoRow(c, "Profissional", prof.isEmpty() ? "Sem profissional definido" : prof));
        card.add(UI.infoRow(c, "Telefone", Json.str(agendamento, "telefone")
                + (Json.bool(agendamento, "whatsapp") ? " (WhatsApp)" : "")));
        if (!Json.str(agendamento, "email").isEmpty())
            card.add(UI.infoRow(c, "E-mail", Json.str(agendamento, "email")));
        if (!Json.str(agendamento, "referencia").isEmpty()) {
            String rot = Json.str(agendamento, "rotulo_referencia");
            card.add(UI.infoRow(c, rot.isEmpty() ? "Referência" : rot,
                    Json.str(agendamento, "referencia")));
        }
        if (!Json.str(agendamento, "obs").isEmpty())
            card.add(UI.infoRow(c, "Observações", Json.str(agendamento, "obs")));
        if (!Json.str(agendamento, "motivo").isEmpty())
            card.add(UI.infoRow(c, "Motivo", Json.str(agendamento, "motivo")));
        // The sale row needs the key to exist and also to be non-empty.
        if (Json.has(agendamento, "venda_numero") && !Json.str(agendamento, "venda_numero").isEmpty())
            card.add(UI.infoRow(c, "Venda", "nº " + Json.str(agendamento, "venda_numero")));
        // Zero, the fallback, hides the warning; any positive count shows it in the danger colour.
        int faltas = Json.integer(agendamento, "cliente_faltas", 0);
        if (faltas > 0) {
            TextView aviso = UI.text(c, "Este cliente já faltou "
                    + faltas + " vez(es).", UI.SMALL);
            aviso.setTextColor(UI.color(c, R.color.danger_dark));
            card.add(aviso);
        }
        card.add(UI.infoRow(c, "Agendado por", Json.str(agendamento, "criado_por")
                + " em " + Fmt.dateTime(Json.str(agendamento, "criado_em"))));
        // Each channel shows either "não enviado" or its send time, joined by " · ".
        card.add(UI.infoRow(c, "Lembrete",
                (Json.str(agendamento, "lembrete_email").isEmpty() ? "e-mail não enviado"
                        : "e-mail " + Fmt.dateTime(Json.str(agendamento, "lembrete_email")))
                        + " · "
                        + (Json.str(agendamento, "lembrete_whatsapp").isEmpty() ? "WhatsApp não enviado"
                        : "WhatsApp " + Fmt.dateTime(Json.str(agendamento, "lembrete_whatsapp")))));
        body.addView(card.view);

        // ------ Ações da situação ------
        UI.Card acoes = UI.card(c);
        acoes.add(UI.text(c, "Ações", UI.H3));
        // Either check grants the status-changing buttons below.
        boolean editar = AgendaServicosFragment.pode("editar") || Session.pode("agenda.editar");
        if (editar) {
            if (status.equals("AGENDADO"))
                acoes.add(botao(c, "Confirmar presença", Icons.CHECK, R.color.primary,
                        () -> situacao("CONFIRMADO", "")));
            if (status.equals("AGENDADO") || status.equals("CONFIRMADO"))
                acoes.add(botao(c, "Iniciar atendimento", Icons.PLAYER_PLAY, R.color.warning_dark,
                        () -> situacao("ATENDIMENTO", "")));
            if (ativo)
                acoes.add(botao(c, "Concluir", Icons.CIRCLE_CHECK, R.color.success_dark,
                        () -> situacao("CONCLUIDO", "")));
            if (status.equals("AGENDADO") || status.equals("CONFIRMADO"))
                acoes.add(botao(c, "Cliente faltou", Icons.USER_OFF, R.color.text_muted,
                        () -> Dialogs.confirm(c, "Marcar falta",
                                "Marcar que o cliente faltou?", "Marcar falta",
                                () -> situacao("FALTOU", ""))));
            // Reopening is offered only for a closed state that has no linked sale, and it sets
            // the status back to AGENDADO after a confirm dialog.
            if (!ativo && Json.str(agendamento, "venda_id").isEmpty())
                acoes.add(botao(c, "Reabrir", Icons.ARROW_BACK_UP, R.color.primary,
                        () -> Dialogs.confirm(c, "Reabrir",
                                "Reabrir o agendamento?", "Reabrir",
                                () -> situacao("AGENDADO", ""))));
            // Editing hands the current JSON to the form, so it only sees what was last loaded.
            if (ativo)
                acoes.add(botao(c, "Editar / remarcar", Icons.PENCIL, R.color.primary,
                        () -> open(AgendamentoFormFragment.editar(agendamento))));
        }

        // ------ Comunicação com o cliente ------
        if (ativo) {
            acoes.add(botao(c, "WhatsApp: confirmação", Icons.BRAND_WHATSAPP, R.color.success_dark,
                    () -> whatsapp("confirmacao")));
            acoes.add(botao(c, "WhatsApp: lembrete", Icons.BRAND_WHATSAPP, R.color.success_dark,
                    () -> whatsapp("lembrete")));
        } else if (status.equals("CANCELADO")) {
            acoes.add(botao(c, "WhatsApp: avisar cancelamento", Icons.BRAND_WHATSAPP, R.color.success_dark,
                    () -> whatsapp("cancelamento")));
        }
        // The resent e-mail type follows the status: "cancelamento" when cancelled, otherwise
        // "confirmacao".
        if (editar
                && !Json.str(agendamento, "email").isEmpty()
                && (ativo || status.equals("CANCELADO")))
            acoes.add(botao(c, "Reenviar e-mail", Icons.MAIL, R.color.primary,
                    () -> email(status.equals("CANCELADO") ? "cancelamento" : "confirmacao")));

        // Cancelling requires permission and an open state, and goes through the reason form in
        // cancelar().
        if ((AgendaServicosFragment.pode("cancelar") || Session.pode("agenda.cancelar")) && ativo)
            acoes.add(botao(c, "Cancelar agendamento", Icons.X, R.color.danger_dark,
                    this::cancelar));
        // A sale can still be generated for a concluded appointment, but not for a cancelled or
        // no-show one, nor once venda_id is set.
        if (Session.pode("vendas.criar") && Json.str(agendamento, "venda_id").isEmpty()
                && !status.equals("CANCELADO") && !status.equals("FALTOU"))
            acoes.add(botao(c, "Gerar venda", Icons.SHOPPING_CART, R.color.success_dark,
                    () -> open(VendaFragment.deAgendamento(agendamento))));
        body.addView(acoes.view);

        // ------ Histórico ------
        UI.Card h = UI.card(c);
        h.add(UI.text(c, "Histórico", UI.H3));
        // Each entry shows the action, then "time · user", with the detail on a second line only
        // when present.
        for (JsonObject it : Json.list(agendamento, "historico")) {
            LinearLayout l = UI.vbox(c);
            l.setPadding(0, UI.dp(c, 6), 0, UI.dp(c, 6));
            l.addView(UI.text(c, Json.str(it, "acao"), UI.BODY));
            String det = Json.str(it, "detalhe");
            l.addView(UI.text(c, Fmt.dateTime(Json.str(it, "quando")) + " · "
                    + Json.str(it, "usuario") + (det.isEmpty() ? "" : "\n" + det), UI.SMALL));
            h.add(l);
        }
        body.addView(h.view);
    }

    /**
     * Builds a full-width flat button that runs the given action on click.
     */
    private MaterialButton botao(
            Context c, String txt, String glyph, int cor, Runnable acao) {
        MaterialButton b = UI.flat(c, txt, glyph, cor);
        b.setOnClickListener(v -> acao.run());
        b.setLayoutParams(UI.match());
        return b;
    }

    /**
     * Renders from the appointment returned in the response rather than reloading, and after a
     * cancellation offers the WhatsApp notice only when a phone number is present.
     */
    private void situacao(String nova, String motivo) {
        Api.post("agendamentos/" + id() + "/situacao/")
                .body(Json.of("situacao", nova, "motivo", motivo))
                .go(this, dados -> {
                    toast(Json.str(dados, "message"));
                    agendamento = Json.obj(dados, "agendamento");
                    render();
                    if ("CANCELADO".equals(nova) && !Json.str(agendamento, "telefone").isEmpty())
                        Dialogs.confirm(requireContext(), "Avisar o cliente",
                                "Abrir o WhatsApp com o aviso de cancelamento?",
                                "Abrir WhatsApp", () -> whatsapp("cancelamento"));
                });
    }

    /**
     * The reason field is optional, so an empty reason may be sent.
     */
    private void cancelar() {
        Form f = new Form(requireActivity());
        f.text("motivo", "Motivo (opcional)");
        Dialogs.form(requireActivity(), "Cancelar agendamento", f,
                "Cancelar agendamento", (vals, dialog) -> {
                    // The dialog is dismissed before the request starts, so a failed request does
                    // not leave the form open.
                    dialog.dismiss();
                    situacao("CANCELADO", Json.str(vals, "motivo"));
                });
    }

    /** Abre o WhatsApp com a mensagem automática. */
    private void whatsapp(String tipo) {
        // The server builds the message and returns a URL opened with ACTION_VIEW; when no
        // activity can handle it, an alert replaces the crash.
        Api.post("agendamentos/" + id() + "/whatsapp/").body(Json.of("tipo", tipo))
                .go(this, dados -> {
                    try {
                        startActivity(new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(Json.str(dados, "url"))));
                    } catch (Exception e) {
                        Dialogs.alert(requireContext(), "WhatsApp",
                                "Não foi possível abrir o WhatsApp neste aparelho.");
                    }
                    // Reloads whether or not the app opened, so reminder data on screen reflects
                    // what the server recorded.
                    load();
                });
    }

    private void email(String tipo) {
        // Shows the server message, then reloads to pick up the new send time.
        Api.post("agendamentos/" + id() + "/email/").body(Json.of("tipo", tipo))
                .go(this, dados -> { toast(Json.str(dados, "message")); load(); });
    }

    private void pdf() {
        // The file name uses "numero" with id() passed as the fallback, e.g. "agendamento-42.pdf"
        // when the id is "42" and there is no number.
        Api.get("agendamentos/" + id() + "/pdf/").download(this,
                "agendamento-" + Json.str(agendamento, "numero", id()) + ".pdf",
                (arquivo, ct) -> Files.open(requireActivity(), arquivo, "application/pdf"));
    }
}
