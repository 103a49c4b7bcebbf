/*
 * Checks the main window's state at start and how selecting a case sets the message and the send
 * button. Both tests share one program run. Setup makes a validated case, an unvalidated case, a
 * validated case already marked as sent by an envio/envios file, and a folder named without a
 * hyphen, then adds an --ambiente argument.
 */
package telas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.mp.mpf.pgr.client.ui.components.JListWithImages;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrincipalTest {

    @TempDir
    static File pasta;

    @BeforeAll
    static void inicia() throws Exception {
        Robo.dados = new File(pasta, "dados");
        Robo.caso("PRX-ASB1-0001", true, "2.0");
        Robo.caso("PRX-ASB1-0002", false, null);
        new File(Robo.caso("PRX-ASB1-0003", true, "2.0"), "envio/envios").createNewFile();
        new File(Robo.dados, "casos/semhifen").mkdirs();
        // The extra argument's text appears in the environment label.
        Robo.inicia(pasta, "--ambiente=Ambiente de testes");
    }

    @AfterAll
    static void para() throws Exception {
        Robo.para();
    }

    @Test
    void inicioMostraVersaoPastaAvisosECasos() {
        assertEquals("Versão: 3.0.1", Robo.<JLabel>campo(Robo.principal, "versaoLabel").getText());
        assertEquals("Ambiente de testes", Robo.<JLabel>campo(Robo.principal, "jLblAmbiente").getText());
        assertEquals(Robo.dados.getAbsolutePath(), Robo.<JLabel>campo(Robo.principal, "pastaDadosValidadorLabel").getText());
        assertTrue(Robo.aviso.contains("Servidor de testes"));
        // Four folders exist, but the list shows only three; the folder without a hyphen is left
        // out.
        assertEquals(3, Robo.<JListWithImages>campo(Robo.principal, "Casos").getModel().getSize());
        assertEquals("ico_yes.gif", Robo.icone("PRX-ASB1-0001"));
        assertEquals("ico_no.gif", Robo.icone("PRX-ASB1-0002"));
        assertEquals("ico_send.gif", Robo.icone("PRX-ASB1-0003"));
    }

    @Test
    void comChavesEmUsoOCasoMostraSeuEstadoESoOValidadoPodeSerEnviado() throws Exception {
        // The prompt text, and the send button's state per case, are checked only once a key is in
        // use.
        Robo.usaChaves(pasta, false);
        JTextArea monitor = Robo.campo(Robo.principal, "Monitor");
        JButton enviar = Robo.campo(Robo.principal, "enviarButton");
        assertEquals("Escolha um dos casos da lista para transmitir.", monitor.getText());

        Robo.seleciona("PRX-ASB1-0002");
        assertTrue(monitor.getText().startsWith("Estes dados ainda não passaram pelo validador"));
        assertFalse(enviar.isEnabled());

        Robo.seleciona("PRX-ASB1-0001");
        assertEquals("Estes dados já foram validados, e ainda não foram enviados.", monitor.getText());
        assertTrue(enviar.isEnabled());

        Robo.seleciona("PRX-ASB1-0003");
        assertTrue(monitor.getText().startsWith("Estes dados já foram validados, porém já foram enviados anteriormente."));
        // A case already sent can still be sent again.
        assertTrue(enviar.isEnabled());
    }
}
