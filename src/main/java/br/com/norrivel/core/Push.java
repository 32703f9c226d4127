/*
 * Registers the device's push token on the server, but only while a session exists; the request
 * runs silently and its answer is ignored.
 */
package br.com.norrivel.core;

/** Registro do token de push (FCM) do aparelho no servidor, para o usuario logado. */
public final class Push {

    private Push() {}

    /** Envia o token com a sessao atual; sem sessao nao ha para quem registrar. */
    public static void enviarToken(String token) {
        if (!Session.loggedIn()) return;
        Api.post("notificacoes/token/").body(Json.of("token", token, "plataforma", "android"))
                .silent().go(null, d -> { });
    }
}
