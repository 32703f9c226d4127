/*
 * UI tests for the fiscal-notes screen. Each test clears the shared agenda meta, logs in, opens
 * the notes fragment and drives it through visible labels. It then checks the rows shown, the
 * intents handed to other apps, the files saved to the cache, or the in-memory server row the
 * screen changed. Rows come from the "notas-fiscais" fixture collection. fi83 edits one of those
 * rows before the screen loads, so the list reads the edited values.
 */
package br.com.norrivel.ui.notas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import br.com.norrivel.TesteApp;
import br.com.norrivel.ui.servicos.ServicosTest;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import standin.StandIn;

@Config(qualifiers = "h2000dp")
public class NotasFiscaisTest extends TesteApp {

    @Before
    public void limpar() throws Exception { ServicosTest.zerarEstaticos(); }

    private void abrirNotas() {
        // Login must come first, because the fragment loads its list under the session that entrar
        // opens.
        entrar();
        abrir(new NotasFiscaisFragment());
    }

    /** The file the share sheet or viewer got. */
    private static Intent enviado(Intent i) {
        // A share wraps the real intent in a chooser, so this returns the intent stored under
        // EXTRA_INTENT. That lets the MIME-type checks see the file's type and not the chooser's.
        // A plain view intent is returned unchanged.
        return Intent.ACTION_CHOOSER.equals(i.getAction()) ? (Intent) i.getParcelableExtra(Intent.EXTRA_INTENT) : i;
    }

    @Test
    public void fi74_fi75_fi76_fi77_listSearchAndFilters() {
        abrirNotas();
        ve("NF-e nº 101");
        ve("R$ 1.200,00");
        ve("ICMS R$ 216,00");
        ve("Autorizada");
        ve("NFS-e (rascunho)");
        ve("ISS R$ 7,50");
        ve("Homologação");
        digita("Buscar por cliente, número ou chave", "bom preço");
        // The search only filters once the clock moves on, so every typed query is followed by
        // passar(400) before rows are checked.
        passar(400);
        ve("NF-e nº 101");
        naoVe("NFC-e nº 55");
        // The query is cleared first; otherwise the client search would still hide the NFC-e row
        // when the type filter is applied.
        digita("Buscar por cliente, número ou chave", "");
        passar(400);
        toca("NFC-e");
        ve("NFC-e nº 55");
        naoVe("NF-e nº 101");
        // Type and status filters combine. Resetting the type to all types leaves the "Rascunhos"
        // status alone to decide that only the draft NFS-e shows.
        toca("Todos os tipos");
        toca("Rascunhos");
        ve("NFS-e (rascunho)");
        naoVe("NFC-e nº 55");
        naoVe("NF-e nº 101");
    }

    @Test
    public void fi78_unauthorizedNoteOnlyWarns() {
        abrirNotas();
        toca("NFS-e (rascunho)");
        // A note that is not yet authorized opens only this notice, with no PDF or share actions.
        ve("Esta nota ainda não foi autorizada. Veja e emita pelo site, em Minha Empresa → Notas fiscais.");
        naoVe("Ver PDF");
    }

    @Test
    public void fi79_fi80_fi81_fi82_productNoteHandOffs() throws Exception {
        abrirNotas();
        toca("NF-e nº 101");
        toca("Ver PDF");
        Intent i = saiu();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/pdf", i.getType());
        // The PDF is saved to the cache and read back as text; finding the recipient line proves
        // the file holds this note's data.
        assertTrue(ServicosTest.baixado("nfe-101.pdf").contains("Tomador: Mercado Bom Preço"));

        // Each hand-off leaves the action sheet, so the note is tapped again before every action.
        toca("NF-e nº 101");
        toca("Compartilhar PDF");
        i = enviado(saiu());
        assertEquals(Intent.ACTION_SEND, i.getAction());
        assertEquals("application/pdf", i.getType());

        toca("NF-e nº 101");
        toca("Compartilhar XML");
        i = enviado(saiu());
        assertEquals("application/xml", i.getType());
        // The XML is saved under a name built from the note's access key, and its total tag must
        // match the listed value.
        assertTrue(ServicosTest.baixado("13260111222333000181550010000001011000001011-procNFe.xml").contains("<vNF>1200.00</vNF>"));

        toca("NF-e nº 101");
        toca("Enviar pelo WhatsApp");
        i = saiu();
        // WhatsApp is reached through a wa.me link; the message travels in the "text" query
        // parameter and has to name the note.
        assertTrue(i.getDataString(), i.getDataString().startsWith("https://wa.me/559233330004?text="));
        assertTrue(i.getData().getQueryParameter("text").contains("NF-e nº 101"));
    }

    @Test
    public void fi83_serviceNoteByEmail() {
        // Row 3 is turned into an authorized, shareable service note numbered 7 before the screen
        // loads, so the list shows it as "NFS-e nº 7" with its send actions.
        JsonObject n = server.col("notas-fiscais").get(3);
        n.addProperty("numero", "7");
        n.addProperty("status", "AUTORIZADA");
        n.addProperty("compartilhavel", true);
        abrirNotas();
        toca("NFS-e nº 7");
        // Service notes offer no XML share, unlike the product note above.
        naoVe("Compartilhar XML");
        toca("Enviar por e-mail");
        digita("E-mail do tomador", "carlos@cliente.example");
        toca("Enviar");
        ve("Nota enviada para carlos@cliente.example.");
        // The screen writes the recipient back onto the same row object, so the assertion reads n
        // directly.
        assertEquals("carlos@cliente.example", StandIn.str(n, "enviada_para"));
    }
}
