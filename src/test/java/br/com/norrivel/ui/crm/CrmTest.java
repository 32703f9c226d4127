/*
 * Covers the CRM screens: the lead funnel with stage tabs, search and seller filters, and new-lead
 * entry with a duplicate check and pasting a chat. It also covers the board, the lead page and its
 * actions, the proposal hand-off to the vehicle simulator, indicators, and the CRM configuration.
 * lead writes leads straight into `server`'s crm/leads collection, each in stage NOVO, arrived 10
 * minutes ago and with no seller, unless the extra JSON overrides that. limpar resets the static
 * FunilFragment.resumo so no test inherits it, and adds a second seller who gets user id 3 and
 * partner 1. Times come from LocalDateTime.now, so the SLA texts are relative to when the test
 * runs.
 */
package br.com.norrivel.ui.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import br.com.norrivel.TesteApp;
import br.com.norrivel.ui.veiculos.SimuladorFragment;
import br.com.norrivel.ui.veiculos.VeiculoFragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.time.LocalDateTime;

import standin.StandIn;

@Config(qualifiers = "h2000dp")
public class CrmTest extends TesteApp {

    @Before
    public void limpar() {
        FunilFragment.resumo = null;
        server.col("usuarios").add(obj("{nome:'Beto Lima',username:'beto',senha:'beto1234',partner_id:1}"));
    }

