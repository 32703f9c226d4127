/*
 * Lists scheduling professionals from the server as cards, and provides an edit form to create or
 * change one. The list keeps the whole response in dados. It passes that response to Editar as a
 * JSON string in the fragment arguments, together with the chosen professional, so the form reads
 * its user, color and service options from the same response. Editar builds its form once and
 * keeps the chosen service ids in a set outside the form. When saving, it merges those ids and the
 * weekly schedule into the form values, then sends a POST for a new professional or a PUT for an
 * existing one.
 */
package br.com.norrivel.ui.servicos;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.norrivel.R;
import br.com.norrivel.core.Api;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.core.SyncManager;
import br.com.norrivel.ui.base.BaseFragment;
import br.com.norrivel.ui.base.Dialogs;
import br.com.norrivel.ui.base.Form;
import br.com.norrivel.ui.base.Opt;
import br.com.norrivel.ui.base.UI;

import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Profissionais da área de Agendamentos.
 */
public class ProfissionaisFragment extends BaseFragment {

	/**
	 * Replaced on each successful load; render and Editar.of both read from it.
	 */
	private JsonObject dados = new JsonObject();

	@Override
	public String title() {
		return "Profissionais";
	}
	@Override
	public Set<String> syncEntities() {
		return SyncManager.set("professional");
	}

	@Override
	protected void load() {
		// On success the response is stored, drawn, and only then marked as loaded; failures go to
		// loadFailed instead.
		Api.get("agendamentos/profissionais/").err(this::loadFailed).go(this, d -> {
			dados = d;
			render();
			loaded();
		});
	}

	private void render() {
		Context c = requireContext();
		// Clearing first keeps a reload from stacking a second set of cards under the old ones.
		body.removeAllViews();
		// The button is set before the empty check, so a professional can still be added when the
		// list is empty.
		fab("Novo profissional", Icons.PLUS, v -> open(Editar.of(dados, null)));
		List<JsonObject> ps = Json.list(dados, "results");
		if (ps.isEmpty()) {
			body.addView(UI.empty(c, Icons.ID_BADGE, "Nenhum profissional cadastrado."));
			return;
		}
		for (JsonObject p : ps) {
			UI.Card card = UI.card(c);
			LinearLayout row = UI.hbox(c);
			// The icon box keeps its default look unless the professional's color parses below.
			TextView bola = UI.iconBox(c, Icons.USER, R.color.surface, R.color.primary, 40); // bola = cor da agenda
			try {
				// Color.parseColor throws on an empty or malformed value such as "" or "azul";
				// that is swallowed, so the default background from iconBox stays.
				bola.setBackground(UI.round(c, Color.parseColor(Json.str(p, "cor")), 20));
			} catch (Exception ignored) {}
			row.addView(bola);
			LinearLayout col = UI.vbox(c);
			col.setPadding(UI.dp(c, 12f), 0, 0, 0);
			col.addView(UI.text(c, Json.str(p, "nome"), UI.H3));
			String u = Json.str(p, "usuario");
			List<String> servs = Json.strings(p, "servicos_nomes");
			col.addView(UI.text(c, (u.isEmpty() ? "Sem login" : "Login: " + u) + " · " + (servs.isEmpty() ? "atende todos os serviços" : String.join(", ", servs)), UI.SMALL));
			row.addView(col, UI.weight(1f));
			if (!Json.bool(p, "ativo")) row.addView(UI.badge(c, "Inativo", R.color.text_muted, R.color.background));
			card.add(row);
			// Any choice other than "editar" falls through to the delete confirmation.
			card.view.setOnClickListener(v -> Dialogs.actions(requireActivity(), Json.str(p, "nome"),
				Arrays.asList(new Opt("editar", "Editar"), new Opt("excluir", "Excluir")), o -> {
					if ("editar".equals(o.value)) {
						open(Editar.of(dados, p));
					} else {
						Dialogs.confirm(c, "Excluir profissional",
							"Excluir " + Json.str(p, "nome") + "? Os agendamentos antigos continuam no histórico.",
							"Excluir", () -> Api.delete("agendamentos/profissionais/" + Json.str(p, "id") + "/").go(this, d -> {
								toast(Json.str(d, "message"));
								load();
							}));
					}
				}));
			body.addView(card.view);
		}
	}

	/** Formulário de profissional (cadastro/edição), com horário semanal próprio. */
	public static class Editar extends BaseFragment {

		private Form form;
		private HorarioSemana horario;
		/**
		 * Service ids as strings, in insertion order and without duplicates; an empty set means
		 * the professional serves every service.
		 */
		private final Set<String> servicos = new LinkedHashSet<>();
		private TextView servicosTxt;

		/**
		 * Both objects travel as JSON strings in the Bundle; "prof" is left out for a new
		 * professional, which is how prof() later returns null.
		 */
		static Editar of(JsonObject dados, JsonObject prof) {
			Editar f = new Editar();
			Bundle b = new Bundle();
			b.putString("dados", dados.toString());
			if (prof != null) b.putString("prof", prof.toString());
			f.setArguments(b);
			return f;
		}

		/**
		 * Parses the argument again on each call; null marks create mode for title and salvar.
		 */
		private JsonObject prof() {
			String s = requireArguments().getString("prof");
			return s == null ? null : Json.parse(s);
		}

		@Override
		public String title() {
			return prof() == null ? "Novo profissional" : "Editar profissional";
		}

