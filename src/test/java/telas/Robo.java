package telas;

import br.mp.mpf.asspa.client.Certificado;
import br.mp.mpf.pgr.client.ui.components.JListWithImages;
import br.mp.mpf.spea.simba.transmissor.ControladorTransmissor;
import br.mp.mpf.spea.simba.transmissor.Main;

import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.springframework.context.ApplicationContext;

import servidor.ServidorStandIn;

/**
 * Starts the program as a user does, against the server stand-in on loopback, and plays the
 * user: releases the mouse on components and answers the dialogs the program opens.
 */
final class Robo {

    static HttpServer servidor;
    static frmPrincipal principal;
    static File dados;
    /** The server notice answered at start. */
    static String aviso;

    /** Lays out the data folder {@code pasta/dados} before, and starts Main with it. */
    static void inicia(File pasta, String... extras) throws Exception {
        dados = new File(pasta, "dados");
        new File(dados, "casos").mkdirs();
        servidor = ServidorStandIn.iniciar(0, new File("stubs/servidor/dados.properties"), new File(pasta, "servidor"));
        String[] args = { "--servidor=" + endereco(), "--pastaDadosValidador=" + dados.getAbsolutePath() };
        String[] todos = Arrays.copyOf(args, args.length + extras.length);
        System.arraycopy(extras, 0, todos, args.length, extras.length);
        Main.main(todos);
        aviso = responde(null);
        principal = espera(frmPrincipal.class);
    }

    static void para() throws Exception {
        servidor.stop(0);
        SwingUtilities.invokeAndWait(() -> {
            for (Window janela : Window.getWindows()) {
                janela.dispose();
            }
        });
    }

    static String endereco() {
        return "http://localhost:" + servidor.getAddress().getPort() + "/";
    }

    /** The operator's approval of pending requests on the stand-in. */
    static String aprova(int computador) throws Exception {
        return new String(new URL(endereco() + "aprovar?computador=" + computador).openStream().readAllBytes());
    }

    static <T> T bean(Class<T> tipo) {
        return Robo.<ApplicationContext>campo(principal, "app").getBean(tipo);
    }

