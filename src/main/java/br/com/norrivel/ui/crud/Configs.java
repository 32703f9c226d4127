/*
 * Builds the CRUD configuration for a panel screen from a string key, declaring each screen's list
 * texts, API endpoint, sync entities and form fields through CrudConfig's chained setters. The
 * list and form fragments each call get with the same key and receive a fresh configuration, so
 * both resolve the same endpoint and field set. The client-projects key carries a client id after
 * its prefix and is handled before the exact-match switch. Any other unrecognised key throws
 * IllegalArgumentException.
 */
package br.com.norrivel.ui.crud;

import br.com.norrivel.core.Fmt;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.ui.base.Opt;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Cadastros do painel.
 *
 * Arquivo de DADOS: cada cadastro declara campos, ligações remotas e
 * transformações, e usa o CrudListFragment/CrudFormFragment inteiros.
 */
public final class Configs {

    /**
     * Keys accepted by get; each matches one case of its switch except CLIENTE_PROJETOS, which is
     * a prefix.
     */
    public static final String TIPOS = "tipos";
    public static final String CLASSIFICACOES = "classificacoes";
    public static final String METODOS = "metodos";
    public static final String CATEGORIAS_ESTOQUE = "categorias_estoque";
    public static final String PROJETOS = "projetos";
    /**
     * Used as a prefix, not a full key: callers append the client id, e.g. "cliente_projetos:42".
     */
    public static final String CLIENTE_PROJETOS = "cliente_projetos:"; // + id do cliente
    public static final String CUPONS = "cupons";
    public static final String PARCEIROS = "parceiros";
    public static final String PERFIS = "perfis";
    public static final String PESSOAS_ADMIN = "pessoas_admin";
    public static final String LICENCAS_ADMIN = "licencas_admin";

    private Configs() {
    }

