/*
 * UI tests for the service-scheduling screens: the appointment detail, the booking form, the day
 * view, the client list with history, and professionals. Before each test the static agenda meta
 * is cleared and one client is added to the in-memory "pessoas" collection. ag then adds
 * appointments for that client with professional "1" and services 1 and 2. It returns the live
 * row, so a test can change fields before the screen loads and later read what the screen wrote.
 * abrirAg chains ag, login and opening the detail fragment; tests then act by visible labels and
 * assert on rows, intents and downloaded files.
 */
package br.com.norrivel.ui.servicos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.widget.TextView;

import br.com.norrivel.R;
import br.com.norrivel.TesteApp;
import br.com.norrivel.core.Fmt;
import br.com.norrivel.ui.base.UI;
import br.com.norrivel.ui.vendas.VendaFragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;

@Config(qualifiers = "h2000dp")
public class AgendaTest extends TesteApp {

    /**
     * Id the server gave the seeded client. It is stored as cliente_id on every appointment, and
     * later checks compare saved sales and bookings against it.
     */
    private String carlos;

    @Before
    public void dados() throws Exception {
        ServicosTest.zerarEstaticos();
        // add returns the stored row, and its server-assigned "id" is read back as a string.
        carlos = StandIn.str(server.col("pessoas").add(json("{pc_name:'Carlos Lima',pc_phone:'(92) 97777-0003',"
                + "pc_email:'carlos@cliente.example',pc_whatsapp:'(92) 97777-0003'}")), "id");
    }

    /**
     * Gson's parser accepts the unquoted keys and single-quoted values these fixtures are written
     * in.
     */
    private static JsonObject json(String s) { return JsonParser.parseString(s).getAsJsonObject(); }

    /** An appointment of Carlos with João (Corte + Barba, 60 min) on Monday 10/06/2030 at this hour. */
    private JsonObject ag(String hora, String status) {
        // Services 1 and 2 add up to 60 minutes, as the detail shows a one-hour span (for example
        // "09:00 às 10:00"). The history starts with a single "Agendado" entry.
        JsonObject a = server.col("agendamentos").add(json("{cliente_id:'" + carlos + "',cliente_nome:'Carlos Lima',"
                + "cliente_telefone:'(92) 97777-0003',cliente_whatsapp:true,cliente_email:'carlos@cliente.example',"
                + "profissional_id:'1',data:'2030-06-10',servicos:[1,2],criado_por:'Ana Souza',criado_em:'2030-06-01T10:00:00',"
                + "historico:[{acao:'Agendado',quando:'2030-06-01T10:00:00',usuario:'Ana Souza',detalhe:''}]}"));
        a.addProperty("hora", hora);
        a.addProperty("status", status);
        // numero copies the id, so the detail title follows insertion order: a second ag call in
        // the same test shows as "Agendamento nº 2".
        a.addProperty("numero", StandIn.str(a, "id"));
        return a;
    }

    private JsonObject abrirAg(String status) {
        // The row is created before login and opening, so the detail fragment finds it when it
        // loads.
        JsonObject a = ag("09:00", status);
        entrar();
        abrir(AgendamentoFragment.of(StandIn.str(a, "id")));
        return a;
    }

    private String valor(String rotulo) {
        // Reads the text of a labelled form field, which is how tests check what the form
        // prefilled.
        return campoForm(rotulo).getEditText().getText().toString();
    }

    @Test
    public void sv19_viewAppointment() {
        // An earlier missed appointment for the same client becomes row 1. That makes the opened
        // one nº 2, and the no-show warning counts one.
        ag("08:00", "FALTOU");
        abrirAg("AGENDADO");
        ve("Agendamento nº 2");
        ve("Segunda, 10/06/2030 · 09:00 às 10:00");
        ve("Corte de cabelo, Barba · R$ 80,00");
        ve("João Barbeiro");
        ve("(92) 97777-0003 (WhatsApp)");
        ve("Este cliente já faltou 1 vez(es).");
        ve("01/06/2030 10:00 · Ana Souza");
    }

