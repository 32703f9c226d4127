/*
 * Backend stand-in (see StandIn.java): stock and purchases. Products (critical flag, kardex,
 * variations, lookup by code), entries and exits (balance and average cost from the movements),
 * dashboard, inventory, labels (a PDF), spreadsheet import (.xlsx, by Apache POI), purchase NF-e import (reads
 * the XML), purchase suggestion and purchase orders. Categories and suppliers (pessoas/) are
 * plain generic records.
 */
package standin;

import static java.math.BigDecimal.ZERO;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Estoque {

    private Estoque() {}

    static final String P = "estoque/produtos", CAT = "estoque/categorias", MOV = "estoque/movimentos",
            IMP = "estoque/importacoes", NFE = "estoque/nfe", PED = "estoque/compras/pedidos",
            XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            MODELO = "nome;categoria;codigo_barras;unidade;preco_custo;preco_venda;estoque;estoque_minimo";
    /** Rows processed per processar/ call. */
    static final int LOTE = 2;

    static void rotas(StandIn s) {
        JsonObject seed = s.semear("estoque.json");

        s.rota("GET", "estoque/produtos/", r -> {
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject p : s.col(P).all()) {
                JsonObject v = produto(s, p);
                if ((r.q("categoria_id").isEmpty() || r.q("categoria_id").equals(str(v, "category_id")))
                        && (!r.q("critico").equals("1") || v.get("prod_estoque_critico").getAsBoolean())) l.add(v);
            }
            return s.lista(r, s.filtrar(r, l));
        });
        s.rota("GET", "estoque/produtos/{id}/", r -> {
            JsonObject v = produto(s, s.col(P).get(r.id()));
            JsonArray vs = new JsonArray();
            BigDecimal total = ZERO;
            for (JsonObject f : s.col(P).all()) {
                if (!str(f, "prod_pai").equals(r.p("id"))) continue;
                vs.add(o("id", f.get("id"), "valor1", str(f, "prod_valor1"), "valor2", str(f, "prod_valor2"),
                        "codigo", str(f, "prod_barcode"), "preco", str(f, "prod_sale_price"), "estoque",
                        str(f, "prod_current_stock"), "critico", produto(s, f).get("prod_estoque_critico")));
                total = total.add(n(f, "prod_current_stock"));
            }
            v.add("variacoes", vs);
            if (vs.size() > 0) v.addProperty("prod_current_stock", total.toPlainString());
            return v;
        });
        s.rota("GET", "estoque/produtos/por-codigo/", r -> {
            for (JsonObject p : s.col(P).all()) if (r.q("codigo").equals(str(p, "prod_barcode"))) return o("produto", produto(s, p));
            throw new StandIn.Falha(404, "not_found", "Nenhum produto com este código.");
        });
        s.rota("GET", "estoque/produtos/{id}/kardex/", r -> {
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject m : s.col(MOV).all()) if (str(m, "product_fk").equals(r.p("id"))) l.add(0, m);
            JsonObject out = s.lista(r, l);
            out.add("produto", produto(s, s.col(P).get(r.id())));
            return out;
        });

        for (String t : new String[]{"entradas", "saidas"}) s.rota("POST", "estoque/" + t + "/", r -> {
            mover(s, r, r.body.deepCopy(), t.equals("entradas"));
            return o("message", t.equals("entradas") ? "Entrada registrada." : "Saída registrada.");
        });

        s.rota("GET", "estoque/dashboard/", r -> {
            int crit = 0, vencidos = 0, aVencer = 0;
            BigDecimal total = ZERO;
            Map<String, BigDecimal> porCat = new LinkedHashMap<>();
            JsonArray criticos = new JsonArray(), venc = new JsonArray(), ultimas = new JsonArray(), cats = new JsonArray();
            for (JsonObject p : s.col(P).all()) {
                JsonObject v = produto(s, p);
                BigDecimal valor = n(p, "prod_current_stock").max(ZERO).multiply(n(p, "prod_cost_price"));
                total = total.add(valor);
                porCat.merge(str(v, "category_name"), valor, BigDecimal::add);
                if (v.get("prod_estoque_critico").getAsBoolean()) { crit++; criticos.add(v); }
                String val = str(p, "prod_expiration_date");
                long dias = val.length() < 10 ? 99 : ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(val.substring(0, 10)));
                if (dias > 30) continue;
                if (dias < 0) vencidos++; else aVencer++;
                v.addProperty("esta_vencido", dias < 0);
                v.addProperty("dias_vencimento", Math.abs(dias));
                venc.add(v);
            }
            List<JsonObject> movs = s.col(MOV).all();
            for (int i = movs.size() - 1; i >= Math.max(0, movs.size() - 10); i--) ultimas.add(movs.get(i));
            porCat.forEach((k, x) -> cats.add(o("categoria", k.isEmpty() ? "Sem categoria" : k, "valor", x.setScale(2, RoundingMode.HALF_UP))));
            return o("total_produtos", s.col(P).rows.size(), "total_criticos", crit, "total_vencidos", vencidos,
                    "total_a_vencer", aVencer, "valor_total_estoque", total.setScale(2, RoundingMode.HALF_UP),
                    "valor_por_categoria", cats, "produtos_criticos", criticos, "produtos_vencimento", venc,
                    "ultimas_movimentacoes", ultimas);
        });

        s.rota("POST", "estoque/inventario/", r -> {
            int ajustados = 0;
            for (JsonElement e : r.body.getAsJsonArray("contagens")) {
                JsonObject c = e.getAsJsonObject();
                BigDecimal dif = n(c, "contado").subtract(n(s.col(P).get(Integer.parseInt(str(c, "product_id"))), "prod_current_stock"));
                if (dif.signum() == 0) continue;
                ajustados++;
                mover(s, r, o("product_fk", str(c, "product_id"), "mov_quantity", dif.abs(), "mov_reason", "AJUSTE",
                        "mov_notes", "Inventário"), dif.signum() > 0);
            }
            return o("message", "Inventário aplicado: " + ajustados + " produto(s) ajustado(s).");
        });

        s.rota("GET", "estoque/etiquetas/meta/", r -> seed.getAsJsonObject("etiquetas"));
        s.rota("POST", "estoque/etiquetas/", r -> {
            List<String> linhas = new ArrayList<>(List.of("Etiquetas - modelo " + r.s("modelo") + ", a partir da " + r.s("inicio")));
            for (JsonElement e : r.body.getAsJsonArray("itens")) {
                JsonObject i = e.getAsJsonObject(), p = s.col(P).get(Integer.parseInt(str(i, "product_id")));
                if (str(p, "prod_barcode").isEmpty()) {
                    p.addProperty("prod_barcode", String.format("2%011d", p.get("id").getAsInt()));
                    s.mudou("product", r);
                }
                linhas.add(str(i, "quantidade") + " x " + str(p, "prod_name") + " " + str(p, "prod_barcode")
                        + (r.body.get("preco").getAsBoolean() ? " R$ " + str(p, "prod_sale_price") : ""));
            }
            return StandIn.pdf("etiquetas.pdf", linhas.toArray(new String[0]));
        });

        importacoes(s);
        nfe(s);
        compras(s);
    }

    /** Spreadsheet import: an .xlsx whose first sheet has the template's columns, in batches. */
    static void importacoes(StandIn s) {
        s.rota("GET", "estoque/importacoes/", r -> {
            JsonObject out = o("max_linhas", 500);
            List<JsonObject> hist = new ArrayList<>();
            for (JsonObject i : s.col(IMP).all()) {
                if (str(i, "status").equals("PENDENTE")) out.add("ativa", i); else hist.add(0, i);
            }
            out.add("historico", new Gson().toJsonTree(hist));
            return out;
        });
        s.rota("GET", "estoque/importacoes/modelo/", r -> planilha("modelo_importacao_produtos.xlsx", new JsonArray()));
        s.rota("POST", "estoque/importacoes/", r -> {
            StandIn.Arquivo f = r.files.get("planilha");
            JsonArray linhas = linhas(f.bytes);
            if (linhas.size() > 0) linhas.remove(0);
            s.mudou("product_import", r);
            return s.col(IMP).add(o("pim_filename", f.nome, "pim_created_at", agora(), "status", "PENDENTE", "linhas", linhas,
                    "falhas", new JsonArray(), "importadas", 0, "erros", 0, "pendentes", linhas.size(), "percentual", 0));
        });
        s.rota("POST", "estoque/importacoes/{id}/processar/", r -> {
            JsonObject imp = s.col(IMP).get(r.id());
            JsonArray linhas = imp.getAsJsonArray("linhas");
            int feitos = imp.get("importadas").getAsInt() + imp.get("erros").getAsInt();
            for (int k = feitos; k < Math.min(linhas.size(), feitos + LOTE) && str(imp, "status").equals("PENDENTE"); k++) {
                JsonArray l = linhas.get(k).getAsJsonArray();
                String[] c = new String[8];
                for (int j = 0; j < 8; j++) c[j] = j >= l.size() ? "" : j > 3 ? l.get(j).getAsString().trim().replace(',', '.') : l.get(j).getAsString().trim();
                String erro = c[0].isEmpty() || c[1].isEmpty() ? "Nome e Categoria são obrigatórios" : "";
                for (int j = 4; j < 8; j++) if (!c[j].matches("-?\\d*(\\.\\d+)?")) erro = "Valor inválido: " + c[j];
                if (!erro.isEmpty()) {
                    JsonArray falha = l.deepCopy();
                    while (falha.size() < 8) falha.add("");
                    falha.add(erro);
                    imp.getAsJsonArray("falhas").add(falha);
                    imp.addProperty("erros", imp.get("erros").getAsInt() + 1);
                    continue;
                }
                JsonObject cat = null;
                for (JsonObject x : s.col(CAT).all()) if (str(x, "stc_cat_name").equalsIgnoreCase(c[1])) cat = x;
                if (cat == null) cat = s.col(CAT).add(o("stc_cat_name", c[1]));
                s.col(P).add(o("prod_name", c[0], "category_fk", cat.get("id").getAsString(), "prod_barcode", c[2],
                        "prod_unit_of_measure", c[3].isEmpty() ? "UN" : c[3], "prod_cost_price", c[4], "prod_sale_price", c[5],
                        "prod_current_stock", c[6].isEmpty() ? "0" : c[6], "prod_min_stock", c[7]));
                imp.addProperty("importadas", imp.get("importadas").getAsInt() + 1);
                s.mudou("product", r);
            }
            feitos = imp.get("importadas").getAsInt() + imp.get("erros").getAsInt();
            imp.addProperty("pendentes", linhas.size() - feitos);
            imp.addProperty("percentual", linhas.size() == 0 ? 100 : feitos * 100 / linhas.size());
            if (feitos == linhas.size() && str(imp, "status").equals("PENDENTE")) imp.addProperty("status", "CONCLUIDO");
            s.mudou("product_import", r);
            return imp;
        });
        s.rota("POST", "estoque/importacoes/{id}/cancelar/", r -> {
            s.col(IMP).get(r.id()).addProperty("status", "CANCELADO");
            s.mudou("product_import", r);
            return new JsonObject();
        });
        s.rota("GET", "estoque/importacoes/{id}/erros/", r ->
                planilha("erros_importacao.xlsx", s.col(IMP).get(r.id()).getAsJsonArray("falhas"), "erro"));
    }

    /** An .xlsx whose sheet has the template's header (and these extra columns), then these rows. */
    private static StandIn.Arquivo planilha(String nome, JsonArray linhas, String... extras) {
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sh = wb.createSheet("Produtos");
            List<String> cab = new ArrayList<>(Arrays.asList(MODELO.split(";")));
            cab.addAll(Arrays.asList(extras));
            Row cabecalho = sh.createRow(0);
            for (int j = 0; j < cab.size(); j++) cabecalho.createCell(j).setCellValue(cab.get(j));
            for (int i = 0; i < linhas.size(); i++) {
                Row row = sh.createRow(i + 1);
                JsonArray l = linhas.get(i).getAsJsonArray();
                for (int j = 0; j < l.size(); j++) row.createCell(j).setCellValue(l.get(j).getAsString());
            }
            wb.write(out);
            return new StandIn.Arquivo(nome, XLSX, out.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The non-blank rows of an .xlsx's first sheet, each as the texts of the template's columns. */
    private static JsonArray linhas(byte[] xlsx) {
        JsonArray out = new JsonArray();
        DataFormatter texto = new DataFormatter(Locale.ROOT);
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
            for (Row row : wb.getSheetAt(0)) {
                JsonArray l = new JsonArray();
                boolean vazia = true;
                for (int j = 0; j < 8; j++) {
                    Cell c = row.getCell(j);
                    // Numbers as typed (no grouping, no exponent: barcodes are long).
                    String v = c == null ? "" : c.getCellType() == CellType.NUMERIC
                            ? BigDecimal.valueOf(c.getNumericCellValue()).stripTrailingZeros().toPlainString() : texto.formatCellValue(c);
                    vazia &= v.isBlank();
                    l.add(v);
                }
                if (!vazia) out.add(l);
            }
        } catch (IOException | RuntimeException e) {
            throw new StandIn.Falha(400, "invalid", "Envie a planilha no formato .xlsx (baixe o modelo).");
        }
        return out;
    }

    /** Purchase NF-e: the uploaded XML is read into a draft; importar/ creates what it says. */
    static void nfe(StandIn s) {
        s.rota("POST", "estoque/nfe/", r -> {
            String xml = new String(r.files.get("xml").bytes, StandardCharsets.UTF_8);
            Matcher ch = Pattern.compile("Id=\"NFe(\\d{44})\"").matcher(xml);
            if (!ch.find()) throw new StandIn.Falha(400, "invalid", "O arquivo não é o XML de uma NF-e.");
            for (JsonObject n : s.col(NFE).all()) {
                if (!ch.group(1).equals(str(n, "chave"))) continue;
                boolean imp = str(n, "status").equals("IMPORTADA");
                return o("ja_importada", imp, "message", imp ? "A NF-e " + str(n, "numero") + " já foi importada." : "", "nota", n);
            }
            String ide = bloco(xml, "ide"), emit = bloco(xml, "emit");
            JsonArray itens = new JsonArray(), parcelas = new JsonArray();
            for (String d : blocos(xml, "det")) {
                BigDecimal v = dec(tag(d, "vProd"));
                itens.add(o("descricao", tag(d, "xProd"), "codigo", tag(d, "cProd"), "ean", tag(d, "cEAN"),
                        "quantidade", tag(d, "qCom"), "unidade", tag(d, "uCom"), "valor_unitario", tag(d, "vUnCom"), "valor_produtos", v,
                        "custo_total", v.add(dec(tag(d, "vFrete"))).add(dec(tag(d, "vIPI"))).add(dec(tag(d, "vOutro")))));
            }
            for (String d : blocos(xml, "dup")) parcelas.add(o("numero", tag(d, "nDup"), "vencimento", tag(d, "dVenc"), "valor", tag(d, "vDup")));
            String emissao = tag(ide, "dhEmi") + tag(ide, "dEmi");
            JsonObject n = s.col(NFE).add(o("chave", ch.group(1), "numero", tag(ide, "nNF"), "serie", tag(ide, "serie"),
                    "emissao", emissao.substring(0, Math.min(10, emissao.length())), "fornecedor", tag(emit, "xNome"),
                    "cnpj", tag(emit, "CNPJ"), "cnpj_destinatario", tag(bloco(xml, "dest"), "CNPJ"), "valor", tag(xml, "vNF"),
                    "status", "RASCUNHO", "status_nome", "Rascunho", "itens", itens, "parcelas", parcelas));
            s.mudou("nfe_import", r);
            return o("ja_importada", false, "message", "", "nota", n);
        });
        s.rota("GET", "estoque/nfe/{id}/", r -> {
            JsonObject n = s.col(NFE).get(r.id()).deepCopy();
            if (!str(n, "status").equals("RASCUNHO")) {
                JsonArray contas = new JsonArray();
                for (JsonElement id : n.getAsJsonArray("lancamentos")) {
                    JsonObject l = s.col("lancamentos").rows.get(id.getAsInt());
                    if (l != null) contas.add(l);
                }
                n.add("contas", contas);
                return n;
            }
            JsonArray avisos = new JsonArray();
            if (fornecedor(s, n) == null) avisos.add("Fornecedor novo: " + str(n, "fornecedor") + " será cadastrado ao importar.");
            n.add("avisos", avisos);
            JsonObject emp = s.col("empresas").get(r.user.get("partner_id").getAsInt());
            n.addProperty("destinatario_diferente", !Auth.digitos(str(emp, "par_cpf_cnpj")).equals(str(n, "cnpj_destinatario")));
            for (JsonElement e : n.getAsJsonArray("itens")) {
                JsonObject it = e.getAsJsonObject(), sug = o("acao", "criar");
                for (JsonObject p : s.col(P).all()) {
                    if (str(p, "prod_name").equalsIgnoreCase(str(it, "descricao"))
                            || !str(p, "prod_barcode").isEmpty() && str(p, "prod_barcode").equals(str(it, "ean"))) {
                        sug = o("acao", "vincular", "product_id", p.get("id"), "fator", "1");
                    }
                }
                it.add("sugestao", sug);
            }
            n.add("produtos", nomes(s, P, "prod_name"));
            n.add("categorias", nomes(s, CAT, "stc_cat_name"));
            n.add("planos", nomes(s, "plano-contas", "ap_description"));
            n.add("projetos", nomes(s, "projetos", "pro_name"));
            n.add("metodos", nomes(s, "metodos-pagamento", "pm_name"));
            n.add("contas", nomes(s, "contas-bancarias", "ba_name"));
            return n;
        });
        s.rota("DELETE", "estoque/nfe/{id}/", r -> {
            s.col(NFE).get(r.id());
            s.col(NFE).rows.remove(r.id());
            s.mudou("nfe_import", r);
            return o("message", "Rascunho descartado.");
        });
        s.rota("POST", "estoque/nfe/{id}/importar/", r -> {
            JsonObject n = s.col(NFE).get(r.id()), forn = fornecedor(s, n);
            if (!str(n, "status").equals("RASCUNHO")) throw new StandIn.Falha(400, "invalid", "Esta nota já foi importada.");
            if (forn == null) {
                forn = s.col("pessoas").add(o("pc_name", str(n, "fornecedor"), "pc_cpf_cnpj", str(n, "cnpj"), "classification_fk", "2"));
                s.mudou("person", r);
            }
            JsonArray itens = n.getAsJsonArray("itens"), esc = r.body.getAsJsonArray("itens"), movs = new JsonArray(), lancs = new JsonArray();
            for (int i = 0; i < itens.size(); i++) {
                JsonObject it = itens.get(i).getAsJsonObject(), e = esc.get(i).getAsJsonObject();
                if (str(e, "acao").equals("ignorar")) continue;
                boolean novo = !str(e, "acao").equals("vincular");
                BigDecimal q = dec(str(it, "quantidade"));
                JsonObject p = ref(s, P, str(e, "product_id"));
                if (novo) {
                    p = s.col(P).add(o("prod_name", str(it, "descricao"), "category_fk", str(e, "categoria_id"),
                            "prod_barcode", str(it, "ean").matches("\\d+") ? str(it, "ean") : "", "prod_unit_of_measure", str(it, "unidade"),
                            "prod_sale_price", str(e, "preco_venda"), "prod_cost_price", "0", "prod_current_stock", "0"));
                } else if (p == null) {
                    throw new StandIn.Falha(400, "invalid", "Escolha o produto de \"" + str(it, "descricao") + "\".");
                } else if (dec(str(e, "fator")).signum() > 0) {
                    q = q.multiply(dec(str(e, "fator")));
                }
                BigDecimal custo = q.signum() == 0 ? ZERO : dec(str(it, r.body.get("incluir_encargos").getAsBoolean()
                        ? "custo_total" : "valor_produtos")).divide(q, 4, RoundingMode.HALF_UP);
                mover(s, r, o("product_fk", p.get("id").getAsString(), "mov_quantity", q, "mov_reason", "COMPRA", "mov_unit_cost", custo,
                        "mov_invoice_number", str(n, "numero"), "supplier_fk", forn.get("id").getAsString()), true);
                movs.add(o("produto", str(p, "prod_name"), "novo", novo, "quantidade", q, "custo", custo));
            }
            JsonObject fin = r.body.getAsJsonObject("financeiro");
            JsonArray ps = fin.getAsJsonArray("parcelas");
            if (ps.size() == 0) ps.add(o("numero", "1", "vencimento", str(n, "emissao"), "valor", str(n, "valor")));
            boolean paga = fin.get("paga").getAsBoolean();
            fin.addProperty("person_company_id", forn.get("id").getAsString());
            for (int i = 0; fin.get("gerar").getAsBoolean() && i < ps.size(); i++) {
                JsonObject pa = ps.get(i).getAsJsonObject(), plano = ref(s, "plano-contas", str(fin, "account_plan_id"));
                JsonObject l = o("rp_rec_pay", "DESPESA", "rp_description", "NF-e " + str(n, "numero") + " · " + str(forn, "pc_name"),
                        "parcela_label", (i + 1) + "/" + ps.size(), "rp_expiration_date", str(pa, "vencimento"), "rp_amount", str(pa, "valor"),
                        "account_plan_name", str(plano, "ap_description"), "type_id", str(plano, "type_id"), "person_company_name", str(forn, "pc_name"),
                        "rp_doc_number", str(n, "numero"), "rp_paid_off", paga ? "SIM" : "NÃO", "situacao_pagamento", paga ? "PAGO" : "PENDENTE",
                        "rp_valor_pago", paga ? str(pa, "valor") : "0", "esta_vencido", !paga && str(pa, "vencimento").compareTo(LocalDate.now().toString()) < 0);
                if (paga) l.addProperty("rp_payment_date", agora());
                for (String k : new String[]{"account_plan", "person_company", "project", "payment_method", "bank_account"}) {
                    l.addProperty(k + "_id", str(fin, k + "_id"));
                    l.addProperty(k + "_fk", str(fin, k + "_id"));
                }
                lancs.add(Financeiro.lancar(s, r, l).get("id"));
            }
            n.addProperty("status", "IMPORTADA");
            n.addProperty("status_nome", "Importada");
            n.add("movimentos", movs);
            n.add("lancamentos", lancs);
            s.mudou("nfe_import", r);
            return o("message", "NF-e importada: " + movs.size() + " entrada(s) no estoque e " + lancs.size() + " conta(s) a pagar.");
        });
    }

    /** Purchase suggestion (from exits over the period and stock levels) and purchase orders. */
    static void compras(StandIn s) {
        s.rota("GET", "estoque/compras/sugestao/", r -> {
            int periodo = r.q("periodo").isEmpty() ? 90 : Integer.parseInt(r.q("periodo")), cont[] = new int[3];
            LocalDateTime desde = LocalDateTime.now().minusDays(periodo);
            Map<String, JsonObject> grupos = new LinkedHashMap<>();
            BigDecimal valor = ZERO;
            for (JsonObject p : s.col(P).all()) {
                String id = p.get("id").getAsString(), forn = "";
                BigDecimal saiu = ZERO, pedido = ZERO, est = n(p, "prod_current_stock"), custo = n(p, "prod_cost_price");
                for (JsonObject m : s.col(MOV).all()) {
                    if (!id.equals(str(m, "product_fk"))) continue;
                    if (str(m, "mov_type").equals("ENTRADA")) { if (ref(s, "pessoas", str(m, "supplier_fk")) != null) forn = str(m, "supplier_fk"); }
                    else if (str(m, "mov_reason").matches("VENDA|PERDA") && LocalDateTime.parse(str(m, "mov_created_at")).isAfter(desde)) {
                        saiu = saiu.add(n(m, "mov_quantity"));
                    }
                }
                for (JsonObject o : s.col(PED).all()) {
                    if (!str(o, "po_status").equals("ABERTO")) continue;
                    for (JsonElement i : o.getAsJsonArray("itens")) if (id.equals(str(i.getAsJsonObject(), "product_id"))) pedido = pedido.add(n(i.getAsJsonObject(), "quantidade"));
                }
                BigDecimal dia = saiu.divide(BigDecimal.valueOf(periodo), 4, RoundingMode.HALF_UP);
                int prazo = p.has("prod_prazo_entrega") ? p.get("prod_prazo_entrega").getAsInt() : 7;
                Integer dias = dia.signum() > 0 ? est.max(ZERO).divide(dia, 0, RoundingMode.DOWN).intValue() : null;
                BigDecimal alvo = dia.multiply(BigDecimal.valueOf(prazo)).add(n(p, "prod_min_stock"));
                String sit = est.signum() <= 0 ? "ACABOU" : dias != null && dias < prazo ? "URGENTE"
                        : est.add(pedido).compareTo(alvo) <= 0 ? "COMPRAR" : "";
                if (sit.isEmpty()) continue;
                BigDecimal sug = alvo.subtract(est.max(ZERO)).subtract(pedido).max(ZERO).setScale(0, RoundingMode.CEILING);
                cont["ACABOU URGENTE COMPRAR".indexOf(sit) / 7]++;
                valor = valor.add(sug.multiply(custo));
                JsonObject f = ref(s, "pessoas", forn);
                JsonObject item = o("product_id", id, "nome", str(p, "prod_name"), "unidade", str(p, "prod_unit_of_measure"),
                        "estoque", est, "situacao", sit, "ja_pedido", pedido, "precisa", sug.signum() > 0, "sugerido", sug,
                        "custo", custo, "consumo_dia", dia, "prazo", prazo);
                if (dias != null) item.addProperty("dias_estoque", dias);
                grupos.computeIfAbsent(forn, k -> o("fornecedor", f == null ? new JsonObject()
                        : o("id", f.get("id"), "nome", str(f, "pc_name"), "whatsapp", str(f, "pc_whatsapp")), "itens", new JsonArray()))
                        .getAsJsonArray("itens").add(item);
            }
            return o("periodo", periodo, "periodos", new Gson().toJsonTree(new int[]{30, 60, 90, 180}),
                    "fornecedores", nomes(s, "pessoas", "pc_name"),
                    "resumo", o("acabou", cont[0], "urgente", cont[1], "comprar", cont[2], "valor", valor.setScale(2, RoundingMode.HALF_UP)),
                    "grupos", new Gson().toJsonTree(grupos.values()));
        });
        s.rota("GET", "estoque/compras/pedidos/", r -> {
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject p : s.col(PED).all()) if (r.q("status").isEmpty() || r.q("status").equals(str(p, "po_status"))) l.add(0, p);
            return s.lista(r, s.filtrar(r, l));
        });
        s.rota("POST", "estoque/compras/pedidos/", r -> {
            JsonObject f = ref(s, "pessoas", r.s("fornecedor_id"));
            if (f == null) throw new StandIn.Falha(400, "invalid", "Escolha o fornecedor.");
            JsonArray itens = new JsonArray();
            BigDecimal total = ZERO;
            for (JsonElement e : r.body.getAsJsonArray("itens")) {
                JsonObject i = e.getAsJsonObject(), p = s.col(P).get(Integer.parseInt(str(i, "product_id")));
                itens.add(o("id", itens.size() + 1, "product_id", str(i, "product_id"), "product_name", str(p, "prod_name"),
                        "unidade", str(p, "prod_unit_of_measure"), "quantidade", str(i, "quantidade"), "custo", str(i, "custo")));
                total = total.add(n(i, "quantidade").multiply(n(i, "custo")));
            }
            JsonObject p = s.col(PED).add(o("po_status", "ABERTO", "po_status_label", "Aberto", "fornecedor",
                    o("id", f.get("id"), "nome", str(f, "pc_name"), "whatsapp", str(f, "pc_whatsapp")), "po_notes", r.s("observacoes"),
                    "po_created_at", agora(), "created_by", o("nome", str(r.user, "nome")),
                    "po_total", total.setScale(2, RoundingMode.HALF_UP), "itens", itens));
            p.addProperty("po_number", p.get("id").getAsString());
            s.mudou("purchase_order", r);
            return o("message", "Pedido nº " + str(p, "po_number") + " criado.", "pedido", p);
        });
        s.rota("POST", "estoque/compras/pedidos/{id}/whatsapp/", r -> {
            JsonObject p = s.col(PED).get(r.id());
            StringBuilder m = new StringBuilder("Pedido de compra nº " + str(p, "po_number"));
            for (JsonElement e : p.getAsJsonArray("itens")) {
                JsonObject i = e.getAsJsonObject();
                m.append("\n- ").append(str(i, "quantidade")).append(' ').append(str(i, "unidade")).append(' ').append(str(i, "product_name"));
            }
            if (!str(p, "po_notes").isEmpty()) m.append('\n').append(str(p, "po_notes"));
            String d = Auth.digitos(str(p.getAsJsonObject("fornecedor"), "whatsapp"));
            p.addProperty("po_sent_at", agora());
            s.mudou("purchase_order", r);
            return o("url", "https://wa.me/" + (d.isEmpty() || d.length() > 11 ? d : "55" + d) + "?text="
                    + URLEncoder.encode(m.toString(), StandardCharsets.UTF_8).replace("+", "%20"), "mensagem", m.toString());
        });
        s.rota("POST", "estoque/compras/pedidos/{id}/receber/", r -> {
            JsonObject p = aberto(s, r);
            boolean sem = r.s("sem_entrada").equals("true");
            for (JsonElement e : sem ? new JsonArray() : r.body.getAsJsonArray("itens")) {
                JsonObject x = e.getAsJsonObject();
                for (JsonElement ie : p.getAsJsonArray("itens")) {
                    JsonObject i = ie.getAsJsonObject();
                    if (!str(i, "id").equals(str(x, "id"))) continue;
                    i.addProperty("quantidade_recebida", str(x, "quantidade"));
                    i.addProperty("custo_recebido", str(x, "custo"));
                    if (n(x, "quantidade").signum() > 0) mover(s, r, o("product_fk", str(i, "product_id"), "mov_quantity", str(x, "quantidade"),
                            "mov_reason", "COMPRA", "mov_unit_cost", str(x, "custo"), "mov_invoice_number", r.s("numero_nf"),
                            "supplier_fk", str(p.getAsJsonObject("fornecedor"), "id"), "mov_notes", "Pedido nº " + str(p, "po_number")), true);
                }
            }
            p.addProperty("po_status", "RECEBIDO");
            p.addProperty("po_status_label", "Recebido");
            p.addProperty("po_received_at", agora());
            p.add("received_by", o("nome", str(r.user, "nome")));
            p.addProperty("po_invoice_number", r.s("numero_nf"));
            p.addProperty("po_received_without_entry", sem);
            s.mudou("purchase_order", r);
            return o("message", sem ? "Pedido concluído sem entrada no estoque." : "Mercadoria recebida e estoque atualizado.", "pedido", p);
        });
        s.rota("POST", "estoque/compras/pedidos/{id}/cancelar/", r -> {
            JsonObject p = aberto(s, r);
            p.addProperty("po_status", "CANCELADO");
            p.addProperty("po_status_label", "Cancelado");
            p.addProperty("po_cancelled_at", agora());
            p.add("cancelled_by", o("nome", str(r.user, "nome")));
            s.mudou("purchase_order", r);
            return o("message", "Pedido cancelado.", "pedido", p);
        });
    }

    private static JsonObject aberto(StandIn s, StandIn.Req r) {
        JsonObject p = s.col(PED).get(r.id());
        if (!str(p, "po_status").equals("ABERTO")) throw new StandIn.Falha(400, "invalid", "Este pedido não está mais aberto.");
        return p;
    }

    /**
     * A stock movement with the keys the app posts to entradas/saidas: the product's stock and,
     * for an entry with a unit cost, its weighted average cost; the movement keeps the balance.
     */
    static JsonObject mover(StandIn s, StandIn.Req r, JsonObject m, boolean entrada) {
        JsonObject p = s.col(P).get(Integer.parseInt(str(m, "product_fk")));
        BigDecimal q = n(m, "mov_quantity"), est = n(p, "prod_current_stock"), base = est.max(ZERO), saldo = (entrada ? est.add(q) : est.subtract(q)).stripTrailingZeros();
        if (!entrada && q.compareTo(est) > 0 && !(m.has("forcar") && m.get("forcar").getAsBoolean())) {
            throw new StandIn.Falha(400, "insufficient_stock", "Estoque insuficiente: há " + est.stripTrailingZeros().toPlainString()
                    + " " + str(p, "prod_unit_of_measure") + " de " + str(p, "prod_name") + ".");
        }
        if (entrada && !str(m, "mov_unit_cost").isEmpty() && base.add(q).signum() > 0) {
            p.addProperty("prod_cost_price", base.multiply(n(p, "prod_cost_price")).add(q.multiply(n(m, "mov_unit_cost")))
                    .divide(base.add(q), 2, RoundingMode.HALF_UP).toPlainString());
        }
        p.addProperty("prod_current_stock", saldo.toPlainString());
        m.remove("forcar");
        m.addProperty("mov_type", entrada ? "ENTRADA" : "SAIDA");
        m.addProperty("product_name", str(p, "prod_name"));
        for (JsonElement e : s.meta.getAsJsonArray(entrada ? "motivos_entrada" : "motivos_saida")) {
            if (str(e.getAsJsonObject(), "value").equals(str(m, "mov_reason"))) m.addProperty("mov_reason_label", str(e.getAsJsonObject(), "label"));
        }
        m.addProperty("mov_created_at", agora());
        m.add("created_by", o("nome", str(r.user, "nome")));
        JsonObject f = ref(s, "pessoas", str(m, "supplier_fk"));
        if (f != null) m.addProperty("supplier_name", str(f, "pc_name"));
        m.addProperty("mov_resulting_balance", saldo.toPlainString());
        s.col(MOV).add(m);
        s.mudou("stock_movement", r);
        s.mudou("product", r);
        return m;
    }

    /** The product as the screens read it: category id and name, critical flag (stock ≤ minimum). */
    static JsonObject produto(StandIn s, JsonObject p) {
        JsonObject v = p.deepCopy(), c = ref(s, CAT, str(p, "category_fk"));
        BigDecimal min = n(p, "prod_min_stock");
        v.addProperty("category_id", str(p, "category_fk"));
        v.addProperty("category_name", str(c, "stc_cat_name"));
        v.addProperty("prod_estoque_critico", min.signum() > 0 && n(p, "prod_current_stock").compareTo(min) <= 0);
        return v;
    }

    /** The supplier of a note: the person with the note's CNPJ. */
    static JsonObject fornecedor(StandIn s, JsonObject n) {
        for (JsonObject p : s.col("pessoas").all()) if (Auth.digitos(str(p, "pc_cpf_cnpj")).equals(str(n, "cnpj"))) return p;
        return null;
    }

    /** [{id, nome, nivel?}] of a collection, for pickers. */
    static JsonArray nomes(StandIn s, String col, String campo) {
        JsonArray a = new JsonArray();
        for (JsonObject x : s.col(col).all()) {
            JsonObject o = o("id", x.get("id"), "nome", str(x, campo));
            if (x.has("nivel")) o.add("nivel", x.get("nivel"));
            a.add(o);
        }
        return a;
    }

    static JsonObject ref(StandIn s, String col, String id) {
        return id.matches("\\d+") ? s.col(col).rows.get(Integer.parseInt(id)) : null;
    }

    static String tag(String xml, String t) {
        Matcher m = Pattern.compile("<" + t + "(\\s[^>]*)?>([^<]*)</" + t + ">").matcher(xml);
        return m.find() ? m.group(2).trim() : "";
    }

    static List<String> blocos(String xml, String t) {
        List<String> l = new ArrayList<>();
        Matcher m = Pattern.compile("<" + t + "[\\s>][\\s\\S]*?</" + t + ">").matcher(xml);
        while (m.find()) l.add(m.group());
        return l;
    }

    static String bloco(String xml, String t) {
        List<String> l = blocos(xml, t);
        return l.isEmpty() ? "" : l.get(0);
    }

    static BigDecimal dec(String v) {
        try {
            return new BigDecimal(v.trim());
        } catch (RuntimeException e) {
            return ZERO;
        }
    }

    static BigDecimal n(JsonObject o, String k) { return dec(str(o, k)); }

    static String str(JsonObject o, String k) { return StandIn.str(o, k); }

    static String agora() { return LocalDateTime.now().withNano(0).toString(); }

    /** A JSON object from key/value pairs (strings, numbers, booleans, JSON). */
    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof BigDecimal) o.addProperty((String) kv[i], ((BigDecimal) v).stripTrailingZeros().toPlainString());
            else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v instanceof Boolean) o.addProperty((String) kv[i], (Boolean) v);
            else o.addProperty((String) kv[i], String.valueOf(v));
        }
        return o;
    }
}
