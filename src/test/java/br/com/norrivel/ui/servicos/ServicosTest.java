/*
 * UI tests of the services catalogue and the service-order screens, plus two static helpers the
 * other test classes share. zerarEstaticos clears the agenda meta kept in a static field; baixado
 * reads back a file a screen saved to the app cache. Tests log in, open a fragment, act by visible
 * labels, and assert on both the shown text and the in-memory server rows. servico and os return
 * live rows of the seeded fixtures, so reads made after an action see what the screen wrote.
 */
package br.com.norrivel.ui.servicos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;


import br.com.norrivel.TesteApp;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import standin.StandIn;

@Config(qualifiers = "h2000dp")
public class ServicosTest extends TesteApp {

    @Before
    public void limpar() throws Exception { zerarEstaticos(); }

    /** Static state that outlives a test: the agenda meta. */
    public static void zerarEstaticos() throws Exception {
        // Once loaded, this meta decides the agenda's permissions. Leaving it set would let one
        // test's permissions carry into the next.
        AgendaServicosFragment.meta = null;
    }

    private JsonObject servico(int id) { return server.col("servicos").get(id); }

    private JsonObject os() { return server.col("ordens-servico").get(1); }

    /** The file a download saved, as text. */
    public static String baixado(String nome) throws Exception {
        // Saved files live under cache/downloads. ISO-8859-1 maps every byte to one character, so
        // PDF binary decodes without error and contains() can match plain ASCII text.
        return new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getCacheDir(), "downloads/" + nome).toPath()), "ISO-8859-1");
    }

    @Test
    public void sv01_sv02_sv03_listFilterSearch() {
        entrar();
        abrir(new ServicosFragment());
        ve("Corte de cabelo");
        ve("R$ 50,00");
        // A service with no tax group is labelled as one that does not generate an NFS-e.
        ve("Sem grupo tributário (não gera NFS-e)");
        // The list shows only active services by default, so the inactive one is hidden until the
        // "Inativos" filter is chosen.
        naoVe("Hidratação");
        toca("Inativos");
        ve("Hidratação");
        ve("60 min");
        naoVe("Barba");
        toca("Todos");
        ve("Hidratação");
        ve("Barba");
        digita("Buscar serviço", "barba");
        // The search applies only after time advances, so passar(400) runs before checking.
        passar(400);
        ve("Barba");
        naoVe("Corte de cabelo");
    }

    @Test
    public void sv04_addService() {
        entrar();
        abrir(new ServicosFragment());
        toca("Novo serviço");
        digita("Nome comercial", "Escova");
        digita("Valor", "45,00");
        digita("Duração", "40");
        toca("Salvar");
        ve("Serviço cadastrado.");
        ve("Escova");
        ve("40 min");
        // The new service is row 4, after the three seeded ones. The typed "45,00" is stored with
        // a dot decimal, and the service starts active as "1".
        JsonObject s = servico(4);
        assertEquals("45.00", StandIn.str(s, "srv_preco"));
        assertEquals("1", StandIn.str(s, "srv_ativo"));
    }

    @Test
    public void sv05_editService() {
        entrar();
        abrir(new ServicosFragment());
        toca("Corte de cabelo");
        toca("Editar");
        digita("Valor", "55,00");
        toca("Salvar");
        ve("Serviço atualizado.");
        ve("R$ 55,00");
        assertEquals("55.00", StandIn.str(servico(1), "srv_preco"));
    }

    @Test
    public void sv06_deactivateAndReactivate() {
        entrar();
        abrir(new ServicosFragment());
        toca("Barba");
        toca("Inativar");
        ve("Serviço inativado.");
        naoVe("Barba");
        // The active flag is kept as the string "0" or "1".
        assertEquals("0", StandIn.str(servico(2), "srv_ativo"));
        toca("Inativos");
        toca("Barba");
        toca("Ativar");
        ve("Serviço ativado.");
        assertEquals("1", StandIn.str(servico(2), "srv_ativo"));
    }

    @Test
    public void sv07_deleteService() {
        entrar();
        abrir(new ServicosFragment());
        toca("Barba");
        toca("Excluir");
        ve("Excluir \"Barba\"? Ele continua nas vendas, OS e notas antigas.");
        // The second tap confirms, and the row is removed from the collection's map under its id.
        toca("Excluir");
        ve("Serviço excluído.");
        naoVe("Barba");
        assertFalse(server.col("servicos").rows.containsKey(2));
    }

    @Test
    public void sv08_readServiceWithoutPermission() {
        // With no permissions and no owner flag, services can still be listed and viewed but not
        // created or edited.
        server.col("usuarios").get(1).add("permissoes", new JsonArray());
        server.col("usuarios").get(1).addProperty("dono", false);
        entrar();
        abrir(new ServicosFragment());
        naoVe("Novo serviço");
        toca("Corte de cabelo");
        ve("Corte com lavagem");
        naoVe("Editar");
    }

    @Test
    public void sv09_sv10_sv11_listOrdersFilterSearch() {
        entrar();
        abrir(new OrdensServicoFragment());
        // The header totals the orders still open; only order 1 is open, at 160.
        ve("A faturar (em aberto): R$ 160,00");
        ve("OS nº 1 · Carlos Lima");
        ve("R$ 160,00");
        naoVe("Marta Reis");
        toca("Faturadas");
        ve("OS nº 2 · Marta Reis");
        naoVe("Carlos Lima");
        toca("Todas");
        ve("Carlos Lima");
        digita("Nº, cliente ou serviço", "marta");
        passar(400);
        ve("OS nº 2 · Marta Reis");
        naoVe("Carlos Lima");
    }

    @Test
    public void sv12_sv13_viewOrderAndPdf() throws Exception {
        server.col("usuarios").get(1).add("permissoes", new JsonArray());
        server.col("usuarios").get(1).addProperty("dono", false);
        entrar();
        abrir(new OrdensServicoFragment());
        toca("OS nº 1 · Carlos Lima");
        ve("Corte de cabelo · 2 × R$ 50,00");
        ve("R$ 100,00");
        // The total shows the net value, with the discount beside it.
        ve("R$ 160,00 (desconto R$ 20,00)");
        ve("10/01/2026 09:00 · Ana Souza");
        // A user without permissions sees none of the order's action buttons.
        for (String b : new String[]{"Salvar descrições", "Iniciar execução", "Marcar como executada", "Faturar", "Cancelar OS"}) naoVe(b);
        acao("PDF da OS");
        Intent i = saiu();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/pdf", i.getType());
        assertTrue(baixado("os-1.pdf").contains("Cliente: Carlos Lima"));
    }

    @Test
    public void sv14_sv15_sv16_sv17_executeAndInvoice() {
        entrar();
        abrir(new OrdensServicoFragment());
        toca("OS nº 1 · Carlos Lima");
        digita("Descrição do serviço executado", "Corte degradê");
        toca("Salvar descrições");
        ve("Descrições salvas.");
        ve("Corte degradê");
        // The description is stored on the order's first item.
        assertEquals("Corte degradê", StandIn.str(os().getAsJsonArray("itens").get(0).getAsJsonObject(), "descricao"));

        toca("Iniciar execução");
        // Starting execution asks which professional does the work, and that name then shows on
        // the order.
        toca("João Barbeiro");
        ve("Execução iniciada.");
        ve("Em execução");
        ve("João Barbeiro");
        assertEquals("EXECUCAO", StandIn.str(os(), "status"));

        toca("Marcar como executada");
        ve("OS marcada como executada.");
        ve("Executada");
        naoVe("Iniciar execução");
        assertEquals("EXECUTADA", StandIn.str(os(), "status"));

        toca("Faturar");
        // The second tap confirms invoicing. This creates note row 4 after the three seeded ones,
        // with ISS of 8.00 on 160.00 (5%). Once invoiced, the order has no further actions.
        toca("Faturar");
        ve("OS faturada. NFS-e nº 1 emitida.");
        ve("Faturada");
        ve("nº 1 · Autorizada");
        naoVe("Ações");
        JsonObject nota = server.col("notas-fiscais").get(4);
        assertEquals("160.00", StandIn.str(nota, "valor"));
        assertEquals("8.00", StandIn.str(nota, "valor_iss"));
        assertEquals("Carlos Lima", StandIn.str(nota, "tomador"));
    }

    @Test
    public void sv18_cancelOrderWithReason() {
        // With pode_faturar_app false, the app tells the user to invoice through the site, but
        // cancelling still works here.
        os().addProperty("pode_faturar_app", false);
        entrar();
        abrir(new OrdensServicoFragment());
        toca("OS nº 1 · Carlos Lima");
        ve("Esta OS emite NFS-e ao faturar: fature pelo site (Ordens de Serviço → Faturar).");
        toca("Cancelar OS");
        digita("Motivo", "Cliente desistiu");
        // The confirm button repeats the label, and the typed reason is saved as
        // motivo_cancelamento.
        toca("Cancelar OS");
        ve("OS cancelada.");
        ve("Cliente desistiu");
        assertEquals("CANCELADA", StandIn.str(os(), "status"));
        assertEquals("Cliente desistiu", StandIn.str(os(), "motivo_cancelamento"));
    }
}
