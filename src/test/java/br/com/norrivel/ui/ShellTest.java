package br.com.norrivel.ui;

import static org.junit.Assert.assertTrue;

import br.com.norrivel.TesteApp;
import br.com.norrivel.ui.conta.LicencasFragment;

import org.junit.Test;

public class ShellTest extends TesteApp {

    @Test
    public void sh02_loginLandsOnLicencas() {
        entrar();
        assertTrue(tela instanceof MainActivity);
        assertTrue(atual() instanceof LicencasFragment);
        naoVe("Sua licença não está ativa");
        ve("Escolha uma licença para começar");
    }
}