    /**
     * Returns a new CrudConfig on every call, so changes a caller makes to one instance never
     * reach another fragment's copy; a null key throws NullPointerException at startsWith.
     */
    public static CrudConfig get(String key) {
        // Checked before the switch because a prefixed key such as "cliente_projetos:42" would
        // never equal any case label and would fall to the default that throws.
        if (key.startsWith(CLIENTE_PROJETOS)) {
            // The id is whatever follows the prefix, e.g. "cliente_projetos:42" gives "42"; an
            // empty suffix yields an endpoint with an empty path segment.
            String id = key.substring(CLIENTE_PROJETOS.length());
            // The full prefixed key is stored as the config key, so a form opened from this list
            // resolves the same client-scoped endpoint, here "admin/clientes/42/projetos/" for id
            // 42; no deleteMessage is set, so the default text applies.
            CrudConfig c = new CrudConfig(key, "Projetos do cliente", "Projeto",
                    "admin/clientes/" + id + "/projetos/")
                    .glyph(Icons.BRIEFCASE).title("pro_name").sync("project")
                    .subtitle(o -> "Criado em " + Fmt.date(Json.str(o, "pro_created_at")));
            // Field builders return the Spec rather than the config, so fields are added as
            // separate statements after the chained setup; their order here is the order of the
            // form.
            c.text("pro_name", "Nome").required();
            return c;
        }
        switch (key) {
            case PROJETOS: {
                CrudConfig c = new CrudConfig(key, "Projetos", "Projeto", "projetos/")
                        .glyph(Icons.BRIEFCASE).title("pro_name").sync("project")
                        .subtitle(o -> "Criado em " + Fmt.date(Json.str(o, "pro_created_at")))
                        .deleteMessage("Deseja excluir este projeto?");
                c.text("pro_name", "Nome").required();
                return c;
            }
            case CATEGORIAS_ESTOQUE: {
                CrudConfig c = new CrudConfig(key, "Categorias de Produto", "Categoria", "estoque/categorias/")
                        .glyph(Icons.CATEGORY).title("stc_cat_name").sync("stock_category");
                c.text("stc_cat_name", "Nome").required();
                return c;
            }
            case TIPOS: {
                // Only this screen is reorderable; the list's move action posts to the fixed path
                // "tipos/reordenar/", so the reorderable flag fits this endpoint alone.
                CrudConfig c = new CrudConfig(key, "Tipos de Plano de Contas", "Tipo", "tipos/")
                        .glyph(Icons.TAGS).title("type_name").sync("type")
                        .reorderable().noSearch()
                        .subtitle(o -> "Ordem de exibição: " + (Json.integer(o, "ordem", 0) + 1));
                c.text("type_name", "Nome").required();
                return c;
            }
            case CLASSIFICACOES: {
                CrudConfig c = new CrudConfig(key, "Classificações", "Classificação", "classificacoes/")
                        .glyph(Icons.TAGS).title("cla_name").sync("classification");
                c.text("cla_name", "Nome").required();
                return c;
            }
            case METODOS: {
                CrudConfig c = new CrudConfig(key, "Métodos de Pagamento", "Método", "metodos-pagamento/")
                        .glyph(Icons.CREDIT_CARD).title("pm_name").sync("payment_method");
                c.text("pm_name", "Nome").required();
                return c;
            }
            case CUPONS: {
                // The subtitle adds the CPF/CNPJ part only when the item has "cup_cpf_cnpj", so
                // coupons open to any client show just the validity date.
                CrudConfig c = new CrudConfig(key, "Cupons de Desconto", "Cupom", "admin/cupons/")
                        .glyph(Icons.DISCOUNT_2).title("cup_code").sync("coupon").noSearch()
                        .subtitle(o -> "Válido até " + Fmt.dateTime(Json.str(o, "cup_valid_until"))
                                + (Json.has(o, "cup_cpf_cnpj") ? " · CPF/CNPJ " + Json.str(o, "cup_cpf_cnpj") : ""))
                        .value(o -> Fmt.money(Json.str(o, "cup_value")));
                c.text("cup_code", "Código").required();
                c.decimal("cup_value", "Valor do desconto (R$)").required();
                c.dateTime("cup_valid_until", "Válido até").required();
                c.text("cup_cpf_cnpj", "CPF/CNPJ específico")
                        .helper("Deixe em branco para permitir uso por qualquer cliente");
                // Overrides the Spec default "SIM"/"NÃO" so the toggle reads and writes
                // "true"/"false".
                c.toggle("cup_active", "Ativo").values("true", "false");
                return c;
            }
            case LICENCAS_ADMIN: {
                // The subtitle marks the plan as deleted only when "lic_deleted" is the string
                // "1"; any other value, including a missing one, shows no marker.
                CrudConfig c = new CrudConfig(key, "Planos de Licença", "Licença", "admin/licencas/")
                        .glyph(Icons.LICENSE).title("lic_name").sync("license").noSearch()
                        .subtitle(o -> Json.str(o, "lic_code") + " · até " + Json.str(o, "lic_max_users")
                                + " usuário(s)" + ("1".equals(Json.str(o, "lic_deleted")) ? " · excluída" : ""))
                        .value(o -> Fmt.money(Json.str(o, "lic_price")) + "/mês")
                        .deleteMessage("Deseja excluir esta licença? (A licença Prata não pode ser removida.)")
                        .onLoad(o -> {
                            // Funcionalidades viram textareas (uma por linha).
                            StringBuilder inc = new StringBuilder();
                            // Features are split into two buffers by their "incluido" flag.
                            StringBuilder nao = new StringBuilder();
                            for (JsonElement e : Json.arr(o, "lic_features")) {
                                JsonObject f = e.getAsJsonObject();
                                // Chooses the buffer per feature, so the original order is kept
                                // within each group.
                                StringBuilder sb = Json.bool(f, "incluido") ? inc : nao;
                                // Adds the separator only between entries, avoiding a leading
                                // newline; features [A included, B not, C included] give "A\nC"
                                // and "B".
                                if (sb.length() > 0) sb.append('\n');
                                sb.append(Json.str(f, "texto"));
                            }
                            // These keys match the two multiline fields declared below, so
                            // form.fill, which runs right after onLoad, finds text to show in
                            // them.
                            o.addProperty("features_incluidas", inc.toString());
                            o.addProperty("features_nao_incluidas", nao.toString());
                        });
                // Marked create-only, so the edit form omits the code field and it is set only
                // when the plan is created.
                c.select("lic_code", "Código").required().createOnly()
                        .options(Opt.of("PRATA", "Prata", "OURO", "Ouro", "DIAMANTE", "Diamante"));
                c.text("lic_name", "Nome").required();
                c.text("lic_icon", "Ícone").helper("Classe Tabler Icons, ex.: ti-medal");
                c.decimal("lic_price", "Valor mensal (R$)").required();
                c.text("lic_description", "Descrição").required();
                c.integer("lic_max_users", "Máximo de usuários").required();
                c.integer("lic_order", "Ordem de exibição");
                c.toggle("lic_highlight", "Destaque (\"Mais popular\")").values("true", "false");
                c.multiline("features_incluidas", "Funcionalidades incluídas").helper("Uma por linha");
                c.multiline("features_nao_incluidas", "Funcionalidades não incluídas").helper("Uma por linha");
                return c;
            }
            case PARCEIROS: {
                CrudConfig c = new CrudConfig(key, "Parceiros", "Parceiro", "admin/parceiros/")
                        .glyph(Icons.BUILDING).title("par_name").sync("partner")
                        .subtitle(o -> Json.str(o, "par_cpf_cnpj") + " · " + Json.str(o, "par_city"))
                        .value(o -> Json.str(o, "par_pf_pj"));
                c.text("par_name", "Nome").required();
                c.text("par_company_name", "Nome fantasia");
                c.select("par_pf_pj", "Pessoa Física/Jurídica").required()
                        .options(Opt.of("PF", "Pessoa Física", "PJ", "Pessoa Jurídica"));
                c.text("par_cpf_cnpj", "CPF/CNPJ").required();
                c.email("par_email", "E-mail").required();
                c.phone("par_phone", "Telefone").required();
                c.phone("par_phone2", "Outro telefone");
                c.text("par_address_line1", "Endereço");
                c.text("par_address_number", "Número");
                c.text("par_address_line2", "Complemento");
                c.text("par_city", "Cidade");
                c.text("par_state", "Estado");
                c.text("par_country", "País");
                c.text("par_zip_code", "CEP");
                c.dateTime("par_expiration_date", "Data de vencimento").required();
                c.text("par_obs", "Observações");
                return c;
            }
            case PERFIS: {
                // Title and subtitle read from the nested "user" object through lambdas, since no
                // single top-level field holds the name.
                CrudConfig c = new CrudConfig(key, "Perfis", "Perfil", "admin/perfis/")
                        .glyph(Icons.ID_BADGE).sync("profile")
                        .title(o -> Json.str(Json.obj(o, "user"), "nome"))
                        .subtitle(o -> Json.str(Json.obj(o, "user"), "username") + " · "
                                + Json.str(o, "partner_name"));
                // Options come from the free-users endpoint's "results" list, storing "id" and
                // showing "username"; create-only, so an existing profile's user and partner are
                // not shown when editing.
                c.select("user_fk", "Usuário").required().createOnly()
                        .remote("admin/perfis/usuarios-livres/", "id", "username");
                // Requests up to 200 partners in one page via the query string, so the choice is
                // limited to that first page.
                c.select("partner_fk", "Parceiro").required().createOnly()
                        .remote("admin/parceiros/?page_size=200", "id", "par_name");
                c.phone("pro_phone", "Telefone").required();
                c.text("pro_cpf", "CPF").required();
                c.text("pro_position", "Cargo/Função");
                return c;
            }
            case PESSOAS_ADMIN: {
                CrudConfig c = new CrudConfig(key, "Pessoas/Empresas", "Pessoa/Empresa", "admin/pessoas/")
                        .glyph(Icons.USERS).title("pc_name").sync("person")
                        .subtitle(o -> Json.str(o, "classification_name")
                                + (Json.has(o, "pc_email") ? " · " + Json.str(o, "pc_email") : ""));
                c.text("pc_name", "Nome").required();
                c.phone("pc_phone", "Telefone");
                c.email("pc_email", "E-mail");
                // Same remote partner list as the profile form; source is forwarded to the form
                // field as "partner_id".
                c.select("partner_fk", "Parceiro").required().source("partner_id")
                        .remote("admin/parceiros/?page_size=200", "id", "par_name");
                // Options are taken from the "classificacoes" list of the /meta/ data instead of a
                // separate request, storing "id" and showing "cla_name".
                c.select("classification_fk", "Classificação").required().source("classification_id")
                        .meta("classificacoes", "id", "cla_name");
                return c;
            }
            default:
                // Reached for any key without a case, including a typo or a key removed from this
                // switch.
                throw new IllegalArgumentException("Cadastro desconhecido: " + key);
        }
    }
}
