/*
 * Drives the two-step creation of a new key file. The user first picks a destination folder, then
 * types at least 30 characters of free text, and only then can press the generate button. Pressing
 * it asks for an 8 to 16 character password, pads it to 16 characters, and passes folder, text and
 * password to ControladorTransmissor.gerarChave. On success the new chaves.ASB in that folder is
 * opened with the same padded password. The opened certificate and frameRetorno go to a
 * frmGerenciaChaves bean, which replaces this window.
 */
package telas;

import br.mp.mpf.asspa.client.Certificado;
import br.mp.mpf.asspa.client.Util;
import br.mp.mpf.pgr.util.ViewUtil;
import br.mp.mpf.spea.simba.transmissor.ControladorTransmissor;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;

import javax.inject.Inject;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Tela para criar um novo arquivo de chaves.
 *
 */
@Component
@Scope("prototype")
public class frmCriaChaves extends JFrame {

    private static final long serialVersionUID = -3829743834742902514L;
    /**
     * Absolute path of the chosen folder, not of the file. It stays empty until a folder is
     * approved in the chooser; chaves.ASB is appended only when the file is displayed or opened.
     */
    private String pathArquivoChaves = "";

    /**
     * Only stored here and forwarded to frmGerenciaChaves after generation, so a caller must set
     * it through setFrameRetorno before the generate button is used for the next screen to receive
     * it.
     */
    private frmPrincipal frameRetorno;

    /**
     * Field injection happens after the constructor has run, so initComponents cannot use these
     * two fields; only the event handlers touch them.
     */
    @Inject
    private ControladorTransmissor controlador;
    @Inject
    private ApplicationContext app;
    private JButton btEscolheLocal;
    private JButton btGerar;
    private JTextField fieldTextoAleatorio;
    private JLabel labelEscolhaLocal;
    private JLabel labelAviso;
    private JLabel labelTextoAleatorio;
    private JLabel labelLocal;

    /**
     * Every widget is built eagerly here. Because the class is a prototype bean, every getBean
     * call yields a fresh window with an empty path and disabled controls.
     */
    public frmCriaChaves() {
        initComponents();
    }

