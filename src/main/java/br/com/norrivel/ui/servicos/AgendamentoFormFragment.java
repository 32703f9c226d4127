/*
 * Builds and submits a booking form that either creates a booking from a chosen agenda slot or
 * edits an existing booking passed as JSON in the arguments. load fetches the metadata once,
 * stores it in the shared AgendaServicosFragment.meta, and montar builds the form from it,
 * prefilling from the original booking or from the slot arguments. The selected service ids live
 * in one set that feeds both the summary text and the duration sent to the free-slot query. enviar
 * posts or puts the form values, and when the server answers "confirm" it shows the warnings and
 * resends with forcar set.
 */
package br.com.norrivel.ui.servicos;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import br.com.norrivel.R;
import br.com.norrivel.core.Api;
import br.com.norrivel.core.Fmt;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.ui.base.BaseFragment;
import br.com.norrivel.ui.base.Dialogs;
import br.com.norrivel.ui.base.Form;
import br.com.norrivel.ui.base.Opt;
import br.com.norrivel.ui.base.UI;

import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Agendamento: novo (vindo de um horário da agenda) ou edição (remarcar).
 * Cliente avulso ou buscado na base de contatos. Os serviços contribuem com a
 * duração; "horários livres" diz onde cabe um atendimento dessa duração.
 */
public class AgendamentoFormFragment extends BaseFragment {

	private Form form;
	/**
	 * Selected service ids as strings, kept in insertion order; enviar parses each with
	 * Integer.parseInt, so every id put here must be numeric.
	 */
	private final Set<String> servicos = new LinkedHashSet<>();
	private TextView servicosTxt;
	/**
	 * Stays empty until a contact is picked or an edited booking supplies one, and enviar omits
	 * cliente_id while it is empty.
	 */
	private String clienteId = "";
	private MaterialButton salvar;

	public static AgendamentoFormFragment novo(String dia, String hora, String profissional) {
		AgendamentoFormFragment f = new AgendamentoFormFragment();
		Bundle b = new Bundle();
		b.putString("dia", dia);
		b.putString("hora", hora);
		b.putString("profissional", profissional);
		f.setArguments(b);
		return f;
	}

	public static AgendamentoFormFragment editar(JsonObject ag) {
		AgendamentoFormFragment f = new AgendamentoFormFragment();
		Bundle b = new Bundle();
		b.putString("ag", ag.toString());
		f.setArguments(b);
		return f;
	}

	/**
	 * Edit mode is recognised only by the presence of the "ag" argument, which novo never sets, so
	 * this returns null for new bookings; it reparses the JSON on each call.
	 */
	private JsonObject original() {
		String s = requireArguments().getString("ag");
		return s == null ? null : Json.parse(s);
	}

	@Override public String title() {
		return original() == null ? "Novo agendamento" : "Remarcar / editar";
	}

	@Override protected void load() {
		swipe.setEnabled(false);
		// A non-null form means the views were already built, so a reload skips the request and
		// keeps what the user typed and the chosen services.
		if (form != null) { loaded(); return; }
		Api.get("agendamentos/meta/").err(this::loadFailed).go(this, m -> {
			// Stored statically because duracao reads the service list from there rather than from
			// the m captured by the button listeners.
			AgendaServicosFragment.meta = m;
			montar(m);
			loaded();
		});
	}