		@Override
		protected void load() {
			// No request is made here, so loading ends at once and pull-to-refresh is turned off.
			loaded();
			swipe.setEnabled(false);
			// Once the form exists, a later load call returns here instead of adding the form,
			// schedule card and button to body again.
			if (form != null) return;
			Context c = requireContext();
			JsonObject d = Json.parse(requireArguments().getString("dados"));
			JsonObject p = prof();
			form = new Form(requireActivity());
			form.text("prof_nome", "Nome").required();
			form.phone("prof_telefone", "Telefone");
			form.email("prof_email", "E-mail");
			form.select("user_id", "Usuário do sistema (login)", Opt.from(Json.list(d, "usuarios"), "id", "nome"))
				.helper("Com login, o profissional pode ver só a própria agenda (perfil Profissional).");
			List<Opt> cores = new ArrayList<>();
			for (String cor : Json.strings(d, "cores")) cores.add(new Opt(cor, cor));
			form.select("prof_cor", "Cor na agenda", cores);
			form.toggle("prof_ativo", "Ativo", "1", "0");

			// Serviços que atende (vazio = todos), em dialogo multi-selecao.
			servicosTxt = UI.text(c, "", UI.BODY);
			servicosTxt.setPadding(UI.dp(c, 4f), UI.dp(c, 8f), UI.dp(c, 4f), UI.dp(c, 4f));
			form.addView(servicosTxt);
			MaterialButton esc = UI.flat(c, "Serviços que atende", Icons.LIST, R.color.primary);
			List<Opt> servOps = Opt.from(Json.list(d, "servicos"), "id", "nome");
			// The dialog starts from the current selection; its callback replaces the whole set
			// and refreshes the summary text.
			esc.setOnClickListener(v -> Dialogs.multi(requireActivity(), "Serviços que atende", servOps,
				servicos, sel -> {servicos.clear(); servicos.addAll(sel); mostrar(servOps);}));
			form.addView(esc);

			if (p != null) {
				form.set("prof_nome", Json.str(p, "nome"));
				form.set("prof_telefone", Json.str(p, "telefone"));
				form.set("prof_email", Json.str(p, "email"));
				form.set("user_id", Json.str(p, "user_id"));
				form.set("prof_cor", Json.str(p, "cor"));
				form.set("prof_ativo", Json.bool(p, "ativo") ? "1" : "0");
				// Prefills the selection with the ids the professional already serves.
				servicos.addAll(Json.strings(p, "servicos"));
			} else {
				form.set("prof_ativo", "1");
				// A new professional gets a color by cycling the palette by the number of existing
				// professionals: 5 results and 4 colors pick index 1.
				if (!cores.isEmpty())
					form.set("prof_cor", cores.get(Json.list(d, "results").size() % cores.size()).value);
			}
			// Runs after the edit prefill, so the summary shows the loaded services.
			mostrar(servOps);
			UI.Card card = UI.card(c);
			card.add(form.view);
			body.addView(card.view);

			// Horário semanal próprio.
			UI.Card hc = UI.card(c);
			hc.add(UI.text(c, "Horário de atendimento", UI.H3));
			hc.add(UI.text(c, "Deixe todos os dias desligados para usar o horário da empresa.", UI.SMALL));
			JsonObject hs;
			// The professional's own schedule is used when it is a non-empty object; otherwise the
			// company schedule is the starting point.
			if (p != null && Json.isObj(p, "horarios") && Json.obj(p, "horarios").size() > 0)
				hs = Json.obj(p, "horarios");
			else
				hs = Json.obj(d, "horario_empresa");
			// An existing professional with an empty schedule gets an empty object, so all days
			// start off and the company hours apply; only a new professional sees the company
			// hours prefilled.
			horario = new HorarioSemana(requireActivity(),
				p != null && Json.obj(p, "horarios").size() == 0 ? new JsonObject() : hs);
			hc.add(horario.view);
			body.addView(hc.view);

			MaterialButton salvar = UI.button(c, "Salvar", Icons.CHECK);
			salvar.setOnClickListener(v -> salvar());
			body.addView(salvar);
		}

		/**
		 * Walks the options in their own order, so labels follow that order rather than the order
		 * of selection; ids missing from ops add nothing.
		 */
		private void mostrar(List<Opt> ops) {
			StringBuilder sb = new StringBuilder();
			for (Opt o : ops) if (servicos.contains(o.value)) sb.append(sb.length() > 0 ? ", " : "").append(o.label);
			servicosTxt.setText(sb.length() == 0 ? "Atende todos os serviços." : "Atende: " + sb);
		}

		private void salvar() {
			if (!form.validate()) return;
			JsonObject b = form.values();
			// Replaces the toggle's "1"/"0" string with a JSON boolean.
			b.addProperty("prof_ativo", "1".equals(form.value("prof_ativo")));
			JsonArray ss = new JsonArray();
			// Each id must be a numeric string; Integer.parseInt throws NumberFormatException
			// otherwise.
			for (String s : servicos) ss.add(Integer.parseInt(s));
			b.add("servicos", ss);
			b.add("horarios", horario.valor());
			JsonObject p = prof();
			// A new professional is POSTed to the collection; an existing one is PUT to its own id
			// path.
			Api.Req r = p == null ? Api.post("agendamentos/profissionais/")
				: Api.put("agendamentos/profissionais/" + Json.str(p, "id") + "/");
			// On success the server message is shown and the screen returns to the list.
			r.body(b).go(this, d -> {
				toast(Json.str(d, "message"));
				back();
			});
		}
	}
}
