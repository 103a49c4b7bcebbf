/*
 * Shows the state of an opened key file and lets the user request access to further computers.
 * init stores the certificate and the return window, loads the computer list from
 * ControladorTransmissor and calls preencheComputadores. That method polls the controller for
 * signatures on every pending request and stores any that arrived. It then rebuilds the authorized
 * list, the pending list and a combo of computers not yet authorized. Requesting access hands the
 * encrypted public key to a frmDadosUsuario bean; the other button installs the certificate in the
 * controller and returns to frmPrincipal. init must run before any handler, since all of them read
 * chavesObj, cp or frmRetorno.
 */
package telas;

import br.mp.mpf.asspa.client.Certificado;
import br.mp.mpf.asspa.client.Util;
import br.mp.mpf.pgr.client.to.Computador;
import br.mp.mpf.pgr.client.to.Computadores;
import br.mp.mpf.pgr.util.ViewUtil;
import br.mp.mpf.spea.simba.transmissor.ControladorTransmissor;

import java.io.IOException;
import java.util.ArrayList;

import javax.inject.Inject;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Tela para gerenciar o arquivo de chaves atualmente aberto. Permite pedir
 * chave à um órgão.
 *
 */
@Component
public class frmGerenciaChaves extends JFrame {

    private static final long serialVersionUID = -1896994916990878812L;
    private static final Logger log = LoggerFactory.getLogger(frmGerenciaChaves.class);
    /**
     * Certificate supplied by the caller; set only by init and read by every other method.
     */
    Certificado chavesObj = null;
    private frmPrincipal frmRetorno = null;
    /**
     * Full computer list fetched once in init; preencheComputadores resolves every code to a name
     * through it.
     */
    Computadores cp = null;
    /**
     * Parallel to the combo items: position i holds the code of the computer shown at combo index
     * i. This is how btPedirMouseReleased turns a selection into a code.
     */
    ArrayList<Integer> ComputadoresNoCombobox = null;
    /**
     * Field initializers run before the constructor body, so the models already exist when
     * initComponents binds the JLists to them. They are refilled later without rebuilding the
     * lists.
     */
    DefaultListModel<String> acessoAutorizadoModel = new DefaultListModel<>();
    DefaultListModel<String> pedidoAcessoModel = new DefaultListModel<>();
    /**
     * Both code lists are reread from chavesObj on every preencheComputadores call and hold only
     * the latest snapshot.
     */
    ArrayList<Integer> arrayComputadoresAcessoAutorizado = null;
    ArrayList<Integer> arrayComputadoresComPedidoDeChaves = null;

    @Inject
    private ControladorTransmissor controlador;
    @Inject
    private ApplicationContext app;
    private JComboBox<String> comboPedirAcesso;
    private JButton btUsarChaves;
    private JButton btPedir;
    private JLabel labelAcessoAutorizado;
    private JLabel labelPedidoAcesso;
    private JLabel labelPedirAcesso;
    private JList<String> jListPedidoDeAcesso;
    private JScrollPane scrollAcessoAutorizado;
    private JScrollPane scrollPedidoAcesso;
    private JList<String> listaAcessoAutorizado;

    /**
     * Without a prototype scope the container keeps one instance, so the widgets are built once
     * and each init call only refills them.
     */
    public frmGerenciaChaves() {
        initComponents();
    }

    /**
     * Order matters: cp must be assigned before preencheComputadores, which dereferences it for
     * every code.
     */
    public void init(Certificado chavesObj, frmPrincipal framePrincipal) {
        this.chavesObj = chavesObj;
        this.frmRetorno = framePrincipal;
        this.cp = this.controlador.getComputadores();
        preencheComputadores();
    }