    /**
     * JsonParser.parseString is lenient, which is what lets the single-quoted, unquoted-key
     * literals below parse.
     */
    private static JsonObject obj(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    /**
     * Nanos are dropped so the text has no fractional seconds; min(10) against the 5 min deadline
     * gives an overdue lead.
     */
    private static String min(int antes) {
        return LocalDateTime.now().minusMinutes(antes).withNano(0).toString();
    }

    /** A stored lead that arrived 10 minutes ago, unanswered, with no seller. */
    private int lead(String nome, String extra) {
        // extra must start with a comma because it is spliced in before the closing brace; a
        // repeated key such as etapa or chegou_em replaces the default, as the later member wins
        // in a Gson JsonObject.
        JsonObject l = server.col("crm/leads").add(obj("{nome:'" + nome + "',telefone:'5592988887777',origem:'WHATSAPP',"
                + "etapa:'NOVO',etapa_nome:'Novo',chegou_em:'" + min(10) + "'" + extra + "}"));
        // numero copies the id that add assigned, which the screens show as Lead nº.
        l.addProperty("numero", l.get("id").getAsInt());
        return l.get("id").getAsInt();
    }

    private JsonObject l(int id) {
        return server.col("crm/leads").get(id);
    }

    private String s(int id, String k) {
        return StandIn.str(l(id), k);
    }

    private void funil() {
        entrar();
        abrir(new FunilFragment());
    }

    /** From the funnel row, as the app reaches a lead. */
    private void abrirLead(String nome) {
        funil();
        toca(nome);
        assertTrue(atual() instanceof LeadFragment);
    }

    /**
     * Uses MainActivity.back rather than the dispatcher, then lets pending work finish.
     */
    private void voltar() {
        ((br.com.norrivel.ui.MainActivity) tela).back();
        esperar();
    }

    private String valor(String rotulo) {
        return campoForm(rotulo).getEditText().getText().toString();
    }

    @Test
    public void crm01_crm02_crm05_funilEtapasBuscaMantemTexto() {
        lead("João", "");
        lead("Maria", ",etapa:'PROPOSTA',etapa_nome:'Proposta',vendedor_id:'1'");
        // The default Abertos tab shows NOVO and PROPOSTA leads and hides GANHO.
        lead("Pedro", ",etapa:'GANHO',etapa_nome:'Ganho'");
        funil();
        ve("CRM · Funil");
        ve("João");
        ve("Sem resposta");
        ve("Maria");
        naoVe("Pedro");
        toca("Ganho");
        ve("Pedro");
        naoVe("João");
        toca("Abertos");
        digita("Nome, telefone", "mar");
        passar(400);
        ve("Maria");
        naoVe("João");
        // Switching tabs and filtering must keep the typed search text.
        assertEquals("mar", valor("Nome, telefone"));
    }

    @Test
    public void crm03_crm04_filtroVendedor() {
        lead("Meu Lead", ",vendedor_id:'1'");
        lead("Da Fila", "");
        // Leads of seller 1, the logged user, of nobody, and of seller 3: the default view shows
        // own leads and the queue, Só meus drops the queue, and picking a seller shows only
        // theirs.
        lead("Do Beto", ",vendedor_id:'3'");
        funil();
        ve("Meu Lead");
        ve("Da Fila");
        naoVe("Do Beto");
        toca("Só meus");
        ve("Meu Lead");
        naoVe("Da Fila");
        toca("Vendedor…");
        toca("Beto Lima");
        ve("Do Beto");
        naoVe("Meu Lead");
    }

    @Test
    public void crm06_novoLeadEDuplicado() {
        lead("Bia", ",telefone:'5592977776666'");
        funil();
        toca("Novo lead");
        digita("WhatsApp / telefone", "(92) 98888-1111");
        digita("Nome", "Carlos");
        toca("Cadastrar");
        assertTrue(atual() instanceof LeadFragment);
        ve("Lead nº 2");
        ve("Carlos");
        // The masked number is stored as 55 plus digits, the origin defaults to WHATSAPP, and no
        // seller is set.
        assertEquals("5592988881111", s(2, "telefone"));
        assertEquals("WHATSAPP", s(2, "origem"));
        assertEquals("", s(2, "vendedor_id"));
        voltar();
        toca("Novo lead");
        // 92977776666 becomes 5592977776666, the phone of the open lead 1, so the form refuses and
        // the collection keeps two rows.
        digita("WhatsApp / telefone", "92977776666");
        toca("Cadastrar");
        ve("Lead já existe");
        ve("Já existe um lead aberto com este telefone (nº 1).");
        assertEquals(2, server.col("crm/leads").rows.size());
    }

    @Test
    public void crm07_colarConversa() {
        entrar();
        abrir(FunilFragment.comNovoLead());
        String conversa = "[10:32, 02/06/2025] +55 92 98888-7777: Olá, ainda tem o Argo?";
        ((ClipboardManager) tela.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", conversa));
        toca("Colar conversa");
        // The phone is taken from the pasted line without 55 and without formatting, while the
        // whole paste goes to the message field.
        assertEquals("92988887777", valor("WhatsApp / telefone"));
        assertEquals(conversa, valor("Mensagem do cliente"));
    }

    @Test
    public void crm08_quadro() {
        lead("João", "");
        lead("Maria", ",etapa:'PROPOSTA',etapa_nome:'Proposta'");
        funil();
        acao("Quadro");
        assertTrue(atual() instanceof QuadroFragment);
        // Board columns carry a count per stage, empty stages included.
        ve("Novo (1)");
        ve("Proposta (1)");
        ve("Ganho (0)");
        toca("Maria");
        assertTrue(atual() instanceof LeadFragment);
        ve("Lead nº 2");
    }

    @Test
    public void crm09_verLead() {
        lead("João", ",email:'joao@mail.example',interesse:'SUV até 80 mil',mensagem:'Tem SUV?',"
                + "eventos:[{tipo_nome:'Lead criado',em:'2025-06-02T09:15',por:'Ana Souza',texto:'Na fila'}]");
        abrirLead("João");
        ve("Lead nº 1");
        ve("WhatsApp · chegou");
        // Ten minutes without a response against a 5 min deadline.
        ve("Sem primeira resposta há 10 min (prazo 5 min)");
        ve("(92) 98888-7777");
        ve("joao@mail.example");
        ve("SUV até 80 mil");
        ve("Na fila (sem vendedor)");
        ve("Tem SUV?");
        ve("Lead criado");
        // Each event shows time and author, then its text after a newline.
        ve("02/06/2025 09:15 · Ana Souza\nNa fila");
    }

    @Test
    public void crm10_crm13_assumirEContato() {
        int id = lead("João", "");
        abrirLead("João");
        toca("Assumir este lead");
        // Assuming sets the seller to the logged user, id 1, and removes the button.
        assertEquals("1", s(id, "vendedor_id"));
        ve("Lead assumido");
        naoVe("Assumir este lead");
        ve("Ana Souza");
        toca("Já falei com o cliente");
        ve("Contato feito por outro meio");
        // Marking contact made by other means records respondido_em; 10 min after arrival is past
        // the 5 min deadline.
        ve("Primeira resposta em 10 min (fora do prazo)");
        naoVe("Já falei com o cliente");
        assertFalse(s(id, "respondido_em").isEmpty());
    }

    @Test
    public void crm11_whatsapp() {
        // veiculo_id 1 points at the vehicle added next, whose brand, model and plate fill
        // {veiculo} in the template.
        int id = lead("João", ",veiculo_id:'1'");
        server.col("veiculos").add(obj("{vei_marca:'Fiat',vei_modelo:'Argo',vei_placa:'ABC1D23',status:'DISPONIVEL'}"));
        abrirLead("João");
        toca("WhatsApp");
        toca("Primeiro contato");
        assertEquals("Olá João! Aqui é Ana Souza. Vi seu interesse em Fiat Argo · ABC1D23. Posso ajudar?", valor("Mensagem"));
        digita("Mensagem", "Oi João, o Argo está aqui");
        toca("Abrir WhatsApp");
        Intent i = saiu();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The edited text is percent-encoded as UTF-8 in the wa.me link, with spaces as %20 and
        // the comma as %2C; sending counts as the first response.
        assertEquals("https://wa.me/5592988887777?text=Oi%20Jo%C3%A3o%2C%20o%20Argo%20est%C3%A1%20aqui", i.getDataString());
        ve("WhatsApp enviado");
        ve("Primeira resposta em");
        assertFalse(s(id, "respondido_em").isEmpty());
    }

    @Test
    public void crm12_ligarERegistrar() {
        int id = lead("João", "");
        abrirLead("João");
        toca("Ligar");
        Intent i = saiu();
        assertEquals(Intent.ACTION_DIAL, i.getAction());
        // The dial URI puts + before the stored digits.
        assertEquals("tel:+5592988887777", i.getDataString());
        digita("Resultado da ligação", "Vem amanhã");
        toca("Registrar");
        ve("Ligação");
        ve("Vem amanhã");
        // The lead had no events before, so the call entry is the first element of eventos.
        assertEquals("Vem amanhã", StandIn.str(l(id).getAsJsonArray("eventos").get(0).getAsJsonObject(), "texto"));
    }

    @Test
    public void crm14_anotar() {
        int id = lead("João", "");
        abrirLead("João");
        toca("Anotar");
        digita("Anotação", "Quer financiar");
        toca("Salvar");
        ve("Anotação");
        ve("Quer financiar");
        assertEquals("Anotação", StandIn.str(l(id).getAsJsonArray("eventos").get(0).getAsJsonObject(), "tipo_nome"));
    }

    @Test
    public void crm15_perderComMotivo() {
        int id = lead("João", "");
        abrirLead("João");
        toca("Mudar etapa");
        // Motivo da perda appears only after Perdido is picked.
        naoVe("Motivo da perda");
        escolhe("Etapa", "Perdido");
        escolhe("Motivo da perda", "Preço");
        digita("Detalhe", "achou caro");
        toca("Salvar");
        ve("Etapa: Perdido");
        ve("Preço: achou caro");
        naoVe("Próxima ação");
        assertEquals("PERDIDO", s(id, "etapa"));
        // A lost lead hides Próxima ação and stores the reason as the code PRECO.
        assertEquals("PRECO", s(id, "motivo"));
    }

    @Test
    public void crm16_proximaAcao() {
        int id = lead("João", ",proxima_acao:'Ligar',proxima_acao_em:'2025-06-03T10:00'");
        abrirLead("João");
        // The stored time is already past, so it shows as atrasada; editing only the text keeps
        // that time.
        ve("Ligar · 03/06/2025 10:00 (atrasada)");
        toca("Próxima ação");
        digita("O que fazer", "Levar para test drive");
        toca("Salvar");
        ve("Levar para test drive · 03/06/2025 10:00 (atrasada)");
        assertEquals("Levar para test drive", s(id, "proxima_acao"));
        assertEquals("2025-06-03T10:00", s(id, "proxima_acao_em"));
    }

    @Test
    public void crm17_transferir() {
        int id = lead("João", ",vendedor_id:'1'");
        abrirLead("João");
        toca("Transferir");
        toca("Beto Lima");
        ve("Transferido");
        ve("Para Beto Lima");
        // The transfer stores the chosen seller's user id, 3.
        assertEquals("3", s(id, "vendedor_id"));
    }

    @Test
    public void crm18_naoContatar() {
        int id = lead("João", "");
        abrirLead("João");
        toca("Cliente pediu para não ser contatado");
        ve("Cliente pediu para não ser contatado.");
        // The do-not-contact flag hides Ligar until Liberar contato clears it.
        naoVe("Ligar");
        assertTrue(l(id).get("nao_contatar").getAsBoolean());
        toca("Liberar contato");
        ve("Ligar");
        assertFalse(l(id).get("nao_contatar").getAsBoolean());
    }

    @Test
    public void crm19_crm20_ve24_veiculoEProposta() {
        server.col("veiculos").add(obj("{vei_marca:'Fiat',vei_modelo:'Argo',vei_placa:'ABC1D23',status:'DISPONIVEL',prod_sale_price:'65900.00'}"));
        int id = lead("João", ",veiculo_id:'1'");
        abrirLead("João");
        toca("Ver veículo");
        assertTrue(atual() instanceof VeiculoFragment);
        ve("Veículo · ABC1D23");
        voltar();
        toca("Proposta");
        assertTrue(atual() instanceof SimuladorFragment);
        assertEquals("Nº 1 · João (Novo)", valor("Lead do CRM"));
        // The price 65900.00 shows in the simulator with a decimal comma; the proposal moves the
        // lead to PROPOSTA and logs an event that uses the dot form.
        assertEquals("65900,00", valor("Preço do veículo"));
        toca("Gerar proposta em PDF");
        ve("Proposta anotada no lead.");
        assertEquals("PROPOSTA", s(id, "etapa"));
        assertEquals("Proposta de Fiat Argo: total R$ 65900.00",
                StandIn.str(l(id).getAsJsonArray("eventos").get(0).getAsJsonObject(), "texto"));
    }

    @Test
    public void crm21_crm22_crm23_indicadores() {
        String hoje = LocalDateTime.now().toLocalDate() + "T00:01";
        // Two leads arrive today at 00:01, the first answered at 00:04, so 3 min, and won; the
        // third was lost 40 days ago, since 60×24×40 minutes is 40 days.
        lead("João", ",chegou_em:'" + hoje + "',respondido_em:'" + hoje.replace("00:01", "00:04") + "',etapa:'GANHO',vendedor_id:'1'");
        lead("Maria", ",chegou_em:'" + hoje + "',origem:'LOJA',vendedor_id:'3'");
        lead("Pedro", ",chegou_em:'" + min(60 * 24 * 40) + "',etapa:'PERDIDO',motivo:'PRECO',vendedor_id:'3'");
        funil();
        acao("Indicadores");
        ve("100%");
        ve("3 min");
        ve("50%");
        ve("1 (1 no prazo)");
        // The triple reads won · lost · open: today one is won and one is open, giving 1 · 0 · 1
        // and 50%; 90 dias adds the old loss and its reason, and seller 3 alone gives 0 · 1 · 1
        // and 0%.
        ve("1 · 0 · 1");
        ve("Por origem");
        ve("Loja");
        ve("Por vendedor");
        naoVe("Motivos de perda");
        toca("90 dias");
        ve("1 · 1 · 1");
        ve("Motivos de perda");
        ve("Preço");
        toca("Vendedor: Todos");
        toca("Beto Lima");
        ve("Vendedor: Beto Lima");
        ve("0 · 1 · 1");
        ve("0%");
    }

    @Test
    public void crm24_crm25_crm26_configDistribuicaoRodizio() {
        funil();
        acao("Configuração");
        assertEquals("Fila (quem pegar primeiro)", valor("Como os leads"));
        assertEquals("5", valor("Prazo para responder"));
        // Defaults are queue distribution and a 5 min deadline, and the rotation list stays hidden
        // until Rodízio is chosen.
        naoVe("Rodízio");
        escolhe("Como os leads", "Rodízio");
        ve("Marque quem recebe leads e ajuste a ordem com as setas.");
        toca("Beto Lima");
        toca("Ana Souza");
        digita("Prazo para responder", "10");
        digita("Avisar o gerente", "30");
        toca("Salvar configuração");
        ve("Configuração do CRM salva.");
        JsonObject c = server.col("crm/configuracao").get(1);
        assertEquals("RODIZIO", StandIn.str(c, "crc_distribuicao"));
        assertEquals("10", StandIn.str(c, "crc_sla_min"));
        assertEquals("30", StandIn.str(c, "crc_escalar_min"));
        // Both sellers are checked, and the saved list is ["1","3"], not the order of the taps.
        assertEquals("[\"1\",\"3\"]", c.get("crc_rodizio").toString());
        // Beto first: the up arrow of the second row.
        clicar(achar((android.view.ViewGroup) texto("Beto Lima").getParent(), com.google.android.material.button.MaterialButton.class));
        toca("Salvar configuração");
        // Moving seller 3 up reverses the saved list.
        assertEquals("[\"3\",\"1\"]", server.col("crm/configuracao").get(1).get("crc_rodizio").toString());
    }

    @Test
    public void crm27_crm28_mensagensRestaurarPadrao() {
        funil();
        acao("Configuração");
        String padrao = "Olá {nome}! Aqui é {vendedor}. Vi seu interesse em {veiculo}. Posso ajudar?";
        assertEquals(padrao, valor("Primeiro contato"));
        // The default first-contact template uses the {nome}, {vendedor} and {veiculo}
        // placeholders.
        ve("Use {nome} {veiculo} {vendedor} no texto.");
        digita("Primeiro contato", "Oi {nome}, sou {vendedor}.");
        toca("Salvar configuração");
        assertEquals("Oi {nome}, sou {vendedor}.", StandIn.str(server.col("crm/configuracao").get(1), "crc_msg_primeiro"));
        assertEquals("Oi {nome}, sou {vendedor}.", valor("Primeiro contato"));
        toca("Restaurar padrão");
        assertEquals(padrao, valor("Primeiro contato"));
    }

    private boolean temCampo(String rotulo) {
        // campoForm throws AssertionError when no field has that label, which becomes false here.
        try { campoForm(rotulo); return true; } catch (AssertionError e) { return false; }
    }

    @Test
    public void sla_esperaAtrasoERespostaNoPrazo() {
        lead("Recente", ",chegou_em:'" + min(2) + "'");
        lead("Antigo", ",chegou_em:'" + min(125) + "'");
        // Waits of 2 and 125 minutes show as 2 min and 2 h 5 min; the third lead arrived 10 min
        // ago and was answered 7 min ago, so its first response took 3 min, within the deadline.
        lead("Respondido", ",respondido_em:'" + min(7) + "'");
        funil();
        ve("2 min");
        ve("Responder");
        ve("2 h 5 min");
        ve("Sem resposta");
        toca("Respondido");
        ve("Primeira resposta em 3 min (no prazo)");
        naoVe("Sem primeira resposta");
        naoVe("Já falei com o cliente");
    }

    @Test
    public void etapa_motivoSoParaPerdidoLeadFechadoSemProposta() {
        server.col("veiculos").add(obj("{vei_marca:'Fiat',vei_modelo:'Argo',status:'DISPONIVEL'}"));
        int id = lead("João", ",etapa:'PERDIDO',etapa_nome:'Perdido',motivo:'PRECO',veiculo_id:'1'");
        entrar();
        // A lost lead opened by id shows its reason and the vehicle link but neither Proposta nor
        // Próxima ação.
        abrir(LeadFragment.of("" + id));
        ve("Preço");
        ve("Ver veículo");
        naoVe("Proposta");
        naoVe("Próxima ação");
        toca("Mudar etapa");
        assertTrue(temCampo("Motivo da perda"));
        escolhe("Etapa", "Em atendimento");
        assertFalse(temCampo("Motivo da perda"));
        toca("Salvar");
        assertEquals("ATENDIMENTO", s(id, "etapa"));
        // Leaving Perdido hides the reason field, and saving clears motivo, which brings those
        // actions back.
        assertEquals("", s(id, "motivo"));
        ve("Proposta");
        ve("Próxima ação");
    }

    @Test
    public void vendedorSemGerencia_soOsSeus() {
        int id = lead("João", ",vendedor_id:'1'");
        lead("Do Beto", ",vendedor_id:'3'");
        // Seller 3 sees only his own leads: no seller picker, no Configuração action, indicators
        // limited to his leads, and another seller's lead opens without Anotar.
        entrar("beto", "beto1234");
        abrir(new FunilFragment());
        ve("Do Beto");
        naoVe("João");
        naoVe("Vendedor…");
        boolean config = true;
        // acao throws AssertionError when the action is missing, and that is recorded as false.
        try { acao("Configuração"); } catch (AssertionError e) { config = false; }
        assertFalse(config);
        acao("Indicadores");
        ve("só os seus leads");
        naoVe("Por vendedor");
        naoVe("Vendedor: Todos");
        abrir(LeadFragment.of("" + id));
        ve("Este lead é de outro vendedor.");
        naoVe("Anotar");
    }

    @Test
    public void colar_semTextoAvisaTelefoneDigitadoFica() {
        funil();
        toca("Novo lead");
        toca("Colar conversa");
        // With nothing copied yet, pasting only shows a hint.
        ve("Copie a mensagem no WhatsApp (toque longo → Copiar) e volte aqui.");
        digita("WhatsApp / telefone", "92911112222");
        ((ClipboardManager) tela.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "Fala com 92 98888-7777"));
        toca("Colar conversa");
        // A phone inside the pasted text must not replace a phone already typed; only the message
        // field takes the paste.
        assertEquals("92911112222", valor("WhatsApp / telefone"));
        assertEquals("Fala com 92 98888-7777", valor("Mensagem do cliente"));
    }
}
