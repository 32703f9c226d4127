/*
 * Carries one failed API call as status, code, message and raw JSON, built by Api either for a
 * missing response (status 0) or from an HTTP error reply. The predicates let callers branch on
 * the kind of failure without comparing strings themselves.
 */
package br.com.norrivel.core;

import com.google.gson.JsonObject;

import java.io.IOException;

/** Um erro da API: código HTTP (0 = sem resposta) + "detail" já em português + corpo JSON bruto. */
public class ApiError {
    public final int status;
    public final String code;   // ex.: not_authenticated / license_required / network / invalid_url / http_XXX
    public final String detail; // mensagem amigável (pt-BR), do servidor ou padrão
    public final JsonObject data;

    public ApiError(int status, String code, String detail) {
        this(status, code, detail, new JsonObject());
    }

    /**
     * A null code becomes "" and null data an empty object, so callers can read both without null
     * checks.
     */
    public ApiError(int status, String code, String detail, JsonObject data) {
        this.status = status;
        this.code = code == null ? "" : code;
        this.detail = detail;
        this.data = data == null ? new JsonObject() : data;
    }

    static ApiError network(IOException e) {
        return new ApiError(0, "network", "Sem conexão com o servidor. Verifique sua conexão com a internet.");
    }

    /**
     * Server-given detail and code win. When they are missing, defaults come from the status: a
     * bare 404 gives "Registro não encontrado." and code http_404, and a 401 gives code
     * not_authenticated. An empty detail is replaced, but an empty code is kept.
     */
    static ApiError from(int status, JsonObject data) {
        String detail = data != null ? Json.str(data, "detail", null) : null;
        String code = data != null ? Json.str(data, "code", null) : null;

        if (detail == null || detail.isEmpty()) {
            if (status == 404) detail = "Registro não encontrado.";
            else if (status == 401) detail = "Sessão expirada. Faça login novamente.";
            else if (status >= 500) detail = "Erro no servidor. Tente novamente em instantes.";
            else detail = "Não foi possível concluir a operação (erro " + status + ").";
        }
        if (code == null) {
            if (status == 401) code = "not_authenticated";
            else code = "http_" + status;
        }
        return new ApiError(status, code, detail, data);
    }

    public boolean isNetwork() { return "network".equals(code); }
    /**
     * Either condition counts, so a 403 carrying code not_authenticated is treated as an expired
     * session too.
     */
    public boolean isSessionExpired() {
        return status == 401 || "not_authenticated".equals(code);
    }
    public boolean isLicenseRequired() { return "license_required".equals(code); }
}
