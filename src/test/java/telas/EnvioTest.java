/*
 * Sends validated cases from the main window and checks what the server receives, what is written
 * locally and what the user sees. All tests share one program run, set up once. Setup builds one
 * case for each outcome: a normal send, a zip altered after hashing, an old or missing validator
 * version, a missing hash file, an unknown computer, a computer without permission, and a name
 * that ends at the hyphen. It then puts in use a key authorized for computer 10. Each test uses
 * its own cases.
 */
package telas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.mp.mpf.pgr.client.ui.components.JListWithImages;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.HierarchyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnvioTest {

    @TempDir
    static File pasta;

    @BeforeAll
    static void inicia() throws Exception {
        Robo.dados = new File(pasta, "dados");
        Robo.caso("PRX-ASB1-0001", true, "2.0");
        File alterado = new File(Robo.caso("PRX-ASB1-0002", true, "2.0"), "envio/PRX-ASB1-0002.zip");
        // Appends one zero byte after the hash file was written, so the zip no longer matches its
        // hash.
        Files.write(alterado.toPath(), new byte[] { 0 }, StandardOpenOption.APPEND);
        // "1.9.9" records an older validator version; null writes no version line at all.
        Robo.caso("PRX-ASB1-0003", true, "1.9.9");
        Robo.caso("PRX-ASB1-0004", true, null);
        Robo.caso("PRY-ASB2-0001", true, "2.0");
        Robo.caso("ZZZ-NADA-0001", true, "2.0");
        // Leaves case 0005 validated but without its hash file.
        new File(Robo.caso("PRX-ASB1-0005", true, "2.0"), "envio/PRX-ASB1-0005.zip.hash").delete();
        Robo.caso("PRX-", true, "2.0");
        Robo.inicia(pasta);
        Robo.usaChaves(pasta, true);
    }

    @AfterAll
    static void para() throws Exception {
        Robo.para();
    }

    /**
     * Selects the case, waits until the send button is enabled, releases it and returns the first
     * dialog's text. The caller answers any later dialogs.
     */
    private static String envia(String caso) throws Exception {
        Robo.seleciona(caso);
        JButton enviar = Robo.campo(Robo.principal, "enviarButton");
        Robo.ate(enviar::isEnabled);
        Robo.solta(enviar);
        return Robo.responde(null);
    }

    @Test
    void enviaOCasoGuardaOComprovanteEMarcaComoEnviado() throws Exception {
        File recibos = new File(pasta, "recibos");
        recibos.mkdirs();
        Set<String> foraDaThreadDeEventos = new CopyOnWriteArraySet<>();
        // Records each component whose showing state changes outside the event dispatch thread.
        AWTEventListener janelaMostrada = evento -> {
            if (!SwingUtilities.isEventDispatchThread() && (((HierarchyEvent) evento).getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
                foraDaThreadDeEventos.add(evento.getSource().getClass().getName());
            }
        };
        Toolkit.getDefaultToolkit().addAWTEventListener(janelaMostrada, AWTEvent.HIERARCHY_EVENT_MASK);
        // Records each repaint requested outside the event thread for a showing component. It
        // still calls super, so painting goes on as usual.
        RepaintManager.setCurrentManager(new RepaintManager() {
            @Override
            public void addDirtyRegion(JComponent componente, int x, int y, int w, int h) {
                if (!SwingUtilities.isEventDispatchThread() && componente.isShowing()) {
                    foraDaThreadDeEventos.add(componente.getClass().getName());
                }
                super.addDirtyRegion(componente, x, y, w, h);
            }
        });
        Robo.seleciona("PRX-ASB1-0001");
        Robo.solta(Robo.campo(Robo.principal, "enviarButton"));
        // The chooser answered here picks the folder where the receipt PDF is saved.
        Robo.escolhe(recibos);
        assertTrue(Robo.responde(null).contains("Seus dados foram transferidos com sucesso."));
        assertTrue(Robo.responde(null).contains("Aguarde processamento"));
        // The list icon may change after the dialogs close, so the test waits for ico_send.gif.
        Robo.ate(() -> "ico_send.gif".equals(Robo.icone("PRX-ASB1-0001")));
        // Passing null restores Swing's default repaint manager, so later tests run without the
        // recorder.
        RepaintManager.setCurrentManager(null);
        Toolkit.getDefaultToolkit().removeAWTEventListener(janelaMostrada);
        // An empty set means every window change and repaint during the send happened on the event
        // thread.
        assertEquals(Set.of(), foraDaThreadDeEventos);

        File envio = new File(Robo.dados, "casos/PRX-ASB1-0001/envio");
        assertTrue(new File(envio, "envios").exists());
        File entregue = new File(pasta, "servidor/entregas/10/1");
        assertTrue(new File(entregue, "PRX-ASB1-0001.zip").exists());
        assertTrue(Files.readString(new File(entregue, "PRX-ASB1-0001.zip.hash").toPath()).contains("assinaturaDoHash="));
        File[] comprovante = recibos.listFiles((d, nome) -> nome.startsWith("comprovante") && nome.endsWith(".pdf"));
        assertEquals("%PDF", new String(Files.readAllBytes(comprovante[0].toPath()), 0, 4));
        JProgressBar progresso = Robo.campo(Robo.principal, "jProgresso");
        // Both the progress maximum and its final value equal the zip size plus the hash-file
        // size, so the bar ends full.
        long bytes = new File(envio, "PRX-ASB1-0001.zip").length() + new File(envio, "PRX-ASB1-0001.zip.hash").length();
        assertEquals(bytes, progresso.getMaximum());
        assertEquals(bytes, progresso.getValue());
    }

    @Test
    void zipAlteradoDepoisDoHashERecusadoEGravaFalhas() throws Exception {
        // A hash mismatch shows two dialogs and writes envio/falhas, and no envio/envios marker is
        // created.
        String erro = envia("PRX-ASB1-0002");
        assertTrue(erro.contains("Seus dados NÃO foram enviados com êxito. ERRO: o arquivo PRX-ASB1-0002.zip não confere"));
        assertTrue(Robo.responde(null).contains("Erro na tentativa de envio."));
        File envio = new File(Robo.dados, "casos/PRX-ASB1-0002/envio");
        Robo.ate(new File(envio, "falhas")::exists);
        assertFalse(new File(envio, "envios").exists());
    }

    @Test
    void falhaAntesDoEnvioEMostradaEALiberaALista() throws Exception {
        JListWithImages casos = Robo.campo(Robo.principal, "Casos");
        assertTrue(envia("PRX-ASB1-0005").contains("Erro na tentativa de envio."));
        // The list must be enabled again after a failure; otherwise the next envia call would wait
        // out its 60-second limit.
        Robo.ate(() -> casos.enabled);
        assertTrue(envia("PRX-").contains("Erro na tentativa de envio"));
        Robo.ate(() -> casos.enabled);
    }

    @Test
    void casoValidadoComVersaoAntigaOuSemVersaoNaoEEnviado() throws Exception {
        for (String caso : new String[] { "PRX-ASB1-0003", "PRX-ASB1-0004" }) {
            assertTrue(envia(caso).contains("Este atendimento não foi validado com uma versão atualizada."));
            // A version refusal writes no falhas file, unlike the hash mismatch.
            assertFalse(new File(Robo.dados, "casos/" + caso + "/envio/falhas").exists());
        }
    }

    @Test
    void computadorDesconhecidoOuSemPermissaoNaoRecebeOCaso() throws Exception {
        assertTrue(envia("ZZZ-NADA-0001").contains("não foi encontrado na lista de computadores"));
        assertTrue(Robo.responde(null).contains("Erro na tentativa de envio."));
        assertTrue(envia("PRY-ASB2-0001").contains("permissão para transmitir para o computador PRY-ASB2."));
        assertTrue(Robo.responde(null).contains("Erro na tentativa de envio."));
        // No delivery folder is created under servidor/entregas/20.
        assertFalse(new File(pasta, "servidor/entregas/20").exists());
    }
}