    private void initComponents() {

        labelEscolhaLocal = new JLabel();
        btEscolheLocal = new JButton();
        labelAviso = new JLabel();
        labelLocal = new JLabel();
        labelTextoAleatorio = new JLabel();
        fieldTextoAleatorio = new JTextField();
        btGerar = new JButton();

        // EXIT_ON_CLOSE ends the whole application when this window is closed, not just the
        // window.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        setTitle("Criar arquivo de Chaves de Acesso");

        labelEscolhaLocal.setText("1 - Escolha o local onde será salvo o arquivo de Chaves de Acesso ( chaves.ASB ):");

        btEscolheLocal.setIcon(new ImageIcon(getClass().getResource("/telas/imagens/ico_log.gif")));
        btEscolheLocal.setText("Escolher local...");
        btEscolheLocal.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                btEscolheLocalMouseReleased(evt);
            }
        });

        labelAviso.setText("<HTML>IMPORTANTE: ESTE ARQUIVO CONTERÁ A CHAVE PARA TRANSMISSÃO DE DADOS AOS ÓRGÃOS QUE UTILIZAM ESTE SISTEMA, "
                + "ENTÃO DEVERÁ SER GUARDADO COM CUIDADO. PREFERENCIALMENTE INSIRA UM DRIVE REMOVÍVEL E SALVE O ARQUIVO NELE. "
                + "NO CASO DE PERDA, COMUNIQUE IMEDIATAMENTE AOS ÓRGAOS QUE AUTORIZARAM A CHAVE.</HTML>");
        labelAviso.setVerticalAlignment(SwingConstants.TOP);
        labelAviso.setHorizontalTextPosition(SwingConstants.TRAILING);

        labelLocal.setText("Nenhum local selecionado");
        labelLocal.setVerticalAlignment(SwingConstants.TOP);

        labelTextoAleatorio.setText("2 - Digite algum texo de pelo menos 30 caracteres para garantir a aleatoriedade de sua chave:");

        // Stays disabled until a folder is approved, which enforces the step order the labels
        // describe.
        fieldTextoAleatorio.setEnabled(false);
        // All three document callbacks route to the same check, so typing, deleting and pasting
        // each re-evaluate the length.
        fieldTextoAleatorio.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                textoAleatorioTextChange(e);
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                textoAleatorioTextChange(e);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                textoAleatorioTextChange(e);
            }
        });

        btGerar.setIcon(new ImageIcon(getClass().getResource("/telas/imagens/ico_yes.gif")));
        btGerar.setText("Gerar a chave de acesso.");
        // Starts disabled; only textoAleatorioTextChange turns it on.
        btGerar.setEnabled(false);
        btGerar.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                btGerarMouseReleased(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(labelAviso, GroupLayout.DEFAULT_SIZE, 580, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(Alignment.LEADING, false)
                            .addComponent(labelEscolhaLocal)
                            .addComponent(labelLocal, GroupLayout.DEFAULT_SIZE, 461, Short.MAX_VALUE)
                            .addComponent(fieldTextoAleatorio, GroupLayout.DEFAULT_SIZE, 461, Short.MAX_VALUE)
                            .addComponent(labelTextoAleatorio)
                            .addComponent(btGerar, GroupLayout.PREFERRED_SIZE, 213, GroupLayout.PREFERRED_SIZE)
                            .addComponent(btEscolheLocal, GroupLayout.PREFERRED_SIZE, 210, GroupLayout.PREFERRED_SIZE))
                        .addContainerGap(119, Short.MAX_VALUE)))));
        layout.setVerticalGroup(layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(labelEscolhaLocal)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(labelAviso, GroupLayout.PREFERRED_SIZE, 64, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(btEscolheLocal)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(labelLocal, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(54, 54, 54)
                .addComponent(labelTextoAleatorio)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(fieldTextoAleatorio, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(btGerar)
                .addGap(69, 69, 69)));

        Toolkit kit = Toolkit.getDefaultToolkit();
        Dimension tamanhoTela = kit.getScreenSize();

        // Centres a fixed 606x378 window: on a 1366x768 screen the origin is ((1366-606)/2,
        // (768-378)/2) = (380, 195).
        setBounds((tamanhoTela.width - 606) / 2, (tamanhoTela.height - 378) / 2, 606, 378);
    }

    private void btGerarMouseReleased(java.awt.event.MouseEvent evt) {
        // A MouseListener still fires on a disabled button, unlike an action listener, so this
        // check is what keeps a click made before 30 characters of text from generating anything.
        if (!this.btGerar.isEnabled()) {
            return;
        }
        String senhaSecreta = Util.getPassword("Escolha a senha", "<HTML>Escolha uma senha de 8 a 16 caracteres para guardar"
                + " sua Chave. <br>Esta senha não poderá ser mudada e se "
                + "perdidia <br>implicará na necessidade de nova chave.</HTML>");

        // A null password aborts with an error dialog before the controller is called, so no key
        // file is written.
        if (senhaSecreta == null) {
            ViewUtil.showErrorDialog("As chaves não foram geradas porque a senha é nula.");
            return;
        }
        if ((senhaSecreta.length() >= 8) && (senhaSecreta.length() <= 16)) {
            // Passwords shorter than 16 are repeated once and cut to exactly 16 characters:
            // "abcdefgh" becomes "abcdefghabcdefgh", and the 10-character "abcdefghij" becomes
            // "abcdefghijabcdef". One doubling always suffices because the minimum length is 8.
            if (senhaSecreta.length() < 16) {
                senhaSecreta += senhaSecreta;
                senhaSecreta = senhaSecreta.substring(0, 16);
            }
            // The padded password, not what the user typed, goes both here and to
            // abrirCertificado, so the file is created and reopened with the same 16 characters.
            boolean ok = this.controlador.gerarChave(pathArquivoChaves, fieldTextoAleatorio.getText(), senhaSecreta);
            if (!ok) {
                ViewUtil.showErrorDialog("Erro ao gerar as chaves.");
                return;
            }
            //abre o arquivo recem criado.
            Certificado cert = this.controlador.abrirCertificado(pathArquivoChaves
                    + File.separator + "chaves.ASB", senhaSecreta);
            // frmGerenciaChaves carries no prototype scope, so Spring's default singleton is
            // returned and init replaces its certificate and refills its lists.
            frmGerenciaChaves frameChaves = this.app.getBean(frmGerenciaChaves.class);
            frameChaves.init(cert, frameRetorno);
            this.setVisible(false);
            frameChaves.setVisible(true);
            // Hidden and then disposed once the management screen is visible; creating another key
            // needs a fresh instance.
            dispose();

        } else {
            // Lengths outside 8 to 16 are rejected without padding or calling the controller; the
            // user retries by pressing the button again.
            ViewUtil.showErrorDialog("A senha deve ter entre 8 e 16 caracteres.");
            return;
        }
    }

    private void textoAleatorioTextChange(DocumentEvent e) {
        // Measures the whole document, not the change, so deleting back below 30 characters
        // disables the button again: 29 characters leaves it off, 30 turns it on.
        this.btGerar.setEnabled(e.getDocument().getLength() >= 30);
    }

    private void btEscolheLocalMouseReleased(java.awt.event.MouseEvent evt) {
        // Disabling first means a cancelled chooser leaves the text field disabled until another
        // folder is approved.
        fieldTextoAleatorio.setEnabled(false);
        JFileChooser fc = new JFileChooser();
        // DIRECTORIES_ONLY makes getSelectedFile a folder, which is why the file name is appended
        // separately wherever the file itself is needed.
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setDialogTitle("Selecione a pasta onde será salvo o arquivo de Chaves de Acesso");
        if (fc.showDialog(null, "Selecionar Pasta") == JFileChooser.APPROVE_OPTION) {
            pathArquivoChaves = fc.getSelectedFile().getAbsolutePath();
            // The HTML wrapper lets the label wrap a long path across lines.
            labelLocal.setText("<HTML><BODY>" + pathArquivoChaves + File.separator + "chaves.ASB" + "</BODY></HTML>");
            fieldTextoAleatorio.setEnabled(true);
        }

    }

    public frmPrincipal getFrameRetorno() {
        return frameRetorno;
    }

    public void setFrameRetorno(frmPrincipal frameRetorno) {
        this.frameRetorno = frameRetorno;
    }

}
