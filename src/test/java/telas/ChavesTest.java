/*
 * Exercises the key screens the way a user does, through Robo: creating a key file, opening it
 * with a wrong and a right password, and requesting access to computer 10 until the request is
 * approved or refused. Each test starts the program against a new temporary folder and disposes of
 * every window afterwards. Robo.solta only queues a mouse release, so each later step first waits
 * for the window or dialog it expects.
 */
package telas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.mp.mpf.asspa.client.Certificado;
import br.mp.mpf.spea.simba.transmissor.ControladorTransmissor;

import java.io.File;
import java.nio.file.Files;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChavesTest {

    /**
     * Each test gets a new folder for the key file, the data folder and the server's files, so
     * tests share no files.
     */
    @TempDir
    File pasta;

    private ControladorTransmissor controlador;

    @BeforeEach
    void inicia() throws Exception {
        // Robo.inicia answers the notice dialog shown at start and waits for the main window
        // before the test continues.
        Robo.inicia(pasta);
        controlador = Robo.bean(ControladorTransmissor.class);
    }

    @AfterEach
    void para() throws Exception {
        Robo.para();
    }

    @Test
    void criaArquivoDeChavesQueReabreComAMesmaSenha() throws Exception {
        Robo.solta(Robo.campo(Robo.principal, "gerarSenhaButton"));
        frmCriaChaves cria = Robo.espera(frmCriaChaves.class);
        Robo.solta(Robo.campo(cria, "btEscolheLocal"));
        Robo.escolhe(pasta);
        JTextField texto = Robo.campo(cria, "fieldTextoAleatorio");
        JButton gerar = Robo.campo(cria, "btGerar");
        // A 29-character text keeps the generate button disabled, while the 37-character text that
        // follows enables it.
        SwingUtilities.invokeAndWait(() -> texto.setText("vinte e nove letras aqui, só."));
        assertFalse(gerar.isEnabled());
        SwingUtilities.invokeAndWait(() -> texto.setText("trinta letras ou mais, para a semente"));

        Robo.solta(gerar);
        // The 5-character "curta" breaks the 8-to-16 rule. The error dialog is answered next, then
        // generation is retried with 8 characters.
        Robo.responde("curta");
        assertTrue(Robo.responde(null).contains("A senha deve ter entre 8 e 16 caracteres."));
        Robo.solta(gerar);
        Robo.responde("segredo1");

        frmGerenciaChaves gerencia = Robo.espera(frmGerenciaChaves.class);
        assertEquals(2, Robo.<JComboBox<String>>campo(gerencia, "comboPedirAcesso").getItemCount());
        assertNotNull(controlador.abrirCertificado(new File(pasta, "chaves.ASB").getPath(), Robo.SENHA));
    }

    @Test
    void abreArquivoDeChavesSoComASenhaCertaEGuardaSuaPasta() throws Exception {
        // Builds the key file directly with Robo.SENHA, bypassing the creation screen.
        controlador.gerarChave(pasta.getAbsolutePath(), "trinta letras ou mais, para a semente", Robo.SENHA);
        File chaves = new File(pasta, "chaves.ASB");
        Robo.solta(Robo.campo(Robo.principal, "abreChavesButton"));
        Robo.escolhe(chaves);
        Robo.responde("segredo2");
        assertTrue(Robo.responde(null).contains("Senha inválida para este arquivo de chaves"));

        Robo.solta(Robo.campo(Robo.principal, "abreChavesButton"));
        Robo.escolhe(chaves);
        Robo.responde("segredo1");
        Robo.espera(frmGerenciaChaves.class);
        // Opening a key file hides the main window while the key manager is shown.
        assertFalse(Robo.principal.isShowing());

        // After a restart, Robo.escolhe returns the folder the chooser opened in. That folder must
        // be the one holding the last key file opened.
        Robo.para();
        Robo.inicia(pasta);
        Robo.solta(Robo.campo(Robo.principal, "abreChavesButton"));
        assertEquals(pasta, Robo.escolhe(chaves));
        Robo.responde("segredo1");
        Robo.espera(frmGerenciaChaves.class);
    }

    @Test
    void pedidoDeAcessoFicaPendenteAteOOperadorAprovar() throws Exception {
        controlador.gerarChave(pasta.getAbsolutePath(), "trinta letras ou mais, para a semente", Robo.SENHA);
        String path = new File(pasta, "chaves.ASB").getPath();
        frmGerenciaChaves gerencia = Robo.bean(frmGerenciaChaves.class);
        Certificado cert = controlador.abrirCertificado(path, Robo.SENHA);
        // init runs on the event thread. The manager is initialized directly instead of through
        // the open-key dialog.
        SwingUtilities.invokeAndWait(() -> gerencia.init(cert, Robo.principal));

        // The request is queued without waiting, and the test then waits for the data form to
        // show.
        SwingUtilities.invokeLater(() -> gerencia.pedeAssinatura(10));
        // With every field empty, the first one in screen order, "Nome completo", is the one
        // reported.
        Robo.solta(Robo.campo(Robo.espera(frmDadosUsuario.class), "btEnviar"));
        assertTrue(Robo.responde(null).contains("Preencha o campo Nome completo."));
        Robo.pede(gerencia, 10, "123.456.789-01");
        assertTrue(Robo.responde(null).contains("Sua chave foi enviada para ativação."));
        // The send handler closes the data form, so the test waits for the manager to be showing
        // again.
        Robo.ate(gerencia::isShowing);
        DefaultListModel<String> pendentes = Robo.campo(gerencia, "pedidoAcessoModel");
        DefaultListModel<String> autorizados = Robo.campo(gerencia, "acessoAutorizadoModel");
        assertEquals("PRX-ASB1 - Procuradoria da República Exemplo", pendentes.get(0));
        // Checks that the saved request is a PDF by its first four bytes, "%PDF".
        File[] pedido = pasta.listFiles((d, nome) -> nome.startsWith("pedidoDeAprovacao") && nome.endsWith(".pdf"));
        assertEquals("%PDF", new String(Files.readAllBytes(pedido[0].toPath()), 0, 4));

        // Refilling the lists again still leaves exactly one pending entry and no authorized one.
        SwingUtilities.invokeAndWait(gerencia::preencheComputadores);
        assertEquals(1, pendentes.size());
        assertTrue(autorizados.isEmpty());

        // Approves through the server's aprovar URL for computer 10. The reply counts one approved
        // request.
        assertEquals("aprovados: 1", Robo.aprova(10));
        Certificado reaberto = controlador.abrirCertificado(path, Robo.SENHA);
        // Only after reopening the key file and calling init again does the computer move from the
        // pending list to the authorized list.
        SwingUtilities.invokeAndWait(() -> gerencia.init(reaberto, Robo.principal));
        assertTrue(pendentes.isEmpty());
        assertEquals("PRX-ASB1 - Procuradoria da República Exemplo", autorizados.get(0));
        assertTrue(controlador.conferirAssinatura(controlador.abrirCertificado(path, Robo.SENHA), controlador.getComputador(10)));
    }

    @Test
    void pedidoRecusadoMostraOMotivoENaoFicaPendente() throws Exception {
        // Puts a key in use without requesting or approving any access.
        Robo.usaChaves(pasta, false);
        frmGerenciaChaves gerencia = Robo.bean(frmGerenciaChaves.class);
        // The CPF "123" is refused. After the error is answered, the form still closes, but the
        // pending list stays empty.
        Robo.pede(gerencia, 10, "123");
        assertTrue(Robo.responde(null).contains("Ocorreu um erro: CPF inválido."));
        Robo.ate(gerencia::isShowing);
        assertTrue(Robo.<DefaultListModel<String>>campo(gerencia, "pedidoAcessoModel").isEmpty());
    }
}