    public void preencheComputadores() {
        // Read first only to know which requests to poll; it is read again after the loop.
        arrayComputadoresComPedidoDeChaves = chavesObj.getListaComputadoresComPedidoDeAssinatura();

        // verificar se existe alguma assinatura nova disponivel dos computadores
        // que estão marcados em pedido de assinatura.
        for (Integer codigoComputadorPedido : this.arrayComputadoresComPedidoDeChaves) {
            try {
                // Each pending code is polled with the string form of the certificate's encrypted
                // public key. pedeAssinatura passes the same literal to getPublicaEncriptada, so
                // both places produce the key the same way.
                String novaAssinatura = this.controlador.buscaAssinatura(Util.arrayDeBytes2String(this.chavesObj.getPublicaEncriptada("1234567890123456")), codigoComputadorPedido);
                // A null reply means no signature yet and leaves the request pending. Otherwise
                // the signature is set in memory first and then persisted with gravarAssinatura.
                if (novaAssinatura != null) {
                    this.chavesObj.setAssinatura(novaAssinatura, codigoComputadorPedido);
                    this.chavesObj.gravarAssinatura(codigoComputadorPedido);
                }
            } catch (IOException e) {
                log.error("Erro ao buscar recuperar assinatura.", e);
            }
        }

        // Reread after polling so the lists reflect any signature just stored.
        arrayComputadoresAcessoAutorizado = chavesObj.getListaComputadoresComAssinaturaDisponivel();
        arrayComputadoresComPedidoDeChaves = chavesObj.getListaComputadoresComPedidoDeAssinatura();
        // Cleared because this method can run more than once on the same instance; without it,
        // names would accumulate.
        acessoAutorizadoModel.clear();
        pedidoAcessoModel.clear();
        for (Integer codigoComputador : arrayComputadoresAcessoAutorizado) {
            Computador cpatual = cp.getComputador(codigoComputador);
            // A code with no matching computer, or with a null name, raises one error dialog and
            // is left out. The visible list can therefore be shorter than the array.
            if (cpatual == null || cpatual.getNome_computador() == null) {
                StringBuilder msg = new StringBuilder();
                msg.append("O Computador (código interno: ");
                msg.append(codigoComputador);
                msg.append(") constante no arquivo de chaves, não foi encontrado na ");
                msg.append("lista de computadores disponíveis. ");
                msg.append("O programa só poderá transmitir para as máquinas que aparecem ");
                msg.append("na lista de computadores com acesso autorizado. ");
                msg.append("É possível que esta máquina tenha sido desabilitada ou que ");
                msg.append("a chave usada não seja a mesma que foi aprovada. ");
                msg.append("Caso o problema persista, contate o suporte do órgão ");
                msg.append("requisitante do afastamento.");
                ViewUtil.showErrorDialog(msg.toString());
            } else {
                acessoAutorizadoModel.addElement(cpatual.getNome_computador() + " - " + cpatual.getNome_orgao());
            }
        }
        // Filled exactly like the authorized list; the message differs only in carrying <br>
        // markers.
        for (Integer codigoComputador : arrayComputadoresComPedidoDeChaves) {
            Computador cpatual = cp.getComputador(codigoComputador);
            if (cpatual == null || cpatual.getNome_computador() == null) {
                StringBuilder msg = new StringBuilder();
                msg.append("O Computador (código interno: ");
                msg.append(codigoComputador);
                msg.append(") constante no arquivo de chaves, não foi encontrado na ");
                msg.append("lista de computadores disponíveis.");
                msg.append("<br>O programa só poderá transmitir para as máquinas que aparecem ");
                msg.append("na lista de computadores com acesso autorizado. ");
                msg.append("É possível que esta máquina tenha sido desabilitada ou que ");
                msg.append("a chave usada não seja a mesma que foi aprovada.");
                msg.append("<br>Caso o problema persista, contate o suporte do órgão ");
                msg.append("requisitante do afastamento.");
                ViewUtil.showErrorDialog(msg.toString());
            } else {
                pedidoAcessoModel.addElement(cpatual.getNome_computador() + " - " + cpatual.getNome_orgao());
            }
        }
        /**
         * Agora vou preencher o combo box com o restante dos computadores
         */
        ComputadoresNoCombobox = new ArrayList<>();
        // The combo and ComputadoresNoCombobox are rebuilt together so their indices stay aligned.
        comboPedirAcesso.removeAllItems();
        for (int i = 0; i < cp.getNumeroDeComputadores(); i++) {
            boolean ok = true;
            // Only authorized computers are excluded, so a computer with a pending request still
            // appears in the combo. With computers 10, 20 and 30 and authorized [20], the combo
            // shows 10 and 30, and ComputadoresNoCombobox is [10, 30].
            for (Integer codigoComputador : arrayComputadoresAcessoAutorizado) {
                if (cp.getComputadorPorIndice(i).getCodigo_computador() == codigoComputador) {
                    ok = false;
                }
            }
            if (ok) {
                ComputadoresNoCombobox.add(cp.getComputadorPorIndice(i).getCodigo_computador());
                comboPedirAcesso.addItem(cp.getComputadorPorIndice(i).getNome_computador() + " - " + cp.getComputadorPorIndice(i).getNome_orgao());
            }
        }
    }