	private void montar(JsonObject m) {
		Context c = requireContext();
		body.removeAllViews();
		JsonObject cfg = Json.obj(m, "config");

		form = new Form(requireActivity());
		form.section("Cliente");
		form.text("cliente_nome", "Nome do cliente").required()
			.helper("Toque em \"Buscar nos contatos\" para usar um cliente já cadastrado.");
		form.phone("cliente_telefone", "Telefone com DDD").required();
		form.toggle("cliente_whatsapp", "O telefone é WhatsApp", "1", "0");
		form.email("cliente_email", "E-mail (recebe a confirmação)");
		MaterialButton buscar = UI.flat(c, "Buscar nos contatos", Icons.SEARCH, R.color.primary);
		buscar.setOnClickListener(v -> buscarCliente());
		form.addView(buscar);

		form.section("Atendimento");
		List<Opt> profs = new ArrayList<>();
		for (JsonObject p : Json.list(m, "profissionais")) profs.add(new Opt(Json.str(p, "id"), Json.str(p, "nome")));
		// The professional select is added only when the metadata lists at least one professional.
		if (!profs.isEmpty()) form.select("profissional_id", "Profissional", profs);

		servicosTxt = UI.text(c, "", UI.BODY);
		servicosTxt.setPadding(UI.dp(c, 4f), UI.dp(c, 8f), UI.dp(c, 4f), UI.dp(c, 4f));
		form.addView(servicosTxt);
		MaterialButton escolher = UI.flat(c, "Escolher serviços", Icons.LIST, R.color.primary);
		escolher.setOnClickListener(v -> escolherServicos(m));
		form.addView(escolher);

		form.date("data", "Data").required();
		form.text("hora", "Hora (HH:MM)").required();
		MaterialButton livres = UI.flat(c, "Ver horários livres", Icons.CLOCK, R.color.primary);
		livres.setOnClickListener(v -> horariosLivres());
		form.addView(livres);

		String rot = Json.str(cfg, "rotulo_referencia");
		form.text("referencia", rot.isEmpty() ? "Referência (veículo, pet, sala…)" : rot);
		form.multiline("obs", "Observações");

		JsonObject ag = original();
		if (ag != null) {
			form.set("cliente_nome", Json.str(ag, "cliente"));
			form.set("cliente_telefone", Json.str(ag, "telefone"));
			form.set("cliente_whatsapp", Json.bool(ag, "whatsapp") ? "1" : "0");
			form.set("cliente_email", Json.str(ag, "email"));
			form.set("profissional_id", Json.str(ag, "profissional_id"));
			form.set("data", Json.str(ag, "dia"));
			form.set("hora", Json.str(ag, "hora"));
			form.set("referencia", Json.str(ag, "referencia"));
			form.set("obs", Json.str(ag, "obs"));
			clienteId = Json.str(ag, "cliente_id");
			// In edit mode the service selection starts from the booking's own services.
			for (JsonObject s : Json.list(ag, "servicos")) servicos.add(Json.str(s, "id"));
		} else {
			Bundle b = requireArguments();
			// A missing "dia" falls back to today; a professional from the slot wins, otherwise a
			// sole professional is preselected.
			form.set("data", b.getString("dia", Fmt.today()));
			form.set("hora", b.getString("hora", ""));
			String p = b.getString("profissional", "");
			if (!p.isEmpty()) form.set("profissional_id", p);
			else if (profs.size() == 1) form.set("profissional_id", profs.get(0).value);
			form.set("cliente_whatsapp", "1");
		}
		mostrarServicos(m);

		UI.Card card = UI.card(c);
		card.add(form.view);
		body.addView(card.view);
		salvar = UI.button(c, "Salvar agendamento", Icons.CHECK);
		salvar.setOnClickListener(v -> enviar(false));
		body.addView(salvar);
	}

	private void mostrarServicos(JsonObject m) {
		StringBuilder sb = new StringBuilder();
		int dur = 0;
		// Example: with a 45-minute service and one without "duracao" (counted as 30) selected,
		// the text ends in "(75 min)"; selected ids absent from the metadata add nothing.
		for (JsonObject s : Json.list(m, "servicos")) {
			if (servicos.contains(Json.str(s, "id"))) {
				sb.append(sb.length() > 0 ? ", " : "").append(Json.str(s, "nome"));
				dur += Json.integer(s, "duracao", 30);
			}
		}
		servicosTxt.setText(sb.length() == 0 ? "Nenhum serviço escolhido."
			: "Serviços: " + sb + " (" + dur + " min)");
	}

	private int duracao() {
		int dur = 0;
		for (JsonObject s : Json.list(AgendaServicosFragment.meta, "servicos")) {
			if (servicos.contains(Json.str(s, "id"))) dur += Json.integer(s, "duracao", 30);
		}
		// An empty selection, or services totalling zero minutes, still asks for 30-minute slots.
		return dur == 0 ? 30 : dur;
	}

	private void escolherServicos(JsonObject m) {
		// Só serviços do profissional escolhido (mas mantém os já marcados).
		String prof = form.value("profissional_id");
		Set<String> doProf = new LinkedHashSet<>();
		for (JsonObject p : Json.list(m, "profissionais"))
			if (Json.str(p, "id").equals(prof)) doProf.addAll(Json.strings(p, "servicos"));
		List<Opt> ops = new ArrayList<>();
		for (JsonObject s : Json.list(m, "servicos")) {
			String id = Json.str(s, "id");
			// Already selected ids stay listed so they remain visible and can be unticked after
			// the professional changes.
			if (doProf.isEmpty() || doProf.contains(id) || servicos.contains(id))
				ops.add(new Opt(id, Json.str(s, "nome") + " · " + Json.integer(s, "duracao", 30) + " min · "
					+ Fmt.money(Json.str(s, "preco"))));
		}
		if (ops.isEmpty()) { Dialogs.alert(requireContext(), "Serviços",
			"Nenhum serviço ativo cadastrado (menu Serviços)."); return; }
		Dialogs.multi(requireActivity(), "Serviços", ops, servicos, sel -> {
			// The dialog's result replaces the whole selection before the summary is refreshed.
			servicos.clear();
			servicos.addAll(sel);
			mostrarServicos(m);
		});
	}

