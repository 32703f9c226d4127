/*
 * UI tests of the account area: profile, photo and password, licence purchase with coupons, the
 * company's users and permissions, and the company logo. Seeds go in before entrar so the first
 * load sees them, and add stamps partner_id 1 so the rows belong to the logged-in company. Picking
 * an image is simulated. saiu returns the intent the app started, then devolve registers image
 * bytes for a content URI and answers with RESULT_OK, so the app's own upload path runs against
 * the server's file store. pagamentos and usuarios set up the states that the payment and user
 * tests share.
 */
package br.com.norrivel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;

import br.com.norrivel.R;
import br.com.norrivel.TesteApp;
import br.com.norrivel.core.Session;
import br.com.norrivel.ui.conta.LicencasFragment;
import br.com.norrivel.ui.conta.LogoFragment;
import br.com.norrivel.ui.conta.UsuariosEmpresaFragment;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

public class ContaTest extends TesteApp {

    private JsonObject add(String col, String json) {
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        o.addProperty("partner_id", 1);
        return server.col(col).add(o);
    }

    static byte[] imagem(String tipo) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Encodes an 8x8 black RGB image with ImageIO in the given format, such as png or jpg.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), tipo, b);
        return b.toByteArray();
    }

    /** Hands the app a picker's or camera's result: the image behind a content URI. */
    private void devolve(Intent pedido, Uri uri, String tipo) throws Exception {
        byte[] b = imagem(tipo);
        // The supplier builds a fresh stream on every call, so the app can open the URI more than
        // once.
        shadowOf(tela.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(b));
        // Delivers the result to the request the app started, with the URI as its data.
        shadowOf(tela).receiveResult(pedido, Activity.RESULT_OK, new Intent().setData(uri));
        esperar();
    }

    /** The Glide request a view was handed, if any. */
    private static Object glide(android.view.View v) {
        Object t = v.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        // Searches depth-first and stops at the first view tagged by Glide.
        for (int i = 0; t == null && v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            t = glide(((android.view.ViewGroup) v).getChildAt(i));
        }
        return t;
    }

    @Test
    public void co01_verPerfil() throws Exception {
        add("pedidos_licenca", "{license_name:'Ouro',ord_billing_period_label:'Mensal',ord_amount:'199.90',"
                + "ord_payment_method_label:'Pix',ord_status:'PENDENTE',ord_created_at:'2025-05-01T12:00:00'}");
        server.col("empresas").get(1).addProperty("par_num_licenses", "3");
        // Stores a PNG under the user's photo key so the profile has an image to load.
        server.arquivos.put("usuarios/1/pro_photo", new standin.StandIn.Arquivo("f.png", "image/png", imagem("png")));
        entrar();
        menu("Meu Perfil");
        Object pedido = glide(tela.getWindow().getDecorView());
        com.bumptech.glide.load.model.GlideUrl url = (com.bumptech.glide.load.model.GlideUrl)
                campo(pedido, pedido.getClass(), "model");
        assertEquals(server.url() + "/api/v1/perfil/foto/", url.toStringUrl());
        assertTrue(url.getHeaders().get("Authorization").startsWith("Token "));
        ve("Ana Souza");
        ve("Usuário 52998224725 · Proprietária");
        assertEquals("ana@loja.example", campoForm("E-mail").getEditText().getText().toString());
        ve("Loja Exemplo Ltda");
        ve("Licença inativa");
        // 1 user out of the 3 licences set above.
        ve("Usuários da empresa (1 de 3)");
        ve("Ouro · Mensal");
        ve("R$ 199,90");
        ve("Pendente");
    }

    @Test
    public void co02_co03_foto() throws Exception {
        entrar();
        menu("Meu Perfil");
        toca("Galeria");
        Intent galeria = saiu();
        assertEquals(Intent.ACTION_GET_CONTENT, galeria.getAction());
        devolve(galeria, Uri.parse("content://teste/foto.png"), "png");
        ve("Foto atualizada.");
        // A PNG picked from the gallery is stored as JPEG, so the app re-encodes it before upload.
        assertEquals("image/jpeg", server.arquivos.get("usuarios/1/pro_photo").tipo);
        // Cleared so the camera upload is checked on its own.
        server.arquivos.clear();

        toca("Câmera");
        Intent camera = saiu();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes to the URI the app put in EXTRA_OUTPUT, so that same URI is handed
        // back.
        devolve(camera, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), "jpg");
        assertTrue(server.arquivos.containsKey("usuarios/1/pro_photo"));
        ve("Foto atualizada.");
    }

    @Test
    public void co04_salvarDados() {
        entrar();
        menu("Meu Perfil");
        digita("E-mail", "ana@novo.example");
        digita("Telefone", "(92) 98888-7777");
        digita("Cargo", "Diretora");
        toca("Salvar dados");
        ve("Dados do perfil atualizados com sucesso.");
        JsonObject u = server.col("usuarios").get(1);
        assertEquals("ana@novo.example", u.get("email").getAsString());
        assertEquals("Diretora", u.get("cargo").getAsString());
        assertEquals("(92) 98888-7777", u.get("telefone").getAsString());
    }

    @Test
    public void co05_trocarSenha() {
        entrar();
        menu("Meu Perfil");
        digita("Senha atual", "errada123");
        digita("Nova senha", "outra1234");
        digita("Confirmar nova senha", "outra1234");
        toca("Alterar senha");
        ve("A senha atual está incorreta.");
        // A wrong current password leaves the stored one unchanged.
        assertEquals(SENHA, server.col("usuarios").get(1).get("senha").getAsString());
        // Only the current password is retyped; the new ones are still filled in from before.
        digita("Senha atual", SENHA);
        toca("Alterar senha");
        ve("Senha alterada com sucesso.");
        assertEquals("outra1234", server.col("usuarios").get(1).get("senha").getAsString());
        // A successful change clears the password field.
        assertEquals("", campoForm("Senha atual").getEditText().getText().toString());
    }

    @Test
    public void co06_escolherLicenca() {
        entrar();
        menu("Meu Perfil");
        toca("Escolher uma licença");
        assertTrue(atual() instanceof LicencasFragment);
        ve("Escolha uma licença para começar");
    }

    @Test
    public void co07_co08_cancelarAssinaturaERemoverCartao() {
        add("assinaturas", "{license_name:'Ouro',sub_billing_period_label:'Mensal',sub_payment_method:'credit_card',"
                + "sub_payment_method_label:'Cartão de crédito',sub_status:'ATIVA',sub_status_label:'Ativa'}");
        add("cartoes", "{scard_bandeira:'Visa',scard_last_four_digits:'4242'}");
        entrar();
        menu("Meu Perfil");
        ve("Ouro · Mensal");
        ve("Visa •••• 4242");
        toca("Cancelar assinatura");
        // The dialog's confirm button has the same label, hence the second tap.
        toca("Cancelar assinatura");
        ve("Assinatura cancelada. Seu acesso continua até o fim do período pago.");
        toca("OK");
        ve("Cancelada");
        naoVe("Cancelar assinatura");
        assertEquals("CANCELADA", server.col("assinaturas").all().get(0).get("sub_status").getAsString());

        toca("Remover cartão salvo");
        toca("Remover");
        ve("Cartão removido.");
        naoVe("Visa •••• 4242");
        // Removing the card deletes its record on the server.
        assertTrue(server.col("cartoes").all().isEmpty());
    }

    private void pagamentos() {
        // A stored access token makes payments available. Without it the Assinar buttons stay
        // disabled, as co09_co10 shows.
        server.col("mercadopago").add(JsonParser.parseString("{mpc_access_token:'APP_USR-123456789'}").getAsJsonObject());
        server.col("admin/cupons").add(JsonParser.parseString("{cup_code:'DESC50',cup_value:'50.00',"
                + "cup_valid_until:'2099-12-31T23:59',cup_active:'true'}").getAsJsonObject());
        // A value of 5000 is more than any plan total, so this coupon covers the whole price.
        server.col("admin/cupons").add(JsonParser.parseString("{cup_code:'GRATIS',cup_value:'5000',"
                + "cup_valid_until:'2099-12-31T23:59',cup_active:'true'}").getAsJsonObject());
        entrar();
    }

    @Test
    public void co09_co10_planosEPeriodo() {
        entrar();
        ve("Escolha uma licença para começar");
        ve("Mais popular");
        ve("Até 5 usuário(s)");
        ve("R$ 199,90/mês");
        ve("CRM");
        ve("Pagamentos indisponíveis no momento. Tente novamente mais tarde.");
        // No payment configuration is seeded here, so subscribing is disabled.
        assertFalse(texto("Assinar Ouro").isEnabled());
        toca("Anual · −10%");
        // Annual takes 10% off each month: 199.90 × 0.9 = 179.91, and 12 months total 2158.92.
        ve("R$ 179,91/mês");
        ve("Total no período: R$ 2.158,92");
        toca("Trimestral · −5%");
        // Quarterly: 199.90 × 0.95 = 189.905, rounded to 189.91 before multiplying, so 3 months
        // give 569.73 rather than 569.72.
        ve("Total no período: R$ 569,73");
    }

    @Test
    public void co11_previaComCupom() {
        pagamentos();
        toca("Trimestral · −5%");
        toca("Assinar Ouro");
        ve("Total a pagar: R$ 569,73");
        // The lowercase code is accepted, so codes match regardless of case; 569.73 − 50.00 =
        // 519.73.
        digita("Cupom", "desc50");
        ve("Desconto do cupom: −R$ 50,00");
        ve("Total a pagar: R$ 519,73");
        digita("Cupom", "NAOEXISTE");
        ve("Cupom inválido ou expirado.");
        toca("Continuar");
        ve("Assinar licença");
        // Continuar leads to the subscription screen without starting any outside activity.
        assertEquals(null, saiu());
    }

    @Test
    public void co12_ativarGratisRecusado() {
        pagamentos();
        toca("Assinar Ouro");
        digita("Cupom", "GRATIS");
        // The discount is capped at the total, which leaves zero.
        ve("Total a pagar: R$ 0,00");
        toca("Continuar");
        // The default route does not confirm a free activation, so the licence must stay inactive.
        ve("O servidor de licenças não confirmou o pedido: a licença não foi ativada.");
        naoVe("Licença ativada");
        assertFalse(Session.licencaAtiva());
        ve("Escolha uma licença para começar");

        // The new route echoes the fields the app sends. No period tab was chosen, so the reply
        // expects OURO MENSAL GRATIS.
        server.rota("POST", "licencas/assinar/", r -> JsonParser.parseString(
                "{message:'Licença " + r.s("codigo") + " " + r.s("periodo") + " " + r.s("cupom") + " ativada.'}"));
        toca("Assinar Ouro");
        digita("Cupom", "GRATIS");
        toca("Continuar");
        ve("Licença ativada");
        ve("Licença OURO MENSAL GRATIS ativada.");
    }

    @Test
    public void co13_pagarNaWeb() {
        pagamentos();
        toca("Assinar Ouro");
        toca("Continuar");
        toca("Abrir página de pagamento");
        Intent i = saiu();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // Paying opens the web licence page through ACTION_VIEW.
        assertEquals(server.url() + "/web/licencas/", i.getDataString());
    }

    @Test
    public void co09_planoSoPrataParaCpf() {
        // A PF (CPF) company may only subscribe to Prata.
        server.col("empresas").get(1).addProperty("par_pf_pj", "PF");
        pagamentos();
        assertFalse(texto("Assinar Ouro").isEnabled());
        assertTrue(texto("Assinar Prata").isEnabled());
        ve("Cadastros por CPF só podem utilizar o plano Prata.");
    }

    private void usuarios() {
        // Three licences with two users leave one free seat.
        server.col("empresas").get(1).addProperty("par_num_licenses", "3");
        server.col("usuarios").add(JsonParser.parseString("{nome:'Beto Lima',username:'11144477735',email:'beto@loja.example',"
                + "cargo:'Vendedor',partner_id:1,dono:false,perfil:'VENDEDOR',permissoes:['vendas.criar']}").getAsJsonObject());
        entrar();
        abrir(new UsuariosEmpresaFragment());
    }

    @Test
    public void co14_co15_verEAdicionarUsuario() {
        usuarios();
        ve("2 de 3 usuários da licença · 1 vaga(s)");
        ve("Responsável");
        ve("beto@loja.example · Vendedor");
        ve("Último acesso: nunca");
        toca("Adicionar usuário");
        digita("Nome completo", "Caio Reis");
        digita("CPF", "390.533.447-05");
        digita("E-mail", "caio@loja.example");
        toca("Adicionar");
        ve("Convite enviado para caio@loja.example.");
        ve("3 de 3 usuários da licença · sem vagas");
        ve("Usuário adicionado · Caio Reis");
        JsonObject u = server.col("usuarios").get(4);
        // The CPF is sent without punctuation. The invited user is read as id 4, and the one added
        // in usuarios() as id 3.
        assertEquals("39053344705", u.get("username").getAsString());
        assertEquals(1, u.get("partner_id").getAsInt());
    }

    @Test
    public void co16_co17_editarEEnviarSenha() {
        usuarios();
        toca("Beto Lima");
        toca("Editar dados");
        digita("Cargo", "Gerente");
        toca("Salvar");
        ve("Dados atualizados.");
        ve("beto@loja.example · Gerente");
        assertEquals("Gerente", server.col("usuarios").get(3).get("cargo").getAsString());
        toca("Beto Lima");
        toca("Enviar link de senha");
        ve("Link para criar a senha enviado para beto@loja.example.");
    }

    @Test
    public void co19_co20_excluirEReativar() {
        usuarios();
        toca("Beto Lima");
        toca("Excluir");
        // The first tap opens the confirmation and the second confirms it.
        toca("Excluir");
        ve("Beto Lima foi excluído.");
        ve("Excluídos");
        ve("Excluído em");
        // Excluding keeps the user with ativo false and lists them under Excluídos.
        assertFalse(server.col("usuarios").get(3).get("ativo").getAsBoolean());
        toca("Beto Lima");
        toca("Reativar");
        ve("Beto Lima foi reativado.");
        naoVe("Excluídos");
        assertTrue(server.col("usuarios").get(3).get("ativo").getAsBoolean());
    }

    @Test
    public void co18_delegarConta() {
        usuarios();
        Activity antes = tela;
        toca("Beto Lima");
        toca("Tornar responsável pela conta");
        toca("Delegar");
        assertTrue(server.col("usuarios").get(3).get("dono").getAsBoolean());
        assertFalse(server.col("usuarios").get(1).get("dono").getAsBoolean());
        // Delegation restarts the activity, so the new one is taken from TesteApp's private
        // controle field.
        assertTrue(antes.isDestroyed());
        tela = ((org.robolectric.android.controller.ActivityController<?>) campo(this, TesteApp.class, "controle")).get();
        esperar();
        assertTrue(atual() instanceof UsuariosEmpresaFragment);
        ve("Personalizado");
        ve("Conta delegada · Beto Lima");
    }

    @Test
    public void co21_permissoesPorPerfil() {
        usuarios();
        toca("Beto Lima");
        toca("Permissões");
        ve("Perfil: Vendedor");
        ve("Agenda");
        toca("Perfil: Vendedor");
        toca("Gerente");
        ve("Vende, agenda e cuida do financeiro.");
        toca("Salvar permissões");
        ve("Permissões salvas.");
        assertTrue(atual() instanceof UsuariosEmpresaFragment);
        JsonObject u = server.col("usuarios").get(3);
        assertEquals("GERENTE", u.get("perfil").getAsString());
        // The Gerente preset grants four permissions.
        assertEquals(4, u.getAsJsonArray("permissoes").size());
        toca("Beto Lima");
        toca("Permissões");
        // Ticking one more permission turns the profile into Personalizado, now with five.
        toca("Cancelar ordens de serviço");
        ve("Perfil: Personalizado");
        toca("Salvar permissões");
        assertEquals("PERSONALIZADO", u.get("perfil").getAsString());
        assertEquals(5, u.getAsJsonArray("permissoes").size());
    }

    @Test
    public void co22_co23_co24_logo() throws Exception {
        entrar();
        // Before any upload the drawer shows the bundled logo resource.
        assertEquals(R.drawable.logo_nova_erp, logoDoMenu());
        abrir(new LogoFragment());
        ve("Sem logo própria (usando a do NorriVel)");
        toca("Enviar logo");
        Intent pedido = saiu();
        // The logo is picked with ACTION_OPEN_DOCUMENT, unlike the photo's GET_CONTENT.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pedido.getAction());
        devolve(pedido, Uri.parse("content://teste/minha.png"), "png");
        ve("Logo enviada.");
        ve("Logo da empresa");
        assertTrue(server.arquivos.containsKey("empresas/1/logo"));
        // The uploaded logo is cached under the company id, and the drawer switches to the
        // downloaded image.
        assertTrue(new File(tela.getCacheDir(), "logo-empresa-1.png").exists());
        assertNotEquals(R.drawable.logo_nova_erp, logoDoMenu());

        toca("Remover logo");
        toca("Remover");
        ve("Logo removida.");
        ve("Enviar logo");
        assertFalse(server.arquivos.containsKey("empresas/1/logo"));
        // Removing deletes the server file and brings the bundled logo back.
        assertEquals(R.drawable.logo_nova_erp, logoDoMenu());
    }

    /** The resource the drawer header's logo was made from (none for a downloaded one). */
    private int logoDoMenu() {
        NavigationView nav = achar(tela.getWindow().getDecorView(), NavigationView.class);
        // getCreatedFromResId gives an id only for a drawable made from a resource.
        return shadowOf(((ImageView) ((ViewGroup) nav.getHeaderView(0)).getChildAt(0)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void co22_logoSemRespostaDoMe() {
        entrar();
        // The profile request fails with 500, and the logo screen must still fall back to its
        // default state.
        server.falha("auth/me/", 500, "erro", "Fora do ar.");
        abrir(new LogoFragment());
        ve("Sem logo própria (usando a do NorriVel)");
        ve("Enviar logo");
    }
}
