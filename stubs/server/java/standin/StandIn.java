/*
 * Backend stand-in: a small in-memory HTTP server that plays the app's REST backend
 * (<server>/api/v1/..., token auth), which is not part of this project. It is not the real
 * backend: it keeps records in memory, filled from seed.json, serves generic CRUD for every
 * plain path and computes the few routes whose shape differs. It is also the licence server and
 * billing, and always refuses. See README.md and ../shared/stand-in.md.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandIn {

    /** A request as the routes see it. */
    public static final class Req {
        public String method, path, device = "", token = "";
        public final Map<String, String> query = new LinkedHashMap<>();
        public final Map<String, String> params = new HashMap<>();
        public JsonObject body = new JsonObject();
        public final Map<String, Arquivo> files = new HashMap<>();
        public JsonObject user;

        public String q(String k) { return query.getOrDefault(k, ""); }
        public String p(String k) { return params.get(k); }
        public int id() { return Integer.parseInt(params.get("id")); }
        public String s(String k) { return str(body, k); }
    }

    /** An uploaded or downloadable file. */
    public static final class Arquivo {
        public final String nome, tipo;
        public final byte[] bytes;

        public Arquivo(String nome, String tipo, byte[] bytes) { this.nome = nome; this.tipo = tipo; this.bytes = bytes; }
    }

    /** Ends a route with an error reply {"detail", "code"}. */
    public static final class Falha extends RuntimeException {
        final int status;
        final JsonObject corpo;

        public Falha(int status, String code, String detail) {
            super(detail);
            this.status = status;
            corpo = new JsonObject();
            corpo.addProperty("detail", detail);
            corpo.addProperty("code", code);
        }
    }

    public interface Rota { Object on(Req r); }

    private static final class Entrada {
        final String metodo;
        final Pattern padrao;
        final List<String> nomes;
        final Rota rota;

        Entrada(String metodo, Pattern padrao, List<String> nomes, Rota rota) {
            this.metodo = metodo; this.padrao = padrao; this.nomes = nomes; this.rota = rota;
        }
    }

    /** One collection of records, ids from 1. */
    public static final class Col {
        public final Map<Integer, JsonObject> rows = new LinkedHashMap<>();
        int next = 1;

        public JsonObject add(JsonObject o) {
            int id = o.has("id") ? o.get("id").getAsInt() : next;
            next = Math.max(next, id + 1);
            o.addProperty("id", id);
            rows.put(id, o);
            return o;
        }

        public JsonObject get(int id) {
            JsonObject o = rows.get(id);
            if (o == null) throw new Falha(404, "not_found", "Registro não encontrado.");
            return o;
        }

        public List<JsonObject> all() { return new ArrayList<>(rows.values()); }
    }

    private HttpServer http;
    private final List<Entrada> rotas = new ArrayList<>();
    public final Map<String, Col> cols = new HashMap<>();
    public final Map<String, Integer> tokens = new HashMap<>();
    /** Today for the finance routes; a test may move it. */
    public Clock relogio = Clock.systemDefaultZone();
    /** Reference lists of meta/ from the seed files. */
    public final JsonObject meta = new JsonObject();
    private final Map<String, String> entidades = new HashMap<>();
    private final List<String[]> mudancas = new ArrayList<>();
    private final Map<String, Falha> falhas = new HashMap<>();

    public StandIn() {
        semear("seed.json");
        Auth.rotas(this);
        Conta.rotas(this);
        Estoque.rotas(this);
        Servicos.rotas(this);
        Veiculos.rotas(this);
        Financeiro.rotas(this);
        Cadastros.rotas(this);
        Crm.rotas(this);
    }

    /**
     * Loads a seed file beside this class: its "colecoes" into the store, "entidades"
     * (collection to sync entity name) and "meta" lists; returns the whole file for other keys.
     */
    public JsonObject semear(String recurso) {
        JsonObject seed = JsonParser.parseReader(new InputStreamReader(
                StandIn.class.getResourceAsStream(recurso), StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : objeto(seed, "colecoes").entrySet()) {
            Col c = col(e.getKey());
            for (JsonElement r : e.getValue().getAsJsonArray()) c.add(r.getAsJsonObject().deepCopy());
        }
        for (Map.Entry<String, JsonElement> e : objeto(seed, "entidades").entrySet()) {
            entidades.put(e.getKey(), e.getValue().getAsString());
        }
        for (Map.Entry<String, JsonElement> e : objeto(seed, "meta").entrySet()) meta.add(e.getKey(), e.getValue());
        return seed;
    }

    private static JsonObject objeto(JsonObject o, String k) {
        return o.has(k) ? o.getAsJsonObject(k) : new JsonObject();
    }

    /** Starts on 127.0.0.1 at a free port and returns the base URL the app should use. */
    public String start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::atender);
        http.start();
        return url();
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { if (http != null) http.stop(0); }

    public Col col(String nome) { return cols.computeIfAbsent(nome, k -> new Col()); }

    /** Registers a route; {name} segments become params. Routes added later win. */
    public void rota(String metodo, String caminho, Rota r) {
        List<String> nomes = new ArrayList<>();
        Matcher m = Pattern.compile("\\{(\\w+)}").matcher(caminho);
        while (m.find()) nomes.add(m.group(1));
        rotas.add(0, new Entrada(metodo, Pattern.compile(caminho.replaceAll("\\{\\w+}", "([^/]+)")), nomes, r));
    }

    /** Test hook: the next request to this path answers this error. */
    public void falha(String caminho, int status, String code, String detail) {
        falhas.put(caminho, new Falha(status, code, detail));
    }

    /** Appends a change of this entity to the sync log. */
    public void mudou(String entidade, Req r) { mudancas.add(new String[]{entidade, r.device}); }

    public String token(int userId) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, userId);
        return t;
    }

    private void atender(HttpExchange ex) throws IOException {
        int status = 200;
        Object out;
        Req r = new Req();
        try {
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getRawPath().replaceFirst("^/api/v1/", "");
            r.path = URLDecoder.decode(r.path, "UTF-8");
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                String[] p = kv.split("=", 2);
                r.query.put(URLDecoder.decode(p[0], "UTF-8"), p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
            }
            r.device = ex.getRequestHeaders().getFirst("X-Device-Id") == null ? "" : ex.getRequestHeaders().getFirst("X-Device-Id");
            lerCorpo(ex, r);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.startsWith("Token ")) r.token = auth.substring(6);
            Integer uid = tokens.get(r.token);
            if (uid != null) r.user = col("usuarios").rows.get(uid);
            Falha f = falhas.remove(r.path);
            if (f != null) throw f;
            if (r.user == null && !r.path.startsWith("auth/login/") && !r.path.startsWith("auth/cadastro/")) {
                throw new Falha(401, "not_authenticated", "Sessão expirada. Faça login novamente.");
            }
            synchronized (this) { out = rotear(r); }
        } catch (Falha f) {
            status = f.status;
            out = f.corpo;
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = erro("Erro no servidor: " + e);
        }
        byte[] bytes;
        String tipo = "application/json; charset=utf-8";
        if (out instanceof Arquivo) {
            bytes = ((Arquivo) out).bytes;
            tipo = ((Arquivo) out).tipo;
        } else {
            bytes = (out == null ? "" : out.toString()).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private static JsonObject erro(String detail) {
        JsonObject o = new JsonObject();
        o.addProperty("detail", detail);
        return o;
    }

    private Object rotear(Req r) {
        for (Entrada e : rotas) {
            if (!e.metodo.equals(r.method)) continue;
            Matcher m = e.padrao.matcher(r.path);
            if (!m.matches()) continue;
            for (int i = 0; i < e.nomes.size(); i++) r.params.put(e.nomes.get(i), m.group(i + 1));
            return e.rota.on(r);
        }
        return crud(r);
    }

    /** Generic CRUD: {col}/ lists and creates, {col}/{id}/ reads, updates and deletes. */
    Object crud(Req r) {
        Matcher m = Pattern.compile("(.+)/(\\d+)/").matcher(r.path);
        if (m.matches()) {
            String nome = m.group(1);
            Col c = col(nome);
            int id = Integer.parseInt(m.group(2));
            JsonObject o = c.get(id);
            switch (r.method) {
                case "GET": return o;
                case "PUT":
                case "PATCH":
                    for (Map.Entry<String, JsonElement> e : r.body.entrySet()) if (!e.getKey().equals("id")) o.add(e.getKey(), e.getValue());
                    guardarArquivos(nome, o, r);
                    mudou(entidade(nome), r);
                    return o;
                case "DELETE":
                    c.rows.remove(id);
                    mudou(entidade(nome), r);
                    return new JsonObject();
                default: throw new Falha(405, "method_not_allowed", "Método não permitido.");
            }
        }
        String nome = r.path.replaceFirst("/$", "");
        if (r.method.equals("GET")) return lista(r, filtrar(r, col(nome).all()));
        if (r.method.equals("POST")) {
            JsonObject o = r.body.deepCopy();
            o.remove("id");
            col(nome).add(o);
            guardarArquivos(nome, o, r);
            mudou(entidade(nome), r);
            return o;
        }
        throw new Falha(404, "not_found", "Registro não encontrado.");
    }

    /** Uploaded files are kept under "<col>/<id>/<field>" and the record gets the file name. */
    private void guardarArquivos(String nome, JsonObject o, Req r) {
        for (Map.Entry<String, Arquivo> f : r.files.entrySet()) {
            arquivos.put(nome + "/" + o.get("id").getAsInt() + "/" + f.getKey(), f.getValue());
            o.addProperty(f.getKey(), f.getValue().nome);
        }
    }

    public final Map<String, Arquivo> arquivos = new HashMap<>();

    public String entidade(String col) { return entidades.getOrDefault(col, col); }

    /** Filters by every query key that the records carry, and by busca/q over their texts. */
    public List<JsonObject> filtrar(Req r, List<JsonObject> rows) {
        List<JsonObject> out = new ArrayList<>();
        String busca = (r.q("busca") + r.q("q")).toLowerCase(Locale.ROOT);
        linha:
        for (JsonObject o : rows) {
            for (Map.Entry<String, String> q : r.query.entrySet()) {
                if (o.has(q.getKey()) && !q.getValue().isEmpty() && !q.getValue().equals(str(o, q.getKey()))) continue linha;
            }
            if (!busca.isEmpty() && !o.toString().toLowerCase(Locale.ROOT).contains(busca)) continue;
            out.add(o);
        }
        return out;
    }

    /** {results, page, num_pages, count}, honouring page and page_size. */
    public JsonObject lista(Req r, List<JsonObject> rows) {
        int size = r.q("page_size").isEmpty() ? 20 : Integer.parseInt(r.q("page_size"));
        int page = r.q("page").isEmpty() ? 1 : Integer.parseInt(r.q("page"));
        int pages = Math.max(1, (rows.size() + size - 1) / size);
        JsonArray res = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(rows.size(), page * size); i++) res.add(rows.get(i));
        JsonObject o = new JsonObject();
        o.add("results", res);
        o.addProperty("page", page);
        o.addProperty("num_pages", pages);
        o.addProperty("count", rows.size());
        return o;
    }

    /** sync/changes/: the log after the cursor; own = written with the same X-Device-Id. */
    JsonObject mudancas(Req r) {
        JsonObject o = new JsonObject();
        JsonArray lista = new JsonArray();
        if (!r.q("since").isEmpty()) {
            for (int i = Integer.parseInt(r.q("since")); i < mudancas.size(); i++) {
                JsonObject c = new JsonObject();
                c.addProperty("entity", mudancas.get(i)[0]);
                c.addProperty("own", mudancas.get(i)[1].equals(r.device));
                lista.add(c);
            }
        }
        o.addProperty("cursor", mudancas.size());
        o.addProperty("reset", false);
        o.addProperty("has_more", false);
        o.add("changes", lista);
        return o;
    }

    private void lerCorpo(HttpExchange ex, Req r) throws IOException {
        byte[] dados = ler(ex.getRequestBody());
        String tipo = ex.getRequestHeaders().getFirst("Content-Type");
        if (dados.length == 0 || tipo == null) return;
        if (tipo.startsWith("multipart/form-data")) {
            multipart(dados, "--" + tipo.replaceFirst(".*boundary=", ""), r);
        } else {
            JsonElement e = JsonParser.parseString(new String(dados, StandardCharsets.UTF_8));
            if (e.isJsonObject()) r.body = e.getAsJsonObject();
        }
    }

    private static void multipart(byte[] dados, String limite, Req r) {
        String texto = new String(dados, StandardCharsets.ISO_8859_1);
        for (String parte : texto.split(Pattern.quote(limite))) {
            int fim = parte.indexOf("\r\n\r\n");
            if (fim < 0) continue;
            String cab = parte.substring(0, fim);
            String valor = parte.substring(fim + 4, Math.max(fim + 4, parte.length() - 2));
            Matcher nome = Pattern.compile("name=\"([^\"]*)\"").matcher(cab);
            if (!nome.find()) continue;
            Matcher arq = Pattern.compile("filename=\"([^\"]*)\"").matcher(cab);
            Matcher ct = Pattern.compile("Content-Type: *([^\\r\\n]+)", Pattern.CASE_INSENSITIVE).matcher(cab);
            if (arq.find()) {
                r.files.put(nome.group(1), new Arquivo(arq.group(1), ct.find() ? ct.group(1) : "application/octet-stream",
                        valor.getBytes(StandardCharsets.ISO_8859_1)));
            } else {
                r.body.addProperty(nome.group(1), new String(valor.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] ler(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
        return b.toByteArray();
    }

    public static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** A minimal valid one-page PDF whose text is the given lines. */
    public static Arquivo pdf(String nome, String... linhas) {
        StringBuilder t = new StringBuilder("BT /F1 11 Tf 40 800 Td 14 TL");
        for (String l : linhas) t.append(" (").append(l.replaceAll("[()\\\\]", "")).append(") '");
        t.append(" ET");
        String[] objs = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + t.length() + " >>\nstream\n" + t + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> pos = new ArrayList<>();
        for (int i = 0; i < objs.length; i++) {
            pos.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int p : pos) pdf.append(String.format(Locale.ROOT, "%010d 00000 n \n", p));
        pdf.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return new Arquivo(nome, "application/pdf", pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
    }
}