	private void horariosLivres() {
		JsonObject ag = original();
		Api.get("agendamentos/horarios/").q("data", form.value("data"))
			.q("profissional", form.value("profissional_id"))
			.q("duracao", duracao())
			.q("excluir", ag == null ? null : Json.str(ag, "id"))
			.go(this, d -> {
				List<String> hs = Json.strings(d, "horarios");
				if (hs.isEmpty()) {
					Dialogs.alert(requireContext(), "Horários livres",
						"Nenhum horário livre neste dia (dentro do expediente e a partir de agora).");
					return;
				}
				List<Opt> ops = new ArrayList<>();
				for (String h : hs) ops.add(new Opt(h, h));
				// The current hora is passed as the preselected entry, and picking one writes it
				// back into the hora field.
				Dialogs.pick(requireActivity(), "Horários livres", ops, false, form.value("hora"),
					o -> form.set("hora", o.value), null, null);
			});
	}

	private void buscarCliente() {
		Form f = new Form(requireActivity());
		f.text("busca", "Nome ou telefone").required();
		Dialogs.form(requireActivity(), "Buscar cliente", f, "Buscar", (vals, dialog) ->
			Api.get("agendamentos/clientes/").q("buscar", 1).q("busca", Json.str(vals, "busca")).go(this, d -> {
				List<JsonObject> rs = Json.list(d, "results");
				// The search dialog stays open when nothing is found, so the user can try another
				// term or fill the fields by hand.
				if (rs.isEmpty()) { toast("Nenhum contato encontrado. Preencha os dados para cadastrar."); return; }
				dialog.dismiss();
				List<Opt> ops = new ArrayList<>();
				for (JsonObject r : rs) {
					int faltas = Json.integer(r, "faltas", 0);
					ops.add(new Opt(Json.str(r, "id"), Json.str(r, "nome")
						+ (Json.str(r, "telefone").isEmpty() ? "" : " · " + Json.str(r, "telefone"))
						+ (faltas > 0 ? " · " + faltas + " falta(s)" : "")));
				}
				Dialogs.pick(requireActivity(), "Clientes", ops, false, null, o -> {
					for (JsonObject r : rs) {
						// The picked option is matched back to its result row by id to copy that
						// contact's details; clienteId is set only on a match.
						if (Json.str(r, "id").equals(o.value)) {
							clienteId = o.value;
							form.set("cliente_nome", Json.str(r, "nome"));
							form.set("cliente_telefone", Json.str(r, "telefone"));
							form.set("cliente_email", Json.str(r, "email"));
							form.set("cliente_whatsapp", Json.bool(r, "whatsapp") ? "1" : "0");
						}
					}
				}, null, null);
			}));
	}

	private void enviar(boolean forcar) {
		if (!form.validate()) return;
		// Accepts one or two hour digits and two minute digits, so "9:30" and "09:30" pass while
		// "930" fails.
		if (!form.value("hora").matches("\\d{1,2}:\\d{2}")) {
			form.field("hora").error("Informe a hora no formato HH:MM, por exemplo 09:30."); return;
		}
		JsonObject body = form.values();
		JsonArray ss = new JsonArray();
		for (String s : servicos) ss.add(Integer.parseInt(s));
		body.add("servicos", ss);
		// The toggle stores "1"/"0" strings, and this overwrites the value in the body with a
		// boolean.
		body.addProperty("cliente_whatsapp", "1".equals(form.value("cliente_whatsapp")));
		if (!clienteId.isEmpty()) body.addProperty("cliente_id", clienteId);
		if (forcar) body.addProperty("forcar", true);
		JsonObject ag = original();
		// A new booking is posted to the collection; an edit is put to the booking's own path
		// built from its id.
		Api.Req req = (ag == null ? Api.post("agendamentos/") : Api.put("agendamentos/" + Json.str(ag, "id") + "/")).body(body);
		// Disabled to block a second submission while the request runs; only the error path
		// re-enables it, since success leaves the screen.
		salvar.setEnabled(false);
		req.err(e -> {
			salvar.setEnabled(true);
			// A "confirm" error carries a list of avisos, each shown as a bullet line; accepting
			// calls enviar(true), which validates again and resends with forcar.
			if ("confirm".equals(e.code)) {
				StringBuilder sb = new StringBuilder();
				for (String av : Json.strings(e.data, "avisos")) sb.append("• ").append(av).append("\n");
				Dialogs.confirm(requireContext(), "Confirme o agendamento",
					sb + "\nGravar mesmo assim?", "Gravar mesmo assim", () -> enviar(true));
			} else Dialogs.alert(requireContext(), "Não foi possível salvar", e.detail);
		}).silent().go(this, d -> {
			// The new booking's id is read from the "agendamento" object in the response, and the
			// e-mail note is added only when the response flags "email".
			JsonObject a = Json.obj(d, "agendamento");
			Dialogs.success(requireActivity(), Json.str(d, "message")
				+ (Json.bool(d, "email") ? " O cliente recebe a confirmação por e-mail." : ""));
			// The form closes first; only a newly created booking then opens its detail screen.
			back();
			if (ag == null) open(AgendamentoFragment.of(Json.str(a, "id")));
		});
	}
}
