/*
 * Shows a paged, searchable list of services filtered by active state, and lets users with edit
 * permission create, edit, activate, inactivate or delete them. ListFragment drives the flow.
 * request builds each page query from the page number, search text and chosen chip. onData reads
 * the tax groups and the edit flag from every response, and bindRow fills each row. Edits use a
 * dialog form whose values are sent to POST or PUT, and each successful action reloads the list.
 */
package br.com.norrivel.ui.servicos;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import br.com.norrivel.R;
import br.com.norrivel.core.Api;
import br.com.norrivel.core.Fmt;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.core.Session;
import br.com.norrivel.core.SyncManager;
import br.com.norrivel.ui.base.Dialogs;
import br.com.norrivel.ui.base.Form;
import br.com.norrivel.ui.base.ListFragment;
import br.com.norrivel.ui.base.Opt;
import br.com.norrivel.ui.base.UI;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Lista e cadastro de serviços. */
public class ServicosFragment extends ListFragment {

	/**
	 * Starts at "ativos", matching the chip checked first; the chips change it.
	 */
	private String situacao = "ativos";
	/**
	 * Filled from each response; when empty, the form leaves out the tax group select.
	 */
	private List<Opt> grupos = new ArrayList<>();
	/**
	 * False until data arrives; without it, a tap only shows the description.
	 */
	private boolean podeEditar;

	@Override
	public String title() {
		return "Serviços";
	}
	@Override
	public boolean isRoot() {
		return true;
	}
	@Override
	public Set<String> syncEntities() {
		return SyncManager.set("service");
	}

	@Override
	protected void buildHeader(LinearLayout h) {
		h.addView(searchField("Buscar serviço"));
		ChipGroup chips = new ChipGroup(requireContext());
		chips.setSingleSelection(true);
		String[][] ops = {{"ativos", "Ativos"}, {"inativos", "Inativos"}, {"todos", "Todos"}};
		for (String[] o : ops) {
			Chip ch = UI.chip(requireContext(), o[1], true);
			// The chip that matches the current filter is checked, so rebuilding the header keeps
			// the selection.
			ch.setChecked(situacao.equals(o[0]));
			// Changing the filter reloads the list with the new situacao.
			ch.setOnClickListener(v -> {situacao = o[0]; load();});
			chips.addView(ch);
		}
		h.addView(UI.chipScroller(requireContext(), chips));
	}

	@Override
	protected Api.Req request(int page) {
		return Api.get("servicos/").q("page", page).q("busca", busca).q("situacao", situacao);
	}

	@Override
	protected void onData(JsonObject data) {
		grupos = Opt.from(Json.list(data, "grupos"), "id", "nome");
		podeEditar = Json.bool(data, "pode_editar");
		// Runs for every response, and the create button is added only when the server allows
		// editing.
		if (podeEditar) fab("Novo serviço", Icons.PLUS, v -> editar(null));
	}

	@Override
	protected View createRow(ViewGroup parent) {
		return standardRow(parent);
	}

	@Override
	protected void bindRow(View v, JsonObject s, int position) {
		boolean ativo = Json.bool(s, "ativo");
		Row r = row(v);
		String grupo = Json.str(s, "grupo");
		// A blank grupo shows the no-NFS-e warning; a missing duracao shows as "30 min".
		fillRow(r, Icons.SETTINGS_2,
			ativo ? R.color.primary : R.color.text_muted, ativo ? R.color.primary_light : R.color.background,
			Json.str(s, "nome"),
			grupo.isEmpty() ? "Sem grupo tributário (não gera NFS-e)" : grupo,
			Fmt.money(Json.str(s, "preco")), Json.integer(s, "duracao", 30) + " min");
		if (!ativo) addBadge(r, "Inativo", R.color.text_muted, R.color.background);
	}

	@Override
	protected String emptyMessage() {
		return "Nenhum serviço cadastrado.";
	}

	@Override
	protected void onItemClick(JsonObject s) {
		if (!podeEditar) {
			// Read-only users get the description, or "Sem descrição." when there is none.
			Dialogs.alert(requireContext(), Json.str(s, "nome"), Json.str(s, "descricao", "Sem descrição."));
			return;
		}
		List<Opt> acoes = new ArrayList<>();
		acoes.add(new Opt("editar", "Editar"));
		// Only the label changes with the state; both cases use the value "ativar" and the same
		// endpoint.
		acoes.add(new Opt("ativar", Json.bool(s, "ativo") ? "Inativar" : "Ativar"));
		acoes.add(new Opt("excluir", "Excluir"));
		Dialogs.actions(requireActivity(), Json.str(s, "nome"), acoes, o -> {
			String id = Json.str(s, "id");
			if ("editar".equals(o.value)) {
				editar(s);
			} else if ("ativar".equals(o.value)) {
				Api.post("servicos/" + id + "/ativar/").go(this, d -> {toast(Json.str(d, "message")); load();});
			} else {
				Dialogs.confirm(requireContext(), "Excluir serviço",
					"Excluir \"" + Json.str(s, "nome") + "\"? Ele continua nas vendas, OS e notas antigas.",
					"Excluir", () -> Api.delete("servicos/" + id + "/").go(this, d -> {
						toast(Json.str(d, "message"));
						load();
					}));
			}
		});
	}

	private void editar(JsonObject s) {
		Form f = new Form(requireActivity());
		f.text("srv_nome", "Nome comercial").required();
		f.multiline("srv_descricao", "Descrição padrão (vai na nota)");
		f.decimal("srv_preco", "Valor (R$)");
		f.integer("srv_duracao", "Duração na agenda (minutos)");
		// The tax group select appears only when the server sent groups.
		if (!grupos.isEmpty())
			f.select("service_tax_group_fk", "Grupo tributário", grupos)
				.helper("Definido pela equipe Contabix; sem grupo, o serviço não gera NFS-e.");
		f.toggle("srv_ativo", "Ativo (aparece na venda e na agenda)", "1", "0");
		if (s != null) {
			f.set("srv_nome", Json.str(s, "nome"));
			f.set("srv_descricao", Json.str(s, "descricao"));
			f.set("srv_preco", Json.str(s, "preco"));
			f.set("srv_duracao", Json.str(s, "duracao"));
			f.set("service_tax_group_fk", Json.str(s, "grupo_id"));
			f.set("srv_ativo", Json.bool(s, "ativo") ? "1" : "0");
		} else {
			// A new service starts with 30 minutes and active.
			f.set("srv_duracao", "30");
			f.set("srv_ativo", "1");
		}
		Dialogs.form(requireActivity(), s == null ? "Novo serviço" : "Editar serviço", f, "Salvar",
			(vals, dialog) -> {
				// The dialog is dismissed only inside the success callback, after the POST or PUT
				// returns.
				Api.Req req = s == null ? Api.post("servicos/") : Api.put("servicos/" + Json.str(s, "id") + "/");
				req.body(vals).go(this, d -> {
					dialog.dismiss();
					toast(Json.str(d, "message"));
					load();
				});
			});
	}

	/**
	 * Delegates the permission check to Session.pode.
	 */
	static boolean pode(String p) {
		return Session.pode(p);
	}
}
