/*
 * Checks the core helpers under Robolectric against the test server that TesteApp provides: pt-BR
 * number, money and date formatting in Fmt, request building in Api, default messages in ApiError,
 * session state in Session and Meta, and change polling in SyncManager. Each test sets up what it
 * needs first, such as the default time zone or the stored server URL. The date test restores the
 * zone in finally, so later tests see the original one. The sync test writes straight to the
 * server under chosen device ids and then calls SyncManager.pollNow, so every write moves the
 * cursor it asserts.
 */
package br.com.norrivel.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import br.com.norrivel.BuildConfig;
import br.com.norrivel.TesteApp;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import okio.Buffer;

public class CoreTest extends TesteApp {

    @Test
    public void fmtFormatsAndParsesPtBr() {
        // Input uses a dot as the decimal point. Output groups thousands with dots and always
        // shows two decimals, so 1234.5 becomes 1.234,50.
        assertEquals("R$ 1.234,50", Fmt.money("1234.5"));
        // Empty or non-numeric text becomes zero instead of failing.
        assertEquals("R$ 0,00", Fmt.money(""));
        assertEquals("R$ 0,00", Fmt.money("abc"));
        assertEquals("-R$ 3,00", Fmt.money(new BigDecimal("-3")));
        // 12.000 is read as twelve with a decimal dot, not as twelve thousand. 1234567.891 is
        // rounded to two places, giving ,89.
        assertEquals("12,00", Fmt.number("12.000"));
        assertEquals("1.234.567,89", Fmt.number("1234567.891"));
        // When a comma is present the dots are grouping, so 1.234,56 is 1234.56. compareTo is used
        // because BigDecimal.equals also compares scale.
        assertEquals(0, Fmt.parse("1.234,56").compareTo(new BigDecimal("1234.56")));
        // Without a comma the dot is taken as the decimal point.
        assertEquals(0, Fmt.parse("12.000").compareTo(new BigDecimal("12")));
        assertEquals(BigDecimal.ZERO, Fmt.parse(null));
        // fromInput turns typed pt-BR text into a plain decimal string: it drops the grouping dots
        // and turns the comma into a dot. Blank input gives an empty string.
        assertEquals("1234.56", Fmt.fromInput("1.234,56"));
        assertEquals("-3.5", Fmt.fromInput("-3,5"));
        assertEquals("", Fmt.fromInput(" "));
        // toInput goes the other way, for edit fields, with no grouping. Applying it twice must
        // give the same text.
        assertEquals("1234,50", Fmt.toInput("1234.50"));
        assertEquals("1234,50", Fmt.toInput(Fmt.toInput("1234.50")));
        assertEquals("", Fmt.toInput(""));
        // Takes the first letters of the first and last words. A blank name gives "?".
        assertEquals("MS", Fmt.initials("Maria da Silva"));
        assertEquals("?", Fmt.initials(" "));
        assertEquals("9299990001", Fmt.digits("(92) 9999-0001"));
        assertEquals("março", Fmt.mes(3));
        assertEquals("Dez", Fmt.mesCurto(12));
    }

    @Test
    public void fmtDatesInLocalTime() {
        TimeZone antes = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Manaus"));
        try {
            assertEquals("01/03/2025", Fmt.date("2025-03-01"));
            // A timestamp keeps its own calendar day even when it is late in the evening at
            // −04:00.
            assertEquals("01/03/2025", Fmt.date("2025-03-01T23:30:00-04:00"));
            assertEquals("", Fmt.date(""));
            // Text that is not a date is passed through unchanged.
            assertEquals("ontem", Fmt.date("ontem"));
            assertEquals("01/03/2025 10:05", Fmt.dateTime("2025-03-01T10:05"));
            // 14:05 UTC minus Manaus's four hours gives 10:05.
            assertEquals("01/03/2025 10:05", Fmt.dateTime("2025-03-01T14:05:00.123Z"));
            // 11:05 at −03:00 is 14:05 UTC, which is again 10:05 local.
            assertEquals("01/03/2025 10:05", Fmt.dateTime("2025-03-01T11:05:00-03:00"));
            assertEquals("01/03/2025", Fmt.dateTime("2025-03-01"));
            long ms = Fmt.millisUtc("2025-03-01T10:00");
            // millisUtc drops the time part. The result is a whole number of days, midnight UTC of
            // that day, which isoDate maps back.
            assertEquals(0, ms % 86_400_000L);
            assertEquals("2025-03-01", Fmt.isoDate(ms));
        } finally {
            TimeZone.setDefault(antes);
        }
    }