    @Test
    public void sv20_sv21_sv22_confirmStartConclude() {
        // Walks AGENDADO → CONFIRMADO → ATENDIMENTO → CONCLUIDO. Each step hides the button that
        // led to it, and a no-show can no longer be marked once service has started.
        JsonObject a = abrirAg("AGENDADO");
        toca("Confirmar presença");
        ve("Situação alterada: Confirmado.");
        naoVe("Confirmar presença");
        assertEquals("CONFIRMADO", StandIn.str(a, "status"));
        toca("Iniciar atendimento");
        ve("Em atendimento");
        assertEquals("ATENDIMENTO", StandIn.str(a, "status"));
        naoVe("Cliente faltou");
        toca("Concluir");
        ve("Concluído");
        naoVe("Concluir");
        assertEquals("CONCLUIDO", StandIn.str(a, "status"));
    }

    @Test
    public void sv23_sv24_noShowThenReopen() {
        JsonObject a = abrirAg("CONFIRMADO");
        toca("Cliente faltou");
        // The first tap opens a confirmation; this second label confirms the no-show.
        toca("Marcar falta");
        ve("Faltou");
        ve("Este cliente já faltou 1 vez(es).");
        assertEquals("FALTOU", StandIn.str(a, "status"));
        toca("Reabrir");
        // The confirm button repeats the action's label, so the second tap commits the reopen back
        // to AGENDADO.
        toca("Reabrir");
        ve("Situação alterada: Agendado.");
        ve("Confirmar presença");
        assertEquals("AGENDADO", StandIn.str(a, "status"));
    }

    @Test
    public void sv25_sv34_editAndReschedule() {
        JsonObject a = abrirAg("AGENDADO");
        toca("Editar / remarcar");
        assertEquals("Carlos Lima", valor("Nome do cliente"));
        ve("Serviços: Corte de cabelo, Barba (60 min)");
        // Moving the hour to 14:00 keeps the 60-minute length, so the detail then reads "14:00 às
        // 15:00".
        digita("Hora", "14:00");
        digita("Observações", "Chega de moto");
        toca("Salvar agendamento");
        ve("Agendamento gravado.");
        ve("Segunda, 10/06/2030 · 14:00 às 15:00");
        ve("Chega de moto");
        assertEquals("14:00", StandIn.str(a, "hora"));
        // Editing updates the existing row rather than adding a second appointment.
        assertEquals(1, server.col("agendamentos").rows.size());
    }

    @Test
    public void sv26_sv29_cancelWithReasonThenWhatsApp() {
        JsonObject a = abrirAg("AGENDADO");
        toca("Cancelar agendamento");
        digita("Motivo", "Viagem");
        // The dialog's confirm button shares the action's label, so this second tap cancels with
        // the typed reason.
        toca("Cancelar agendamento");
        ve("Situação alterada: Cancelado.");
        toca("Abrir WhatsApp");
        Intent i = saiu();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The link targets the client's WhatsApp number, and the message has to say the booking
        // was cancelled.
        assertTrue(i.getDataString(), i.getDataString().startsWith("https://wa.me/5592977770003?text="));
        assertTrue(i.getData().getQueryParameter("text").contains("foi cancelado"));
        assertEquals("CANCELADO", StandIn.str(a, "status"));
        assertEquals("Viagem", StandIn.str(a, "motivo"));
        ve("Viagem");
        // After cancelling, the WhatsApp action switches to the cancellation notice and the cancel
        // action disappears.
        ve("WhatsApp: avisar cancelamento");
        naoVe("Cancelar agendamento");
    }

    @Test
    public void sv27_sv28_whatsAppConfirmationAndReminder() {
        JsonObject a = abrirAg("AGENDADO");
        toca("WhatsApp: confirmação");
        // The confirmation message opens with a greeting to the client and the booking's date and
        // time.
        assertTrue(saiu().getData().getQueryParameter("text").startsWith("Olá, Carlos Lima! Confirmamos seu agendamento em 10/06/2030 às 09:00"));
        toca("WhatsApp: lembrete");
        assertTrue(saiu().getData().getQueryParameter("text").contains("Lembrete"));
        naoVe("WhatsApp não enviado");
        // Sending the reminder marks lembrete_whatsapp on the row, which removes the "WhatsApp não
        // enviado" status.
        assertTrue(a.has("lembrete_whatsapp"));
    }

    @Test
    public void sv30_resendEmail() {
        JsonObject a = abrirAg("AGENDADO");
        // A new booking starts with both e-mail and WhatsApp unsent.
        ve("e-mail não enviado · WhatsApp não enviado");
        toca("Reenviar e-mail");
        ve("E-mail enviado para carlos@cliente.example.");
        naoVe("e-mail não enviado");
        assertTrue(a.has("lembrete_email"));
    }

