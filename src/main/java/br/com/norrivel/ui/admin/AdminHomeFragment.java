/*
 * Builds the back-office root menu: a fixed list of cards, each with an icon, a title and a
 * subtitle. A tap opens a fresh copy of that card's destination fragment. No network request is
 * made, so the screen is marked loaded right away. The menu is built only once per view body.
 */
package br.com.norrivel.ui.admin;

import android.content.Context;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import br.com.norrivel.R;
import br.com.norrivel.core.Icons;
import br.com.norrivel.ui.base.BaseFragment;
import br.com.norrivel.ui.base.UI;
import br.com.norrivel.ui.crud.Configs;
import br.com.norrivel.ui.crud.CrudListFragment;

/** Menu do backoffice. */
public class AdminHomeFragment extends BaseFragment {

    @Override public String title() { return "Administração"; }
    /**
     * Marks this screen as a root of its navigation.
     */
    @Override public boolean isRoot() { return true; }

    @Override
    protected void load() {
        // Marks loading done at once, since the menu is static; pull-to-refresh is turned off
        // because there is nothing to reload.
        loaded();
        swipe.setEnabled(false);
        // If the menu is already in body, a repeated load returns here, so the cards are not added
        // twice.
        if (body.getChildCount() > 0) return;
        Context c = requireContext();
        body.addView(UI.text(c, "Backoffice do NOVA ERP (visível apenas para a equipe).",
                UI.SMALL));
        body.addView(UI.space(c, 10));

        LinearLayout grid = UI.vbox(c);
        // Each row holds, in order, an icon glyph, a title, a subtitle and a prototype destination
        // fragment. The loop below reads them by index and casts them, so this order must be kept
        // in every row.
        Object[][] itens = {
                {Icons.USERS, "Clientes", "Parceiros, licenças, usuários e financeiro",
                        new ClientesFragment()},
                {Icons.LICENSE, "Planos de Licença", "Preços, usuários e funcionalidades",
                        CrudListFragment.of(Configs.LICENCAS_ADMIN)},
                {Icons.DISCOUNT_2, "Cupons de Desconto", "Códigos, valores e validade",
                        CrudListFragment.of(Configs.CUPONS)},
                {Icons.CREDIT_CARD, "Mercado Pago", "Credenciais de pagamento",
                        new MercadoPagoFragment()},
                {Icons.BUILDING, "Parceiros", "Cadastro completo das empresas",
                        CrudListFragment.of(Configs.PARCEIROS)},
                {Icons.ID_BADGE, "Perfis", "Vínculo usuário × parceiro",
                        CrudListFragment.of(Configs.PERFIS)},
                {Icons.TAGS, "Tipos de Plano de Contas", "Abas do controle financeiro (ordem)",
                        CrudListFragment.of(Configs.TIPOS)},
                {Icons.CATEGORY, "Classificações", "Abas da tela de contatos",
                        CrudListFragment.of(Configs.CLASSIFICACOES)},
                {Icons.ADDRESS_BOOK, "Pessoas/Empresas", "Contatos de todos os parceiros",
                        CrudListFragment.of(Configs.PESSOAS_ADMIN)},
                {Icons.CASH_BANKNOTE, "Métodos de Pagamento", "Pix, boleto, cartão…",
                        CrudListFragment.of(Configs.METODOS)},
        };
        for (Object[] it : itens) {
            UI.Card card = UI.card(c);
            card.body.setPadding(UI.dp(c, 14), UI.dp(c, 14),
                    UI.dp(c, 14), UI.dp(c, 14));
            LinearLayout row = UI.hbox(c);
            row.addView(UI.iconBox(c, (String) it[0], R.color.primary,
                    R.color.primary_light, 44));
            LinearLayout col = UI.vbox(c);
            col.setPadding(UI.dp(c, 12), 0, 0, 0);
            col.addView(UI.text(c, (String) it[1], UI.H3));
            col.addView(UI.text(c, (String) it[2], UI.SMALL));
            row.addView(col, UI.weight(1));
            row.addView(UI.icon(c, Icons.CHEVRON_RIGHT, 20, UI.color(c, R.color.text_muted)));
            card.add(row);
            // Abre uma nova instância do destino a cada toque.
            Fragment destino = (Fragment) it[3];
            // The prototype is created once, when the menu is built; recriar turns it into a new
            // Fragment object on every tap, so one instance is not shown more than once.
            card.view.setOnClickListener(v -> open(recriar(destino)));
            grid.addView(card.view);
        }
        body.addView(grid);
    }

    /** Recria o fragment pela classe, copiando os argumentos; em falha, devolve o original. */
    private Fragment recriar(Fragment f) {
        try {
            // Needs an accessible no-argument constructor. Fragments built by factories such as
            // CrudListFragment.of reopen with the same setup only if that setup lives in their
            // arguments.
            Fragment novo = f.getClass().newInstance();
            novo.setArguments(f.getArguments());
            // On any failure while creating the copy, the prototype itself is returned and opened.
            return novo;
        } catch (Exception e) { return f; }
    }
}
