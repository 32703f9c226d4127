/*
 * Lists the appointments of the current local day and offers a button to create one. load first
 * fetches the agenda meta and stores it in the static meta field, then requests that day's
 * appointments and renders them. The static helpers (weekday name, status colors, permissions) and
 * linhaCom are shared with other agenda screens; pode reads whichever meta was loaded last.
 */
package br.com.norrivel.ui.servicos;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import br.com.norrivel.R;
import br.com.norrivel.core.Api;
import br.com.norrivel.core.Fmt;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.core.SyncManager;
import br.com.norrivel.ui.MainActivity;
import br.com.norrivel.ui.base.BaseFragment;
import br.com.norrivel.ui.base.UI;

import com.google.gson.JsonObject;

import java.util.Calendar;
import java.util.Set;
import java.util.TimeZone;

/** Agenda de serviços: os agendamentos de um dia. */
public class AgendaServicosFragment extends BaseFragment {

    /** Última resposta de agendamentos/meta/: config, profissionais, serviços e permissões ("pode"). */
    static JsonObject meta;
    /**
     * Fixed when the fragment instance is created, so a screen left open past midnight keeps
     * showing the earlier day.
     */
    private final String dia = Fmt.today();

    @Override public String title() { return "Agenda"; }
    @Override public Set<String> syncEntities() { return SyncManager.set("appointment"); }

    @Override protected void load() {
        // Loading the meta before the list means the permissions are in place before any row can
        // be tapped.
        Api.get("agendamentos/meta/").err(this::loadFailed).go(this, m -> {
            meta = m;
            Api.get("agendamentos/").q("data", dia).err(this::loadFailed).go(this, d -> {
                render(d);
                loaded();
            });
        });
    }

    private void render(JsonObject d) {
        Context c = requireContext();
        body.removeAllViews();
        body.addView(UI.text(c, diaSemanaNome(dia) + ", " + Fmt.date(dia), UI.H2));
        // An empty day shows only the heading and the empty-state message, since the loop below
        // then adds no rows.
        if (Json.list(d, "results").isEmpty()) body.addView(UI.empty(c, Icons.CALENDAR, "Nenhum agendamento neste dia."));
        for (JsonObject a : Json.list(d, "results")) body.addView(linhaCom(c, a, this));
        // The "Novo" button opens the appointment form preset to the day shown.
        fab("Novo", Icons.PLUS, v -> open(AgendamentoFormFragment.novo(dia, "", "")));
    }

    /** Nome do dia da semana ("Segunda"...) de uma data ISO; "" se não há data. */
    static String diaSemanaNome(String iso) {
        if (iso == null || iso.length() < 10) return "";
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // millisUtc gives midnight UTC of the date and the calendar also uses UTC, so the weekday
        // is that of the date and not one shifted by the device's zone. Trace: Sunday is 1, so (1
        // + 5) % 7 = 6 is the last entry; Monday is 2 and gives 0.
        cal.setTimeInMillis(Fmt.millisUtc(iso.substring(0, 10)));
        // DAY_OF_WEEK starts at Sunday = 1; HorarioSemana.DIAS starts at Monday.
        return HorarioSemana.DIAS[(cal.get(Calendar.DAY_OF_WEEK) + 5) % 7];
    }

    /** Cores {texto, fundo} da situação do agendamento. */
    static int[] cores(String status) {
        // Any status not listed, AGENDADO included, gets the primary colors.
        switch (status) {
            case "CONFIRMADO":  return new int[]{R.color.info, R.color.info_light};
            case "ATENDIMENTO": return new int[]{R.color.warning_dark, R.color.warning_light};
            case "CONCLUIDO":   return new int[]{R.color.success_dark, R.color.success_light};
            case "FALTOU":      return new int[]{R.color.danger_dark, R.color.danger_light};
            case "CANCELADO":   return new int[]{R.color.text_muted, R.color.background};
            default:            return new int[]{R.color.primary, R.color.primary_light};   // AGENDADO
        }
    }

    /** Permissão da agenda ("editar", "cancelar") vinda do meta; falso enquanto o meta não chegou. */
    static boolean pode(String acao) {
        // Stays false until the meta has loaded and for any action the meta does not grant.
        return meta != null && Json.bool(Json.obj(meta, "pode"), acao);
    }

    /** Uma linha de agendamento; o toque abre o detalhe pela tela {@code host}. */
    public View linhaCom(Context c, JsonObject a, BaseFragment host) {
        UI.Card card = UI.card(c);
        LinearLayout row = UI.hbox(c);
        LinearLayout hora = UI.vbox(c);
        hora.addView(UI.text(c, Json.str(a, "hora"), UI.H3));
        hora.addView(UI.text(c, Json.str(a, "hora_fim"), UI.SMALL));
        row.addView(hora);
        LinearLayout col = UI.vbox(c);
        col.setPadding(UI.dp(c, 12), 0, UI.dp(c, 8), 0);
        col.addView(UI.text(c, Json.str(a, "cliente"), UI.H3));
        // The subtitle joins the date, each service name and, when present, the professional with
        // " · ", for example "01/03/2025 · Corte · Barba".
        StringBuilder sb = new StringBuilder(Fmt.date(Json.str(a, "dia")));
        for (JsonObject s : Json.list(a, "servicos")) sb.append(" · ").append(Json.str(s, "nome"));
        if (!Json.str(a, "profissional").isEmpty()) sb.append(" · ").append(Json.str(a, "profissional"));
        col.addView(UI.text(c, sb, UI.SMALL));
        row.addView(col, UI.weight(1));
        int[] k = cores(Json.str(a, "status"));
        row.addView(UI.badge(c, Json.str(a, "status_nome"), k[0], k[1]));
        card.add(row);
        card.view.setOnClickListener(v ->
                ((MainActivity) host.requireActivity()).push(AgendamentoFragment.of(Json.str(a, "id"))));
        return card.view;
    }
}