    @Test
    public void sv31_appointmentPdf() throws Exception {
        abrirAg("AGENDADO");
        acao("PDF do agendamento");
        Intent i = saiu();
        assertEquals("application/pdf", i.getType());
        // The PDF is named after the appointment number, and its text lists the services; the word
        // is unaccented there.
        assertTrue(ServicosTest.baixado("agendamento-1.pdf").contains("Servicos: Corte de cabelo, Barba"));
    }

    @Test
    public void sv32_saleFromAppointment() {
        JsonObject a = abrirAg("CONCLUIDO");
        // A concluded appointment still offers reopening until a sale is generated from it.
        ve("Reabrir");
        toca("Gerar venda");
        assertTrue(atual() instanceof VendaFragment);
        ve("Corte de cabelo");
        // The sale form is prefilled with both services, and their 50 and 30 add up to the 80
        // total.
        ve("R$ 30,00");
        ve("R$ 80,00");
        toca("Salvar venda");
        ve("Venda nº 1 gravada.");
        ve("nº 1");
        naoVe("Gerar venda");
        naoVe("Reabrir");
        // The new sale is row 1. Its second item (index 1) is the 30.00 service, and the
        // appointment keeps the sale's id in venda_id.
        JsonObject v = server.col("vendas").get(1);
        assertEquals("80.00", StandIn.str(v, "total"));
        assertEquals(carlos, StandIn.str(v, "cliente_id"));
        assertEquals("1", StandIn.str(v, "profissional_id"));
        assertEquals("30.00", StandIn.str(v.getAsJsonArray("itens").get(1).getAsJsonObject(), "preco"));
        assertEquals("1", StandIn.str(a, "venda_id"));
    }

    @Test
    public void sv33_sv36_newAppointmentWithQuickClient() {
        entrar();
        // Opens the form with a date, an hour and an empty professional id; the form still fills
        // in the seeded professional.
        abrir(AgendamentoFormFragment.novo("2030-06-10", "10:00", ""));
        assertEquals("João Barbeiro", valor("Profissional"));
        digita("Nome do cliente", "Paula Dias");
        digita("Telefone", "(92) 96666-0005");
        toca("Escolher serviços");
        toca("Corte de cabelo · 30 min · R$ 50,00");
        toca("Barba · 30 min · R$ 30,00");
        toca("OK");
        ve("Serviços: Corte de cabelo, Barba (60 min)");
        toca("Salvar agendamento");
        ve("Agendamento gravado.");
        assertTrue(atual() instanceof AgendamentoFragment);
        ve("Paula Dias");
        ve("Segunda, 10/06/2030 · 10:00 às 11:00");
        JsonObject a = server.col("agendamentos").get(1);
        assertEquals("[1,2]", a.get("servicos").toString());
        // The typed quick client is created in "pessoas", and the appointment's cliente_id points
        // at that new row.
        assertEquals("Paula Dias", StandIn.str(server.col("pessoas").get(Integer.parseInt(StandIn.str(a, "cliente_id"))), "pc_name"));
    }

    @Test
    public void sv35_findClientInContacts() {
        entrar();
        abrir(AgendamentoFormFragment.novo("2030-06-10", "10:00", ""));
        toca("Buscar nos contatos");
        digita("Nome ou telefone", "carlos");
        toca("Buscar");
        toca("Carlos Lima · (92) 97777-0003");
        assertEquals("Carlos Lima", valor("Nome do cliente"));
        assertEquals("carlos@cliente.example", valor("E-mail"));
        toca("Salvar agendamento");
        ve("Agendamento gravado. O cliente recebe a confirmação por e-mail.");
        assertEquals(carlos, StandIn.str(server.col("agendamentos").get(1), "cliente_id"));
        // Picking a found contact reuses its id, so "pessoas" still holds only the seeded client.
        assertEquals(1, server.col("pessoas").rows.size());
    }

    @Test
    public void sv37_pickFreeSlot() {
        ag("08:00", "AGENDADO");
        entrar();
        abrir(AgendamentoFormFragment.novo("2030-06-10", "", "1"));
        toca("Ver horários livres");
        // The 60-minute booking at 08:00 occupies 08:00–10:00's first hour, so 08:30 overlaps and
        // is not offered, while 09:00 is free.
        naoVe("08:30");
        toca("09:00");
        assertEquals("09:00", valor("Hora"));
    }

