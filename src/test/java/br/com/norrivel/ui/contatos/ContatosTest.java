/*
 * Drives the contacts screen against the `pessoas` collection of `server`: tab counts by
 * classification, search, list cards with a photo or initials, and hand-offs to the dialer, a
 * WhatsApp link and mail. It also covers delete, create and edit, setting a photo from the camera
 * or the gallery, removing a photo, and a save error that keeps the form. contatos seeds three
 * people, two with classification 1 and one with 2, and stores a JPEG as person 1's photo before
 * it logs in and opens Contatos. The class runs with the h1200dp screen qualifier.
 */
package br.com.norrivel.ui.contatos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import br.com.norrivel.TesteApp;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import standin.StandIn;

@Config(qualifiers = "h1200dp")
public class ContatosTest extends TesteApp {

    /**
     * Sets name and classification, then reads kv in pairs as field name and value, so kv must
     * have an even length; an odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private JsonObject pessoa(String nome, String cla, String... kv) {
        JsonObject o = new JsonObject();
        o.addProperty("pc_name", nome);
        o.addProperty("classification_fk", cla);
        for (int i = 0; i < kv.length; i += 2) o.addProperty(kv[i], kv[i + 1]);
        return server.col("pessoas").add(o);
    }

    /**
     * Encodes a blank 40×30 bitmap as a JPEG at quality 90; it serves both as the seeded photo and
     * as camera or gallery input.
     */
    private static byte[] jpeg() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, b);
        return b.toByteArray();
    }

    /** The photo (ImageView) of the list card showing this name, or null where it shows initials. */
    private ImageView foto(String nome) {
        View v = texto(nome);
        while (!(v.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) v = (View) v.getParent();
        return achar(v, ImageView.class);
    }

    private boolean temFoto(String nome) {
        return foto(nome) != null;
    }

    private void contatos() {
        pessoa("Maria Silva", "1", "pc_phone", "(92) 98888-7777", "pc_email", "maria@ex.com", "pc_street", "Rua A", "pc_number", "10");
        pessoa("João Pedro", "1");
        pessoa("Fornecedor X", "2");
        server.arquivos.put("pessoas/1/pc_photo", new StandIn.Arquivo("f.jpg", "image/jpeg", jpeg()));
        entrar();
        toca("Contatos");
    }

    @Test
    public void ct01_ct02_ct03_browseTabsAndSearch() throws Exception {
        contatos();
        // Tab titles count rows per classification: two with 1, one with 2, none for the third.
        ve("Clientes (2)");
        ve("Fornecedores (1)");
        ve("Funcionários (0)");
        ve("(92) 98888-7777");
        ve("Rua A, 10");
        ImageView iv = foto("Maria Silva");
        // At most 500 rounds of 20 ms of clock plus 10 ms of real sleep before the drawable must
        // be there.
        for (int i = 0; i < 500 && iv.getDrawable() == null; i++) {
            passar(20);
            Thread.sleep(10); // Glide decodes on its own threads
        }
        assertNotNull(iv.getDrawable());
        assertFalse(temFoto("João Pedro"));
        ve("JP");
        naoVe("Fornecedor X");
        toca("Fornecedores (1)");
        ve("Fornecedor X");
        naoVe("Maria Silva");
        toca("Clientes (2)");
        digita("Buscar", "maria");
        // The search is applied after a delay, so 400 ms of clock must pass before the filtered
        // list is checked.
        passar(400);
        ve("Maria Silva");
        naoVe("João Pedro");
    }

    @Test
    public void ct04_ct05_ct06_handOffs() {
        contatos();
        toca("\ueb09");
        // Each glyph tap is followed by a check of the intent it started: the tel: URI keeps the
        // digits only, and the wa.me link adds 55 in front, so (92) 98888-7777 becomes
        // 5592988887777.
        assertEquals("tel:92988887777", saiu().getData().toString());
        toca("\uec74");
        assertEquals("https://wa.me/5592988887777", saiu().getData().toString());
        toca("\ueae5");
        Intent i = saiu();
        assertEquals(Intent.ACTION_SENDTO, i.getAction());
        assertEquals("mailto:maria@ex.com", i.getData().toString());
    }

    @Test
    public void ct07_deleteContact() {
        contatos();
        segura("Maria Silva");
        toca("Excluir");
        // The first Excluir comes from the long-press menu and the second confirms.
        toca("Excluir");
        ve("Contato excluído.");
        ve("Clientes (1)");
        naoVe("Maria Silva");
        // Row 1 must be gone from the server collection, not just hidden from the list.
        assertFalse(server.col("pessoas").rows.containsKey(1));
    }

    @Test
    public void ct08_createContact() {
        contatos();
        toca("Novo contato");
        // A new contact starts in the open tab's classification, stored as 1; the new row gets id
        // 4, after the three seeded people.
        ve("Clientes");
        digita("Nome", "Carla Dias");
        digita("Telefone", "(92) 91234-5678");
        toca("Salvar");
        ve("Contato cadastrado.");
        ve("Clientes (3)");
        ve("Carla Dias");
        JsonObject p = server.col("pessoas").get(4);
        assertEquals("1", p.get("classification_fk").getAsString());
        assertEquals("(92) 91234-5678", p.get("pc_phone").getAsString());
    }

    @Test
    public void ct09_editContact() {
        contatos();
        toca("João Pedro");
        escolhe("Classificação", "Fornecedores");
        digita("E-mail", "joao@ex.com");
        toca("Salvar");
        ve("Contato atualizado.");
        ve("Fornecedores (2)");
        JsonObject p = server.col("pessoas").get(2);
        assertEquals("2", p.get("classification_fk").getAsString());
        assertEquals("joao@ex.com", p.get("pc_email").getAsString());
    }

    /**
     * Saves, then checks the uploaded file: JPEG type, more than 100 bytes, and an image on the
     * second seeded person's card afterwards.
     */
    private void salvarFoto(int id) {
        toca("Salvar");
        ve("Contato atualizado.");
        StandIn.Arquivo a = server.arquivos.get("pessoas/" + id + "/pc_photo");
        assertEquals("image/jpeg", a.tipo);
        assertTrue(a.bytes.length > 100);
        assertTrue(temFoto("João Pedro"));
    }

    @Test
    public void ct10_takePhoto() throws Exception {
        contatos();
        toca("João Pedro");
        toca("Câmera");
        org.robolectric.shadows.ShadowActivity.IntentForResult i = shadowOf(tela).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, i.intent.getAction());
        // The camera intent carries EXTRA_OUTPUT; JPEG bytes are registered for that URI and the
        // result comes back with no data.
        Uri out = i.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(tela.getContentResolver()).registerInputStreamSupplier(out, () -> new ByteArrayInputStream(jpeg()));
        shadowOf(tela).receiveResult(i.intent, Activity.RESULT_OK, null);
        esperar();
        naoVe("JP");
        salvarFoto(2);
    }

    @Test
    public void ct11_pickPhoto() {
        contatos();
        toca("João Pedro");
        toca("Galeria");
        Intent i = shadowOf(tela).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, i.getAction());
        Uri uri = Uri.parse("content://galeria/foto/1");
        shadowOf(tela.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(jpeg()));
        // Gallery results carry the chosen URI as the data of the result intent.
        shadowOf(tela).receiveResult(i, Activity.RESULT_OK, new Intent().setData(uri));
        esperar();
        naoVe("JP");
        salvarFoto(2);
    }

    @Test
    public void ct12_removePhoto() {
        contatos();
        toca("Maria Silva");
        // Removing the photo shows initials in the form at once, and saving must delete the file
        // on the server.
        toca("Remover");
        ve("MS");
        toca("Salvar");
        ve("Contato atualizado.");
        assertFalse(server.arquivos.containsKey("pessoas/1/pc_photo"));
        assertFalse(temFoto("Maria Silva"));
        ve("MS");
    }

    @Test
    public void contatoForm_saveErrorKeepsFormForRetry() {
        contatos();
        toca("João Pedro");
        // The 400 answer for person 2 must show the server's message and keep Salvar enabled; the
        // second save must succeed with the typed value kept.
        server.falha("pessoas/2/", 400, "invalid", "CPF/CNPJ inválido.");
        digita("CPF/CNPJ", "123");
        toca("Salvar");
        ve("CPF/CNPJ inválido.");
        assertTrue(texto("Salvar").isEnabled());
        toca("Salvar");
        ve("Contato atualizado.");
        assertEquals("123", StandIn.str(server.col("pessoas").get(2), "pc_cpf_cnpj"));
    }
}