    private void initComponents() {

        labelAcessoAutorizado = new JLabel();
        labelPedidoAcesso = new JLabel();
        comboPedirAcesso = new JComboBox<>();
        labelPedirAcesso = new JLabel();
        btUsarChaves = new JButton();
        btPedir = new JButton();
        scrollAcessoAutorizado = new JScrollPane();
        listaAcessoAutorizado = new JList<>(acessoAutorizadoModel);
        scrollPedidoAcesso = new JScrollPane();
        jListPedidoDeAcesso = new JList<>(pedidoAcessoModel);

        // EXIT_ON_CLOSE ends the whole application when this window is closed.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Gerenciar Chave de Acesso");

        labelAcessoAutorizado.setText("Computadores com acesso autorizado");

        labelPedidoAcesso.setText("Computadores com pedido de acesso em processamento");

        labelPedirAcesso.setText("Pedir acesso a outro computador");

        btUsarChaves.setText("Usar arquivo de chaves aberto");
        btUsarChaves.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                btUsarChavesMouseReleased(evt);
            }
        });

        btPedir.setText("Pedir");
        btPedir.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                btPedirMouseReleased(evt);
            }
        });

        scrollAcessoAutorizado.setViewportView(listaAcessoAutorizado);

        scrollPedidoAcesso.setViewportView(jListPedidoDeAcesso);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                .addComponent(scrollPedidoAcesso, javax.swing.GroupLayout.DEFAULT_SIZE, 500, Short.MAX_VALUE)
                                .addComponent(scrollAcessoAutorizado, javax.swing.GroupLayout.DEFAULT_SIZE, 500, Short.MAX_VALUE)
                                .addComponent(labelAcessoAutorizado)
                                .addComponent(btUsarChaves, javax.swing.GroupLayout.Alignment.TRAILING)
                                .addComponent(labelPedidoAcesso)
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(comboPedirAcesso, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(btPedir))
                                .addComponent(labelPedirAcesso))
                        .addContainerGap())
        );
        layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(labelAcessoAutorizado)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(scrollAcessoAutorizado, javax.swing.GroupLayout.PREFERRED_SIZE, 82, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(5, 5, 5)
                        .addComponent(labelPedidoAcesso, javax.swing.GroupLayout.PREFERRED_SIZE, 14, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(scrollPedidoAcesso, javax.swing.GroupLayout.PREFERRED_SIZE, 82, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(labelPedirAcesso, javax.swing.GroupLayout.PREFERRED_SIZE, 14, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                .addComponent(comboPedirAcesso, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addComponent(btPedir))
                        .addGap(18, 18, 18)
                        .addComponent(btUsarChaves)
                        .addContainerGap(48, Short.MAX_VALUE))
        );

        java.awt.Toolkit kit = java.awt.Toolkit.getDefaultToolkit();
        java.awt.Dimension tamanhoTela = kit.getScreenSize();

        // Centres a fixed 536x396 window: on a 1366x768 screen the origin is ((1366-536)/2,
        // (768-396)/2) = (415, 186).
        setBounds((tamanhoTela.width - 536) / 2, (tamanhoTela.height - 396) / 2, 536, 396);
    }

    private void btUsarChavesMouseReleased(java.awt.event.MouseEvent evt) {

        // The certificate goes into the controller first, then the same object goes to frmRetorno.
        // This window is only hidden, not disposed, so the singleton bean stays reusable.
        controlador.setCertCliente(this.chavesObj);
        this.setVisible(false);
        frmRetorno.abrirAsChaves(chavesObj);
        frmRetorno.setVisible(true);

    }

    private void btPedirMouseReleased(java.awt.event.MouseEvent evt) {
        log.debug("Indice do combo: " + this.comboPedirAcesso.getSelectedIndex());
        if (this.comboPedirAcesso.getSelectedIndex() == -1) {
            return;
        }

        // Combo index to code through ComputadoresNoCombobox, then to the controller's computer
        // and back to its code: in the example above, index 1 yields 30.
        pedeAssinatura(controlador.getComputador(ComputadoresNoCombobox.get(comboPedirAcesso.getSelectedIndex())).getCodigo_computador());
    }

    /**
     * Public, so other classes can trigger a request for a given code. frmDadosUsuario receives
     * the key string, the certificate and the code, and gets this window as its return target;
     * this one is hidden, not disposed.
     */
    public void pedeAssinatura(int codComputador) {
        String publica = Util.arrayDeBytes2String(this.chavesObj.getPublicaEncriptada("1234567890123456"));
        log.debug("Pedindo acesso ao computador com código " + codComputador);
        frmDadosUsuario frmUsuario = this.app.getBean(frmDadosUsuario.class);
        frmUsuario.init(publica, chavesObj, codComputador);
        frmUsuario.setFrmRetorno(this);
        this.setVisible(false);
        frmUsuario.setVisible(true);
    }

    /**
     * Package-private, so reachable from other classes in telas. It first replaces the stored
     * signature for the code with an empty string, then calls marcarPedidoDeChaves. It does not
     * refresh the lists or the combo itself.
     */
    void retornoPedeAssinatura(int codComputador) {
        // mandou pedido para assinar, portanto coloca no vetor
        // dos computadores com chave pedida
        chavesObj.setAssinatura("", codComputador);
        chavesObj.marcarPedidoDeChaves(codComputador);
    }

}