    @Test
    public void sv38_saveDespiteWarnings() {
        ag("09:00", "AGENDADO");
        entrar();
        // "9:30" falls inside the 09:00 booking. The first save only warns and writes nothing;
        // "Gravar mesmo assim" then stores row 2 with the hour exactly as typed.
        abrir(AgendamentoFormFragment.novo("2030-06-10", "9:30", "1"));
        digita("Nome do cliente", "Paula Dias");
        digita("Telefone", "(92) 96666-0005");
        toca("Salvar agendamento");
        ve("Conflito com o agendamento nº 1 (Carlos Lima) às 09:00.");
        assertEquals(1, server.col("agendamentos").rows.size());
        toca("Gravar mesmo assim");
        ve("Agendamento gravado.");
        assertEquals("9:30", StandIn.str(server.col("agendamentos").get(2), "hora"));
    }

    @Test
    public void sv39_sv40_sv41_clientsAndHistory() {
        ag("09:00", "AGENDADO");
        // A concluded appointment moved to a past date, so it shows in the history instead of as
        // the next booking.
        ag("09:00", "CONCLUIDO").addProperty("data", "2024-05-02");
        JsonObject paula = server.col("pessoas").add(json("{pc_name:'Paula Dias',pc_phone:'(92) 96666-0005'}"));
        // The no-show is reassigned to a second client. That leaves the seeded client with two
        // bookings, and the list shows the second client's single no-show.
        ag("11:00", "FALTOU").addProperty("cliente_id", StandIn.str(paula, "id"));
        entrar();
        abrir(new ClientesAgendaFragment());
        ve("(92) 97777-0003 · próximo 10/06/2030 09:00");
        ve("2 agend.");
        ve("1 falta(s)");
        digita("Buscar cliente", "carlos");
        passar(400);
        naoVe("Paula Dias");
        toca("Carlos Lima");
        ve("carlos@cliente.example");
        ve("02/05/2024 · Corte de cabelo · Barba · João Barbeiro");
        // Tapping the history row opens the detail of that past appointment, which is nº 2.
        toca("02/05/2024 · Corte de cabelo · Barba · João Barbeiro");
        assertTrue(atual() instanceof AgendamentoFragment);
        ve("Agendamento nº 2");
    }

    @Test
    public void sv42_sv43_listAndDeleteProfessional() {
        entrar();
        abrir(new ProfissionaisFragment());
        ve("Sem login · Corte de cabelo, Barba");
        toca("João Barbeiro");
        toca("Excluir");
        // The second tap confirms the deletion, after which the list is empty.
        toca("Excluir");
        ve("Profissional excluído.");
        ve("Nenhum profissional cadastrado.");
        assertTrue(server.col("agendamentos/profissionais").rows.isEmpty());
    }

    @Test
    public void sv44_sv46_sv47_createProfessionalWithServicesAndHours() {
        entrar();
        abrir(new ProfissionaisFragment());
        toca("Novo profissional");
        digita("Nome", "Maria Cabeleireira");
        // Picks the linked system user from a dropdown by its label.
        escolhe("Usuário do sistema", "Ana Souza (52998224725)");
        toca("Serviços que atende");
        toca("Barba");
        toca("OK");
        ve("Atende: Barba");
        toca("08:00");
        // Tapping the shift's start time opens a TimePickerDialog. It is fetched from the shadow,
        // set to 09:30 and confirmed, and esperar lets the form redraw.
        TimePickerDialog relogio = (TimePickerDialog) ShadowDialog.getLatestDialog();
        relogio.updateTime(9, 30);
        relogio.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar();
        ve("09:30");
        toca("Salvar");
        ve("Profissional cadastrado.");
        ve("Login: 52998224725 · Barba");
        JsonObject p = server.col("agendamentos/profissionais").get(2);
        assertEquals("[2]", p.get("servicos").toString());
        // Hours are stored per key as [start, end] pairs. Only the first start changed; the rest
        // keep their defaults of 12:00 and 13:00–18:00.
        assertEquals("[[\"09:30\",\"12:00\"],[\"13:00\",\"18:00\"]]", p.getAsJsonObject("horarios").get("0").toString());
        // The chosen system user is saved as user_id "1".
        assertEquals("1", StandIn.str(p, "user_id"));
    }

