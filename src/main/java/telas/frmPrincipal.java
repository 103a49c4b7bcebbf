/*
 * Main window of a desktop transmitter that shows the validator data folder in use, lets the user
 * create or open a keys file, lists the cases and sends the selected case. The constructor only
 * builds the widgets, and setup fills them once the container has injected the collaborators.
 * Opening a keys file hands control to frmGerenciaChaves and hides this window; abrirAsChaves is
 * the public entry that unlocks the case list. The case number held in the shared context is set
 * per case while the list is built, set again on each selection and read by the controller calls
 * that follow. Sending runs in TarefaBackground, which drives the progress bar and re-enables the
 * list when it finishes.
 */
package telas;

import br.mp.mpf.asspa.client.Certificado;
import br.mp.mpf.asspa.client.Util;
import br.mp.mpf.pgr.client.Configurador;
import br.mp.mpf.pgr.client.Context;
import br.mp.mpf.pgr.client.ui.components.ItensJlistImagens;
import br.mp.mpf.pgr.client.ui.components.JListWithImages;
import br.mp.mpf.pgr.util.Config;
import br.mp.mpf.pgr.util.StringUtil;
import br.mp.mpf.pgr.util.ViewUtil;
import br.mp.mpf.pgr.util.progress.ProgressConsumer;
import br.mp.mpf.spea.simba.transmissor.ControladorTransmissor;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Registered as a container bean, so the injected fields below are null while the constructor runs
 * and are only usable from setup onward.
 */
@Component
public class frmPrincipal extends JFrame {

	private static final long serialVersionUID = 6776602703132600818L;

	private static final Logger log = LoggerFactory.getLogger(frmPrincipal.class);

	/* essa variavel eh usada para guardar o nome do caso atualmente selecionado */
	private String casoSelecionado;

	/**
	 * Supplies the case list, per-case properties, the send permission, certificate opening and
	 * the upload itself.
	 */
	@Inject
	private ControladorTransmissor controlador;
	@Inject
	private Configurador configurador;
	/**
	 * Its case number is the implicit argument of the controller's getPropsBoolean and getProps
	 * calls, so it must be set before either is called.
	 */
	@Inject
	private Context context;
	@Inject
	private ApplicationContext app;

	/**
	 * Stores the last opened keys file under pasta.chavesASB, so the file chooser can start from
	 * it next time.
	 */
	private Config config = new Config();

	/**
	 * Only builds the widgets; nothing here may touch injected fields, since injection happens
	 * after construction.
	 */
	public frmPrincipal() {
		initComponents();
	}

	/**
	 * Runs after injection, in this order: labels, controller messages, case list, then button
	 * states. The list stays disabled until abrirAsChaves, so no case can be chosen or sent before
	 * a keys file is opened.
	 */
	@PostConstruct
	public void setup() {
		versaoLabel.setText("Versão: " + configurador.getVersao());
		setAmbienteLabelText();
		pastaDadosValidadorLabel.setText(configurador.getPastaDadosValidador().getAbsolutePath());
		controlador.exibeMensagens();
		populaLista();
		Casos.setEnabled(false);
		gerarSenhaButton.setEnabled(true);
		abreChavesButton.setEnabled(true);
		Monitor.setText("Pasta selecionada: " + configurador.getPastaDadosValidador().getAbsolutePath());
	}
	
	/**
	 * A null text hides the environment label entirely; any other value replaces the placeholder
	 * text set in initComponents.
	 */
	private void setAmbienteLabelText(){
		String textoAmbiente = configurador.getTextoAmbiente();
		if(textoAmbiente == null){
			jLblAmbiente.setVisible(false);
		}else{
			jLblAmbiente.setText(textoAmbiente);
		}
	}
	
