/*
 * Asks for the data of the person requesting access to a computer and sends the request with
 * the public key through ControladorTransmissor.enviarChave. After the send it goes back to the
 * frmGerenciaChaves that opened it; when the request was accepted, that screen first marks the
 * computer as pending and refills its lists.
 */
package telas;

import br.mp.mpf.asspa.client.Certificado;
import br.mp.mpf.pgr.util.StringUtil;
import br.mp.mpf.pgr.util.ViewUtil;
import br.mp.mpf.spea.simba.transmissor.ControladorTransmissor;

import java.util.ArrayList;

import javax.inject.Inject;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Tela para informar os dados do solicitante de acesso a um computador.
 *
 */
@Component
@Scope("prototype")
public class frmDadosUsuario extends JFrame {

    private static final long serialVersionUID = 4551378290913734213L;

    /**
     * Nome do parâmetro enviado ao servidor e rótulo de cada campo, na ordem da tela.
     */
    private static final String[][] CAMPOS = { { "nome", "Nome completo" }, { "cpf", "CPF" },
            { "banco", "Instituição financeira" }, { "numbanco", "Número do banco" }, { "setor", "Setor" } };

    /**
     * Spring fills this after the constructor has run, so initComponents cannot use it. Only the
     * send handler reads it, once the form is on screen.
     */
    @Inject
    private ControladorTransmissor controlador;
    private String chavePublica;
    private Certificado chavesObj;
    private int codComputador;
    private frmGerenciaChaves frmRetorno;
    /**
     * Holds one field per row of CAMPOS, at the same index. The handler pairs fields[i] with
     * CAMPOS[i][0] to name each parameter.
     */
    private JTextField[] fields = new JTextField[CAMPOS.length];
    private JButton btEnviar;

    public frmDadosUsuario() {
        initComponents();
    }

    /**
     * Stores the public key, the opened key file and the computer code that the send handler
     * reads. It must be called before the button is released, or the request goes out with nulls
     * and a zero code.
     */
    public void init(String chavePublica, Certificado chavesObj, int codComputador) {
        this.chavePublica = chavePublica;
        this.chavesObj = chavesObj;
        this.codComputador = codComputador;
    }

    /**
     * Must be set before the send, because the handler always shows this screen again and, after
     * an accepted request, also calls back into it.
     */
    public void setFrmRetorno(frmGerenciaChaves frmRetorno) {
        this.frmRetorno = frmRetorno;
    }

    private void initComponents() {
        // Closing this window from its title bar ends the whole application, not just this form.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        setTitle("Dados do solicitante");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        // Labels go in a right-aligned column and fields in a left-aligned one. Each row is a
        // baseline group, so a label and its field sit on one line.
        GroupLayout.ParallelGroup rotulos = layout.createParallelGroup(Alignment.TRAILING);
        GroupLayout.ParallelGroup campos = layout.createParallelGroup(Alignment.LEADING);
        GroupLayout.SequentialGroup linhas = layout.createSequentialGroup();
        for (int i = 0; i < CAMPOS.length; i++) {
            JLabel label = new JLabel(CAMPOS[i][1] + ":");
            fields[i] = new JTextField(30);
            fields[i].setName(CAMPOS[i][0]);
            rotulos.addComponent(label);
            campos.addComponent(fields[i]);
            linhas.addGroup(layout.createParallelGroup(Alignment.BASELINE).addComponent(label).addComponent(fields[i]));
        }

        btEnviar = new JButton("Enviar pedido de acesso");
        // Only a mouse release triggers the send. No ActionListener is registered, so keyboard
        // activation of the button does nothing.
        btEnviar.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                btEnviarMouseReleased(evt);
            }
        });
        campos.addComponent(btEnviar);
        linhas.addComponent(btEnviar);

        layout.setHorizontalGroup(layout.createSequentialGroup().addGroup(rotulos).addGroup(campos));
        layout.setVerticalGroup(linhas);
        pack();
        setLocationRelativeTo(null);
    }

    private void btEnviarMouseReleased(java.awt.event.MouseEvent evt) {
        // Mouse listeners still receive events when the button is disabled, so the handler checks
        // isEnabled itself.
        if (!btEnviar.isEnabled()) {
            return;
        }
        // The public key comes first, then one pair per CAMPOS row in screen order, for example
        // {"cpf", "123.456.789-01"}. Each value is trimmed.
        ArrayList<String[]> parametros = new ArrayList<>();
        parametros.add(new String[] { "chavePublica", chavePublica });
        for (int i = 0; i < CAMPOS.length; i++) {
            // Stops at the first empty field in screen order and names its label. Nothing is sent
            // and the form stays open.
            if (StringUtil.isEmpty(fields[i].getText())) {
                ViewUtil.showErrorDialog("Preencha o campo " + CAMPOS[i][1] + ".");
                return;
            }
            parametros.add(new String[] { CAMPOS[i][0], fields[i].getText().trim() });
        }
        // If enviarChave returns false, the calling screen is neither marked nor refilled, but
        // this form still closes below.
        if (controlador.enviarChave(parametros, chavesObj.getPath(), codComputador)) {
            frmRetorno.retornoPedeAssinatura(codComputador);
            frmRetorno.preencheComputadores();
        }
        // Hides this form, shows the calling screen, then releases this form's window resources.
        setVisible(false);
        frmRetorno.setVisible(true);
        dispose();
    }
}