    @Test
    public void sv45_editProfessional() {
        entrar();
        abrir(new ProfissionaisFragment());
        toca("João Barbeiro");
        toca("Editar");
        ve("Atende: Corte de cabelo, Barba");
        digita("Nome", "João Silva");
        toca("Salvar");
        ve("Profissional atualizado.");
        ve("João Silva");
        assertEquals("João Silva", StandIn.str(server.col("agendamentos/profissionais").get(1), "prof_nome"));
    }

    /** The day view: today's rows open the detail; "Novo" opens the form on the shown day. */
    @Test
    public void agenda_dayViewRowsAndNovo() {
        // Only this row is moved to today, so the day view lists it and the other booking stays on
        // its own date, which is why "Agendado" is absent.
        ag("09:00", "CONFIRMADO").addProperty("data", Fmt.today());
        ag("10:00", "AGENDADO");
        entrar();
        abrir(new AgendaServicosFragment());
        ve(AgendaServicosFragment.diaSemanaNome(Fmt.today()) + ", " + Fmt.date(Fmt.today()));
        ve("Confirmado");
        naoVe("Agendado");
        toca("Carlos Lima");
        ve("Agendamento nº 1");
        // A fresh day view shows today again, and "Novo" prefills the form's Data with that shown
        // day.
        abrir(new AgendaServicosFragment());
        toca("Novo");
        assertTrue(atual() instanceof AgendamentoFormFragment);
        assertEquals(Fmt.date(Fmt.today()), valor("Data"));
    }

    /** Free times follow the professional's own week, the services' total length and the day's bookings. */
    @Test
    public void horarios_ownWeekDurationAndBookings() {
        // Professional 1 now works only 14:00–16:00 under key "0", the key these fixture dates
        // fall on.
        server.col("agendamentos/profissionais").get(1).add("horarios", json("{'0':[['14:00','16:00']]}"));
        // A booking at 15:30 with no services. It still blocks any 60-minute slot that would run
        // past 15:30, so 15:00 is not offered.
        ag("15:30", "AGENDADO").add("servicos", new JsonArray());
        // The cancelled 14:00 booking does not occupy its slot, so 14:00 is still offered.
        ag("14:00", "CANCELADO");
        entrar();
        abrir(AgendamentoFormFragment.novo("2030-06-10", "", "1"));
        toca("Escolher serviços");
        toca("Corte de cabelo · 30 min · R$ 50,00");
        toca("Barba · 30 min · R$ 30,00");
        toca("OK");
        toca("Ver horários livres");
        ve("14:00");
        ve("14:30");
        naoVe("15:00");
        naoVe("08:00");
        // Six days later is a day with no entry in the week map, so no slot is offered.
        abrir(AgendamentoFormFragment.novo("2030-06-16", "", "1"));
        toca("Ver horários livres");
        ve("Nenhum horário livre neste dia (dentro do expediente e a partir de agora).");
    }

    /** The schedule's actions follow the session's permissions or, once the agenda loaded its meta, the meta's. */
    @Test
    public void permissoes_sessionAndMeta_statusColours() {
        // With no permissions and no owner flag, the detail offers only the WhatsApp confirmation,
        // and the status badge uses the primary colour.
        server.col("usuarios").get(1).add("permissoes", new JsonArray());
        server.col("usuarios").get(1).addProperty("dono", false);
        ag("09:00", "AGENDADO").addProperty("data", Fmt.today());
        entrar();
        abrir(AgendamentoFragment.of("1"));
        ve("WhatsApp: confirmação");
        naoVe("Confirmar presença");
        naoVe("Cancelar agendamento");
        naoVe("Reenviar e-mail");
        naoVe("Gerar venda");
        assertEquals(UI.color(tela, R.color.primary), texto("Agendado").getCurrentTextColor());
        // The permission is granted after login. The agenda view loads the meta, and its
        // permissions then apply: no-show becomes available but cancelling stays hidden. The
        // Faltou badge turns danger_dark.
        server.col("usuarios").get(1).add("permissoes", JsonParser.parseString("['agenda.editar']"));
        abrir(new AgendaServicosFragment());
        toca("Carlos Lima");
        naoVe("Cancelar agendamento");
        toca("Cliente faltou");
        toca("Marcar falta");
        TextView badge = texto("Faltou");
        assertEquals(UI.color(tela, R.color.danger_dark), badge.getCurrentTextColor());
    }
}