    @Test
    public void apiBuildsUrlQueryBodyAndHeaders() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        c.getSharedPreferences("norrivel_session", Context.MODE_PRIVATE).edit()
                .putString("server_url", server.url() + "//").commit();
        // The stored URL's trailing slashes are trimmed and the leading slash of the path is
        // optional. Spaces encode as +, empty parameters are left out and numbers are written as
        // text.
        assertEquals(server.url() + "/api/v1/x/?busca=a+b&page=2",
                Api.get("/x/").q("busca", "a b").q("vazio", "").q("page", 2).fullUrl());
        okhttp3.Request post = Api.post("x/").build();
        Buffer b = new Buffer();
        post.body().writeTo(b);
        // A POST with no body still sends an empty JSON object.
        assertEquals("{}", b.readUtf8());
        assertNull(post.header("Authorization"));
        assertEquals(Session.deviceId(), post.header("X-Device-Id"));
        assertNull(Api.get("x/").build().body());
        // Setting a field to null turns a JSON body into multipart form data.
        assertTrue(Api.put("x/").body(new JsonObject()).field("a", null).build().body().contentType().toString()
                .startsWith("multipart/form-data"));
        Session.login("tk", new JsonObject());
        assertEquals("Token tk", Api.get("x/").build().header("Authorization"));
        c.getSharedPreferences("norrivel_session", Context.MODE_PRIVATE).edit().remove("server_url").commit();
        // With no stored URL, Session falls back to the build-time server URL.
        assertEquals(BuildConfig.SERVER_URL, Session.serverUrl());
    }

    @Test
    public void apiErrorDefaultsPerStatus() {
        // With no body, each status gets a default Portuguese message.
        assertEquals("Registro não encontrado.", ApiError.from(404, null).detail);
        ApiError e401 = ApiError.from(401, Json.of("code", "token_invalido"));
        assertEquals("Sessão expirada. Faça login novamente.", e401.detail);
        assertTrue(e401.isSessionExpired());
        ApiError e503 = ApiError.from(503, new JsonObject());
        // When the body has no code, one is made from the status.
        assertEquals("http_503", e503.code);
        assertEquals("Erro no servidor. Tente novamente em instantes.", e503.detail);
        // An empty detail counts as missing, so the generic text with the status number is used.
        assertEquals("Não foi possível concluir a operação (erro 422).", ApiError.from(422, Json.of("detail", "")).detail);
        // A detail sent by the server wins over the defaults, and license_required is told apart
        // from session expiry.
        ApiError lic = ApiError.from(403, Json.of("detail", "Sem licença", "code", "license_required"));
        assertTrue(lic.isLicenseRequired());
        assertFalse(lic.isSessionExpired());
        assertEquals("Sem licença", lic.detail);
    }

    @Test
    public void sessionReadsMeAndLogoutForgetsMeta() {
        entrar();
        assertTrue(Session.pode("agenda.editar"));
        assertFalse(Session.pode("admin.tudo"));
        assertTrue(Session.modulo("veiculos"));
        Meta.get(null, d -> { });
        esperar();
        // campo reads Meta's private cache by reflection. Logout must clear it so the next user
        // loads fresh metadata.
        assertTrue(campo(Meta.class, "cache") != null);
        Session.logout();
        assertNull(campo(Meta.class, "cache"));
        assertFalse(Session.modulo("veiculos"));
    }

    @Test
    public void syncBootstrapsCursorAndReportsOnlyOtherDevicesWantedChanges() throws Exception {
        Session.login(server.token(1), new JsonObject());
        List<Set<String>> avisos = new ArrayList<>();
        SyncManager.register(new SyncManager.Listener() {
            @Override public Set<String> syncEntities() { return SyncManager.set("bank_account"); }
            @Override public void onRemoteChange(Set<String> changed) { avisos.add(changed); }
        });
        // The first poll only moves the cursor to the latest change (1) and reports nothing
        // written before it.
        escrever("contas-bancarias/", "outro");
        SyncManager.pollNow();
        esperar();
        assertEquals(1, Session.syncCursor());
        assertTrue(avisos.isEmpty());
        // After two more writes the cursor is at 3, yet nothing is reported: one write came from
        // this device and the other touched an entity the listener does not want.
        escrever("contas-bancarias/", Session.deviceId());
        escrever("tipos/", "outro");
        SyncManager.pollNow();
        esperar();
        assertEquals(3, Session.syncCursor());
        assertTrue(avisos.isEmpty());
        // This write comes from another device and touches the wanted entity, so it is the one
        // reported.
        escrever("contas-bancarias/", "outro");
        SyncManager.pollNow();
        esperar();
        assertEquals(SyncManager.set("bank_account"), avisos.get(0));
    }

    /**
     * Posts through a new OkHttp client rather than Api, so X-Device-Id can name any device.
     */
    private void escrever(String caminho, String aparelho) throws Exception {
        new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(server.url() + "/api/v1/" + caminho)
                .header("Authorization", "Token " + server.token(1)).header("X-Device-Id", aparelho)
                .post(okhttp3.RequestBody.create("{}", okhttp3.MediaType.get("application/json"))).build())
                .execute().close();
    }
}