	/**
	 * Creates every widget, wires the mouse handlers and lays them out in a single vertical
	 * SpringLayout chain, so field order here matters only for construction, not for placement.
	 */
	private void initComponents() {

		escolhaAtendimentoLabel = new JLabel();
		escolhaAtendimentoLabel.setFont(new Font("Tahoma", Font.PLAIN, 11));
		casosScrollPane = new JScrollPane();
		enviarButton = new JButton();
		abreChavesButton = new JButton();
		gerarSenhaButton = new JButton();
		ouLabel = new JLabel();
		abrirArquivoChavesLabel = new JLabel();
		abrirArquivoChavesLabel.setFont(new Font("Tahoma", Font.PLAIN, 11));
		abrirPastaDadosValidadorLabel = new JLabel();
		abrirPastaDadosValidadorLabel.setFont(new Font("Tahoma", Font.PLAIN, 11));
		Monitor = new JTextArea();
		Monitor.setFont(new Font("Arial", Font.PLAIN, 12));
		monitorScrollPane = new JScrollPane();
		jProgresso = new JProgressBar();
		versaoLabel = new JLabel();
		versaoLabel.setText("Versão:");
		jLblAmbiente = new JLabel();

		// Closing this window ends the whole application.
		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		setTitle("Transmissor de Afastamento de Sigilo Bancário");
		
		escolhaAtendimentoLabel.setText("3 - Escolha o atendimento:");

		Casos = new JListWithImages();
		Casos.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
		Casos.setEnabled(false);
		Casos.setName("casos");
		// Selection is handled on mouse release rather than through a selection listener, so
		// keyboard changes to the selection do not update the monitor or the Send button.
		Casos.addMouseListener(new java.awt.event.MouseAdapter() {

			public void mouseReleased(java.awt.event.MouseEvent evt) {
				CasosMouseReleased(evt);
			}
		});

		casosScrollPane.setViewportView(Casos);

		enviarButton.setIcon(new ImageIcon(getClass().getResource("/telas/imagens/ico_send.gif")));
		enviarButton.setText("Enviar dados do Atendimento Selecionado");
		enviarButton.setEnabled(false);
		// A Swing listener still fires on a disabled button, which is why each handler starts by
		// checking isEnabled.
		enviarButton.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseReleased(java.awt.event.MouseEvent evt) {
				btEnviarMouseReleased(evt);
			}
		});

		abreChavesButton.setIcon(new ImageIcon(getClass().getResource("/telas/imagens/ico_yes.gif")));
		abreChavesButton.setText("Possuo um arquivo de Chaves e desejo abrí-lo");
		abreChavesButton.setToolTipText("<HTML>\n"
				+ "Caso já possua o arquivo de chaves para acesso, abra aqui.\n" + "</HTML>");
		abreChavesButton.setEnabled(false);
		abreChavesButton.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseReleased(java.awt.event.MouseEvent evt) {
				btAbreChavesMouseReleased(evt);
			}
		});

		gerarSenhaButton.setIcon(new ImageIcon(getClass().getResource("/telas/imagens/ico_no.gif")));
		gerarSenhaButton.setText("Não possuo um arquivo de Chaves para acesso");
		gerarSenhaButton
				.setToolTipText("<HTML>Cria um arquivo contendo uma Chave Privada e uma Chave Pública <BR>\n"
						+ "para acesso ao Transmisor.</HTML>");
		gerarSenhaButton.setEnabled(false);
		gerarSenhaButton.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseReleased(java.awt.event.MouseEvent evt) {
				btGerarSenhaMouseReleased(evt);
			}
		});

		ouLabel.setText("ou");

		abrirArquivoChavesLabel.setText("2 - Abrir arquivo de Chaves de Acesso:");

		abrirPastaDadosValidadorLabel.setText("1 - Pasta dadosValidador em uso:");

		Monitor.setColumns(20);
		Monitor.setLineWrap(true);
		Monitor.setRows(5);
		Monitor.setWrapStyleWord(true);
		monitorScrollPane.setViewportView(Monitor);

		versaoLabel.setHorizontalAlignment(SwingConstants.LEFT);
		
		jLblAmbiente.setFont(new Font("Tahoma", Font.BOLD, 12));
		jLblAmbiente.setForeground(new Color(255, 51, 0));
		// Placeholder only; setAmbienteLabelText overwrites it or hides the label.
		jLblAmbiente.setText("Ambiente de testes: orgaos vamp");

		//@formatter:off
		SpringLayout springLayout = new SpringLayout();
		// Constraints form one top-to-bottom chain with 10-pixel gaps: folder caption, folder
		// path, keys caption, create-keys button, "ou", open-keys button, case caption, case list,
		// Send, monitor, progress bar, then the version and environment labels side by side.
		springLayout.putConstraint(SpringLayout.NORTH, monitorScrollPane, 10, SpringLayout.SOUTH, enviarButton);
		springLayout.putConstraint(SpringLayout.NORTH, jLblAmbiente, 10, SpringLayout.SOUTH, jProgresso);
		springLayout.putConstraint(SpringLayout.WEST, jLblAmbiente, 150, SpringLayout.WEST, getContentPane());
		springLayout.putConstraint(SpringLayout.EAST, jLblAmbiente, -10, SpringLayout.EAST, getContentPane());
		springLayout.putConstraint(SpringLayout.NORTH, versaoLabel, 10, SpringLayout.SOUTH, jProgresso);
		springLayout.putConstraint(SpringLayout.WEST, versaoLabel, 10, SpringLayout.WEST, getContentPane());
		springLayout.putConstraint(SpringLayout.EAST, versaoLabel, 150, SpringLayout.WEST, getContentPane());
		springLayout.putConstraint(SpringLayout.NORTH, jProgresso, 10, SpringLayout.SOUTH, monitorScrollPane);
		springLayout.putConstraint(SpringLayout.EAST, jProgresso, -10, SpringLayout.EAST, getContentPane());
		springLayout.putConstraint(SpringLayout.EAST, monitorScrollPane, -10, SpringLayout.EAST, getContentPane());
		springLayout.putConstraint(SpringLayout.NORTH, enviarButton, 10, SpringLayout.SOUTH, casosScrollPane);
		springLayout.putConstraint(SpringLayout.NORTH, casosScrollPane, 10, SpringLayout.SOUTH, escolhaAtendimentoLabel);
		// Fixes the list viewport height: its top is 10 and its bottom 120 below the caption,
		// giving a 110-pixel-tall list.
		springLayout.putConstraint(SpringLayout.SOUTH, casosScrollPane, 120, SpringLayout.SOUTH, escolhaAtendimentoLabel);
		springLayout.putConstraint(SpringLayout.EAST, casosScrollPane, -10, SpringLayout.EAST, getContentPane());
		springLayout.putConstraint(SpringLayout.NORTH, escolhaAtendimentoLabel, 10, SpringLayout.SOUTH, abreChavesButton);
		springLayout.putConstraint(SpringLayout.NORTH, abreChavesButton, 10, SpringLayout.SOUTH, ouLabel);
		springLayout.putConstraint(SpringLayout.NORTH, ouLabel, 10, SpringLayout.SOUTH, gerarSenhaButton);
		springLayout.putConstraint(SpringLayout.NORTH, gerarSenhaButton, 10, SpringLayout.SOUTH, abrirArquivoChavesLabel);
		springLayout.putConstraint(SpringLayout.WEST, abrirArquivoChavesLabel, 10, SpringLayout.WEST, getContentPane());
		springLayout.putConstraint(SpringLayout.NORTH, abrirPastaDadosValidadorLabel, 10, SpringLayout.NORTH, getContentPane());
		springLayout.putConstraint(SpringLayout.WEST, jProgresso, 10, SpringLayout.WEST, getContentPane());
		springLayout.putConstraint(SpringLayout.WEST, monitorScrollPane, 10, SpringLayout.WEST, getContentPane());
		springLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, enviarButton, 0, SpringLayout.HORIZONTAL_CENTER, getContentPane());
		springLayout.putConstraint(SpringLayout.WEST, casosScrollPane, 10, SpringLayout.WEST, getContentPane());
		springLayout.putConstraint(SpringLayout.WEST, escolhaAtendimentoLabel, 10, SpringLayout.WEST, getContentPane());
		springLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, gerarSenhaButton, 0, SpringLayout.HORIZONTAL_CENTER, getContentPane());
		springLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, ouLabel, 0, SpringLayout.HORIZONTAL_CENTER, getContentPane());
		springLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, abreChavesButton, 0, SpringLayout.HORIZONTAL_CENTER, getContentPane());
		springLayout.putConstraint(SpringLayout.WEST, abrirPastaDadosValidadorLabel, 10, SpringLayout.WEST, getContentPane());
		getContentPane().setLayout(springLayout);
		getContentPane().add(abrirPastaDadosValidadorLabel);
		
		// Created after the layout is installed; its constraints indent it 17 pixels from the
		// caption above and stretch it to 10 pixels from the right edge.
		pastaDadosValidadorLabel = new JLabel("pastaDadosValidadorLabel");
		springLayout.putConstraint(SpringLayout.WEST, pastaDadosValidadorLabel, 17, SpringLayout.WEST, abrirPastaDadosValidadorLabel);
		springLayout.putConstraint(SpringLayout.NORTH, abrirArquivoChavesLabel, 10, SpringLayout.SOUTH, pastaDadosValidadorLabel);
		springLayout.putConstraint(SpringLayout.NORTH, pastaDadosValidadorLabel, 10, SpringLayout.SOUTH, abrirPastaDadosValidadorLabel);
		springLayout.putConstraint(SpringLayout.EAST, pastaDadosValidadorLabel, -10, SpringLayout.EAST, getContentPane());
		pastaDadosValidadorLabel.setFont(new Font("Tahoma", Font.PLAIN, 11));
		getContentPane().add(pastaDadosValidadorLabel);
		
		getContentPane().add(abrirArquivoChavesLabel);
		getContentPane().add(gerarSenhaButton);
		getContentPane().add(ouLabel);
		getContentPane().add(abreChavesButton);
		getContentPane().add(escolhaAtendimentoLabel);
		getContentPane().add(casosScrollPane);
		getContentPane().add(enviarButton);
		getContentPane().add(monitorScrollPane);
		getContentPane().add(jProgresso);
		getContentPane().add(versaoLabel);
		getContentPane().add(jLblAmbiente);
		getAccessibleContext().setAccessibleName("Transmissor Bancário SIMBA");

		// Mostra o JFrame centralizado
		setPreferredSize(new java.awt.Dimension(450, 530));
		// pack must follow setPreferredSize so the window takes the 450 by 530 size before being
		// centred.
		pack();
		setLocationRelativeTo(null); // null indica a janela central
	}


	/**
	 * Builds the list items one case at a time, since getPropsBoolean takes no case argument and
	 * reads the case number from the shared context.
	 */
	private void populaLista() {

		// carrega a lista
		List<String> listagem = controlador.getListaCasos();

		ItensJlistImagens itens = new ItensJlistImagens();

		for (String caso : listagem) {
			context.setNumeroCaso(caso);

			boolean[] props = controlador.getPropsBoolean();
			// Passes the flags in index order 0, 2, 1, so the second and third elements are
			// swapped relative to the item's parameter order.
			itens.colocarItemNoVetor(caso, props[0], props[2], props[1]);
		}

		// reseta o numero do caso do spring context
		context.setNumeroCaso(null);

		Casos.addItens(itens);
	}

	/**
	 * Sends only when the selected case's validator configuration exists and the controller
	 * accepts its validator version; otherwise it shows an error dialog and nothing is sent.
	 */
	private void btEnviarMouseReleased(MouseEvent evt) {

        if (!enviarButton.isEnabled() || Casos.getSelectedValue() == null) return;

        try {
            // The case name is passed through Util.tiraBarra both here and when sending, so the
            // configuration lookup and the upload use the same key form.
            if (configurador.getConfig(Util.tiraBarra(Casos.getSelectedValue().getName())) != null
                    && controlador.isVersaoValidador(configurador.getConfig(Util.tiraBarra(Casos.getSelectedValue().getName())))) {
                log.debug("Versão do Validador OK.");
                
                // A new worker is created per click because a SwingWorker can run only once.
                TarefaBackground tarefa = new TarefaBackground();
                tarefa.execute();

                log.debug("Chamada a tarefa em background");
            } else {
                StringBuilder msg = new StringBuilder();
                msg.append("Este atendimento não foi validado com uma versão atualizada. ");
                msg.append("Baixe a nova versão do Validador do site http://portal-validador.example/, ");
                msg.append("valide o arquivo novamente e depois envie.");
                ViewUtil.showErrorDialog(msg.toString());
            }

        } catch (IOException e) {
            // An IOException while reading the configuration blocks the send and is both logged
            // and shown to the user.
            log.error("Erro ao enviar dados.", e);
            ViewUtil.showErrorDialog("Impossível verificar versão do arquivo de atendimento.<br> Este arquivo não pode ser Enviado.");
        }

	}


	/**
	 * Opens the key-creation window from the container and registers this frame as the one to
	 * return to.
	 */
	private void btGerarSenhaMouseReleased(MouseEvent evt) {

        if (!gerarSenhaButton.isEnabled()) return;

        frmCriaChaves criaChaves = app.getBean(frmCriaChaves.class);
        criaChaves.setFrameRetorno(this);
        criaChaves.setVisible(true);
    }

	/**
	 * Called once keys are available: locks both key buttons so they cannot be used again, enables
	 * the case list and prompts for a selection. The certificate argument is not used by this
	 * method.
	 */
	public void abrirAsChaves(Certificado chavesObj) {

        abreChavesButton.setEnabled(false);
        gerarSenhaButton.setEnabled(false);
        Casos.setEnabled(true);
        Monitor.setText("Escolha um dos casos da lista para transmitir.");

    }

	/**
	 * Sequence: pick a file, ask for an 8 to 16 character password, pad it to 16, open the
	 * certificate, remember the file, then switch to the key management window.
	 */
	private void btAbreChavesMouseReleased(MouseEvent evt) {

        if (!abreChavesButton.isEnabled()) return;

        JFileChooser fc = new JFileChooser();

        /* vai abrir no diretorio informado na chave pasta.chavesASB */

        String propertyPastaChavesAsb = "pasta.chavesASB";
        // If the stored path is empty or no longer exists, the chooser keeps its default
        // directory.
        String pastaChavesAsb = config.get(propertyPastaChavesAsb);

        if (!StringUtil.isEmpty(pastaChavesAsb)) {
            File diretorio = new File(pastaChavesAsb);

            if (diretorio.exists()) {
                fc.setCurrentDirectory(diretorio);
            }
        }

        fc.setDialogTitle("Escolha o arquivo de chaves a ser aberto");
        fc.setVisible(true);
        // Cancelling or closing the dialog returns without asking for a password.
        if (fc.showDialog(null, "Selecionar Arquivo") != JFileChooser.APPROVE_OPTION) {
            return;
        }

        String path = fc.getSelectedFile().getAbsolutePath();

        String senha = Util.getPassword("Entre com a senha", "Entre com a senha de segurança de 8 a 16 caracteres");

        // A null password from a cancelled prompt fails here too, as does any length outside 8 to
        // 16.
        if (senha == null || senha.length() < 8 || senha.length() > 16) {
            ViewUtil.showErrorDialog("A senha deve ter entre 8 e 16 caracteres");
            return;
        }

        // completa a senha ate 16 caracteres repetindo-a
        if (senha.length() < 16) {
            // Doubling then cutting to 16 always fills the length, because the minimum of 8
            // doubles to 16. Example: "abcdefghij" (10) becomes "abcdefghijabcdefghij" (20) and is
            // cut to "abcdefghijabcdef".
            senha += senha;
            senha = senha.substring(0, 16);
        }

        // A null result is treated as a wrong password; nothing is stored and the window stays
        // open.
        Certificado chavesObj = controlador.abrirCertificado(path, senha);

        if (chavesObj == null) {
            ViewUtil.showErrorDialog("Senha inválida para este arquivo de chaves");
            return;
        }

        // Saves the full path of the chosen file, which the next open attempt reads back as its
        // starting location.
        config.set(propertyPastaChavesAsb, path);

        frmGerenciaChaves frmChaves = app.getBean(frmGerenciaChaves.class);
        frmChaves.init(chavesObj, this);

        // This window is hidden, not disposed, so it can be shown again later.
        this.setVisible(false);
        frmChaves.setVisible(true);
    }

	/**
	 * Ignores clicks while the list is disabled or nothing is selected. Otherwise it records the
	 * case, points the context at it, shows its properties and enables Send only if the controller
	 * allows that case.
	 */
	private void CasosMouseReleased(MouseEvent evt) {

        if (!Casos.enabled || Casos.getSelectedValue() == null) {
            return;
        }

        // Disabled first so a case that may not be sent never inherits the enabled state left by a
        // previous selection.
        enviarButton.setEnabled(false);

        // recupera o nome do caso selecionado
        casoSelecionado = Casos.getSelectedValue().getName();

        // carrego o numero do caso no contexto do spring
        context.setNumeroCaso(casoSelecionado);

        // getProps reads the case just placed in the context, so this call must follow
        // setNumeroCaso.
        Monitor.setText(controlador.getProps());

        if (controlador.podeEnviar(casoSelecionado)) {
            enviarButton.setEnabled(true);
        }

    }

	/**
	 * Runs the upload off the event thread. Widget reads and writes before the upload go through
	 * invokeAndWait, progress updates go through invokeLater, and done restores the widgets on the
	 * event thread.
	 */
	class TarefaBackground extends SwingWorker<Boolean, Object> {

        private ProgressConsumer progressConsumer = new ProgressConsumer() {

            // Running total of steps, updated only on the worker thread that calls step.
            private int value;

            @Override
            public void init(int minValue, int maxValue, int startValue) {

                // The range is applied on the event thread because Swing components must not be
                // changed from the worker thread.
                SwingUtilities.invokeLater(() -> {
                    jProgresso.setMinimum(minValue);
                    jProgresso.setMaximum(maxValue);
                    jProgresso.setValue(startValue);
                });

            }

            @Override
            public void step(int amount) {
                // The total is copied into a local because the lambda needs an effectively final
                // value, and later steps keep changing the field. Example: steps of 5 then 3 post
                // values 5 and 8.
                value += amount;
                int atual = value;
                SwingUtilities.invokeLater(() -> jProgresso.setValue(atual));

            }
        };

        /**
         * Returns true on both branches; a failed send is reported by dialog here, while a thrown
         * exception reaches done through get.
         */
        @Override
        public Boolean doInBackground() throws Exception {
            log.debug("Iniciando tarefa em background");

            // A one-element array lets the event-thread lambda hand the case name back, since a
            // lambda cannot assign a local variable.
            String[] casoEnviando = new String[1];
            // invokeAndWait blocks until the button and list are disabled and the name is read, so
            // the selection cannot change between reading it and sending it.
            SwingUtilities.invokeAndWait(() -> {
                enviarButton.setEnabled(false);

                casoEnviando[0] = Casos.getSelectedValue().getName();

                Casos.setEnabled(false);
            });

            // The progress consumer passed here is what moves the progress bar during the upload.
            if (controlador.enviarCaso(Util.tiraBarra(casoEnviando[0]), progressConsumer)) {
                ViewUtil.showInfoDialog("Aguarde processamento de conformidade com a ordem judicial.");
            } else {
                StringBuilder msg = new StringBuilder();
                msg.append("Erro na tentativa de envio. Favor realizar as correções necessárias e tente novamente. ");
                msg.append("Caso problema persista, entre em contato com o suporte do órgão requisistante do afastamento com a cópia do log de erro.");
                ViewUtil.showErrorDialog(msg.toString());
            }

            log.debug("Fim da tarefa em background");
            return true;
        }

        /**
         * Runs on the event thread after doInBackground ends, whether it returned or threw.
         */
        @Override
        protected void done() {
            // get rethrows any exception from doInBackground wrapped in ExecutionException; the
            // dialog shows its cause.
            try {
                get();
            } catch (InterruptedException | ExecutionException e) {
                log.error("Erro ao enviar dados.", e);
                ViewUtil.showErrorDialog("Erro na tentativa de envio: " + e.getCause() + ".");
            }

            // Rebuilds the list so the item flags reflect the case just sent, then re-enables the
            // list and Send in every outcome.
            populaLista();

            Casos.setEnabled(true);
            enviarButton.setEnabled(true);

            log.debug("Executado o done da tarefa em background");
        }
    }

	/**
	 * Creates the frame with new on the AWT event thread; only the constructor's widget building
	 * runs here, since setup is invoked by the container after injection.
	 */
	public static void main(String args[]) {

        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new frmPrincipal().setVisible(true);
            }
        });
    }

	/**
	 * Case list; it stays disabled until abrirAsChaves and during an upload.
	 */
	private JListWithImages Casos;

	/**
	 * Message area showing the selected folder, prompts and the selected case's properties.
	 */
	private javax.swing.JTextArea Monitor;

	private JButton abreChavesButton;

	private JButton enviarButton;

	private javax.swing.JButton gerarSenhaButton;

	private javax.swing.JLabel escolhaAtendimentoLabel;

	private javax.swing.JLabel ouLabel;

	private javax.swing.JLabel abrirArquivoChavesLabel;

	private javax.swing.JLabel abrirPastaDadosValidadorLabel;

	private javax.swing.JLabel versaoLabel;
	private JLabel jLblAmbiente;

	/**
	 * Driven only by TarefaBackground's progress consumer.
	 */
	private javax.swing.JProgressBar jProgresso;

	private javax.swing.JScrollPane casosScrollPane;

	private javax.swing.JScrollPane monitorScrollPane;

	private JLabel pastaDadosValidadorLabel;
}