    /**
     * A case folder; when validated, its sending folder holds the zip of {@code linhas} and the
     * hash file, and {@code versao} (if any) is its validator version.
     */
    static File caso(String nome, boolean validado, String versao) throws Exception {
        File caso = new File(dados, "casos/" + nome);
        File envio = new File(caso, "envio");
        (validado ? envio : caso).mkdirs();
        if (validado) {
            File zip = new File(envio, nome + ".zip");
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                out.putNextEntry(new ZipEntry("extrato.txt"));
                out.write("001;conta;100,00\n002;conta;200,00\n003;conta;300,00\n".getBytes());
            }
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(zip.toPath())));
            Files.writeString(new File(envio, nome + ".zip.hash").toPath(), "hash=" + hash + "\n");
        }
        if (versao != null) {
            Files.writeString(new File(dados, "versoes.properties").toPath(), nome + "=" + versao + "\n",
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        return caso;
    }

    static final String SENHA = "segredo1segredo1";

    /**
     * Creates a key file in the folder and puts it in use through frmGerenciaChaves, as the user
     * does; when authorized, access to computer 10 is first requested and approved on the stand-in.
     */
    static Certificado usaChaves(File pasta, boolean autorizada) throws Exception {
        ControladorTransmissor controlador = bean(ControladorTransmissor.class);
        controlador.gerarChave(pasta.getAbsolutePath(), "um texto aleatório de mais de trinta letras", SENHA);
        Certificado cert = controlador.abrirCertificado(new File(pasta, "chaves.ASB").getAbsolutePath(), SENHA);
        frmGerenciaChaves gerencia = bean(frmGerenciaChaves.class);
        SwingUtilities.invokeAndWait(() -> gerencia.init(cert, principal));
        if (autorizada) {
            pede(gerencia, 10, "123.456.789-01");
            responde(null);
            aprova(10);
            SwingUtilities.invokeAndWait(gerencia::preencheComputadores);
        }
        solta(campo(gerencia, "btUsarChaves"));
        ate(() -> principal.isShowing() && Robo.<JListWithImages>campo(principal, "Casos").enabled);
        return cert;
    }

    /** Asks for access to the computer through frmDadosUsuario, filled with this CPF. */
    static void pede(frmGerenciaChaves gerencia, int computador, String cpf) throws Exception {
        SwingUtilities.invokeLater(() -> gerencia.pedeAssinatura(computador));
        frmDadosUsuario form = espera(frmDadosUsuario.class);
        JTextField[] campos = campo(form, "fields");
        String[] valores = { "Maria da Silva", cpf, "Banco Exemplo", "999", "Atendimento Judicial" };
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < valores.length; i++) {
                campos[i].setText(valores[i]);
            }
        });
        solta(campo(form, "btEnviar"));
    }

    /** Clicks the case in the main window's list, once the list is enabled, and waits for the handler. */
    static void seleciona(String caso) throws Exception {
        JListWithImages casos = campo(principal, "Casos");
        ate(() -> casos.enabled);
        SwingUtilities.invokeAndWait(() -> casos.setSelectedValue(item(caso), false));
        solta(casos);
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** The file name of the icon the main window's list draws for the case. */
    static String icone(String caso) {
        String icone = item(caso).getIcon().toString();
        return icone.substring(icone.lastIndexOf('/') + 1);
    }

    /** The case's item in the main window's list. */
    static JLabel item(String caso) {
        JListWithImages casos = campo(principal, "Casos");
        for (int i = 0; i < casos.getModel().getSize(); i++) {
            if (casos.getModel().getElementAt(i).getName().equals(caso)) {
                return casos.getModel().getElementAt(i);
            }
        }
        throw new AssertionError("Caso fora da lista: " + caso);
    }

    /** Releases the mouse on the component, as a click does, without waiting for the handler. */
    static void solta(Component componente) {
        SwingUtilities.invokeLater(() -> componente.dispatchEvent(new MouseEvent(componente, MouseEvent.MOUSE_RELEASED,
                System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1)));
    }

    /** Answers the next message or password dialog with OK and returns its text. */
    static String responde(String senha) throws Exception {
        JDialog dialogo = dialogo();
        JOptionPane painel = procura(dialogo, JOptionPane.class);
        Object mensagem = painel.getMessage();
        String texto = mensagem instanceof Object[] ? ((JLabel) ((Object[]) mensagem)[0]).getText() : String.valueOf(mensagem);
        SwingUtilities.invokeAndWait(() -> {
            if (senha != null) {
                procura(dialogo, JPasswordField.class).setText(senha);
            }
            painel.setValue(JOptionPane.OK_OPTION);
        });
        ate(() -> !dialogo.isShowing());
        return texto;
    }

    /** Picks the file or folder in the next file chooser and returns the folder it opened in. */
    static File escolhe(File arquivo) throws Exception {
        JDialog dialogo = dialogo();
        JFileChooser seletor = procura(dialogo, JFileChooser.class);
        File inicial = seletor.getCurrentDirectory();
        SwingUtilities.invokeAndWait(() -> {
            seletor.setSelectedFile(arquivo);
            seletor.approveSelection();
        });
        ate(() -> !dialogo.isShowing());
        return inicial;
    }

    /** The next dialog, once it is active and so ready to take the answer. */
    static JDialog dialogo() {
        JDialog dialogo = espera(JDialog.class);
        ate(dialogo::isActive);
        return dialogo;
    }

    static <T extends Window> T espera(Class<T> tipo) {
        Window[] achada = new Window[1];
        ate(() -> {
            for (Window janela : Window.getWindows()) {
                if (tipo.isInstance(janela) && janela.isShowing()) {
                    achada[0] = janela;
                    return true;
                }
            }
            return false;
        });
        return tipo.cast(achada[0]);
    }

    static void ate(BooleanSupplier condicao) {
        long limite = System.currentTimeMillis() + 60000;
        while (!condicao.getAsBoolean()) {
            if (System.currentTimeMillis() > limite) {
                throw new AssertionError("Tempo esgotado esperando a tela.");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static <T extends Component> T procura(Container raiz, Class<T> tipo) {
        for (Component filho : raiz.getComponents()) {
            if (tipo.isInstance(filho)) {
                return tipo.cast(filho);
            }
            if (filho instanceof Container) {
                T achado = procura((Container) filho, tipo);
                if (achado != null) {
                    return achado;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static <T> T campo(Object objeto, String nome) {
        try {
            Field campo = objeto.getClass().getDeclaredField(nome);
            campo.setAccessible(true);
            return (T) campo.get(objeto);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
