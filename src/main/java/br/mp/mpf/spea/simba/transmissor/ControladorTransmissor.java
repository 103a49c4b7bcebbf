/*
 * Drives sending a validated case folder to a remote computer. getProps or getPropsBoolean inspect
 * the case's send folder and set the shared enviavel flag that podeEnviar later returns, so one of
 * them must run first. A client certificate comes from abrirCertificado or setCertCliente.
 * enviarCaso then checks the program version, finds the target computer from the case name,
 * verifies the certificate's signature against the server's public key, signs the hash file,
 * uploads the zip and hash, and records the outcome in the send folder. The remaining methods pass
 * signature lookup, key sending and version checks on to injected HTTP helpers.
 */
package br.mp.mpf.spea.simba.transmissor;

import br.mp.mpf.asspa.client.Arquivo;
import br.mp.mpf.asspa.client.Certificado;
import br.mp.mpf.asspa.client.Util;
import br.mp.mpf.pgr.client.Configurador;
import br.mp.mpf.pgr.client.Context;
import br.mp.mpf.pgr.client.Controlador;
import br.mp.mpf.pgr.client.http.IsVersaoAtual;
import br.mp.mpf.pgr.client.to.Computador;
import br.mp.mpf.pgr.util.ViewUtil;
import br.mp.mpf.pgr.util.progress.ProgressConsumer;
import br.mp.mpf.spea.simba.transmissor.http.BuscaAssinatura;
import br.mp.mpf.spea.simba.transmissor.http.EnviarArquivos;
import br.mp.mpf.spea.simba.transmissor.http.EnviarChave;
import br.mp.mpf.spea.simba.transmissor.http.GetChavePublicaServidor;

import java.io.File;
import java.io.IOException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ControladorTransmissor extends Controlador {

	private static final Logger log = LoggerFactory.getLogger(ControladorTransmissor.class);

	/**
	 * Package-private flag set by getProps and getPropsBoolean to whether the send folder exists,
	 * and read back by podeEnviar.
	 */
	boolean enviavel = false;

	/**
	 * Cached by conferirAssinatura only after a successful signature check; enviarCaso uploads
	 * only when both this and certificadoCliente are set.
	 */
	private PublicKey chavePublicaServidor;

    /**
     * Also assigned directly by setCertCliente; enviarCaso reads it at once, so it must be set
     * before any send or a NullPointerException occurs.
     */
    private Certificado certificadoCliente;

	@Inject
	private Configurador configurador;
	@Inject
	private Context context;
	@Inject
	private EnviarArquivos enviarArquivos;
	@Inject
	private EnviarChave enviarChave;
	@Inject
	private GetChavePublicaServidor getChavePublicaServidor;
	@Inject
	private BuscaAssinatura buscaAssinatura;
	@Inject
	protected IsVersaoAtual isVersaoAtual;

	/**
	 * 
	 * @return a lista de casos disponíveis para envio
	 */
	public List<String> getListaCasos() {
		// Keeps only entries whose name contains a hyphen, because enviarCaso(String) takes the
		// computer name from the hyphen-separated parts; for example "ABC-01-77" stays and
		// "leiame" is removed.
		List<String> listagem = Arquivo.listar(configurador.getPastaCasos().getAbsolutePath(), true);
		Iterator<String> iterator = listagem.iterator();
		while (iterator.hasNext()) {
			String string = iterator.next();
			if (string.indexOf('-') == -1) {
				iterator.remove();
			}
		}
		return listagem;
	}

	/**
	 * 
	 * @return as propriedades dos arquivos do caso
	 */
	public boolean[] getPropsBoolean() {

		// Reset first so a missing send folder leaves the case not sendable, whatever an earlier
		// call decided.
		enviavel = false;

		// Index 0 is true when the send folder exists (validated), index 1 when an "envios" marker
		// exists inside it (already sent), and index 2 is always false.
		boolean propriedades[] = new boolean[3];

		File f = context.getPastaEnvio();
		if (f.exists()) {
			propriedades[0] = true;
			enviavel = true;
			// "envios" is the marker file that enviarCaso writes after a successful upload.
			f = new File(context.getPastaEnvio(), "envios");
			if (f.exists()) {
				propriedades[1] = true;
			} else {
				propriedades[1] = false;
			}
		} else {
			propriedades[0] = false;
		}
		propriedades[2] = false;

		return propriedades;
	}

	/**
	 * 
	 * @return as propriedades dos arquivos do caso
	 */
	public String getProps() {

		// Runs the same checks as getPropsBoolean and updates enviavel the same way, but returns a
		// message for the user instead of flags.
		enviavel = false;

		String propriedades = "";

		File f = context.getPastaEnvio();
		if (f.exists()) {
			propriedades += "Estes dados já foram validados, ";
			enviavel = true;
			f = new File(context.getPastaEnvio(), "envios");
			if (f.exists()) {
				propriedades += "porém já foram enviados anteriormente. Envie apenas se solicitada revisão do conteúdo por motivo de atendimento não satisfatório de ordem judicial.";
			} else {
				propriedades += "e ainda não foram enviados.";
			}
		} else {
			propriedades += "Estes dados ainda não passaram pelo validador e não podem ser enviados.";
		}

		return propriedades;
	}

	/**
	 * Verifica se o caso pode ser enviado
	 * 
	 * @param casoSelecionado
	 * @return se o caso pode ser enviado ou não
	 */
	public boolean podeEnviar(String casoSelecionado) {
		// The result depends only on the flag left by the last getProps or getPropsBoolean call,
		// not on the case name passed in.
		return enviavel;
	}

	public boolean gerarChave(String pathArquivoChaves, String textoAleatorio, String senhaSecreta) {

		// The key file is always named chaves.ASB inside the given folder and is protected by the
		// given password; the boolean comes straight from Certificado.gerarCertificado.
		Certificado cert = new Certificado(pathArquivoChaves + File.separator + "chaves.ASB", senhaSecreta);

		return cert.gerarCertificado(textoAleatorio);
	}

	public Certificado abrirCertificado(String pathCertificado, String senhaSeguranca) {
		Certificado cert = new Certificado(pathCertificado, senhaSeguranca);
		// Returns the certificate only when verificarSenha accepts the password, otherwise null,
		// so callers must check for null.
		if (cert.verificarSenha()) {
			return cert;
		} else {
			return null;
		}

	}
    
    public boolean conferirAssinatura(Certificado cert, Computador computador) {
        boolean ok = false;
        try {
            // Fetches the server's public key for this computer and checks the certificate's
            // signature for the computer code against it; any exception, network failure included,
            // is printed and leaves the result false.
            PublicKey chavePublica = getChavePublicaServidor.getChavePublicaServidor(computador);
            ok = cert.verificarAssinatura(chavePublica, computador.getCodigo_computador());
            if (ok) {
                // Caching happens only on success, so a failed check keeps whatever key and
                // certificate were cached before.
                chavePublicaServidor = chavePublica;
                certificadoCliente = cert;
            } 
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ok;
    }
    
    public boolean enviarCaso(Computador computador, ProgressConsumer progressConsumer) {
            boolean enviado = false;

            // verifica(confere) assinatura
            if (certificadoCliente.getAssinatura(computador.getCodigo_computador()) != null && !certificadoCliente.getAssinatura(computador.getCodigo_computador()).trim().equals("")) {
                    log.debug("Enviando caso {} ...", context.getNumeroCaso());
                    // The check is repeated on every send, which also refreshes the cached server
                    // key for this computer.
                    if (conferirAssinatura(certificadoCliente, computador)) {
                            try {
                                    File pastaEnvio = context.getPastaEnvio();
                                    File arquivoHash = new File(pastaEnvio, context.getNumeroCaso() + ".zip.hash");
                                    Arquivo arqHash = new Arquivo(arquivoHash);
                                    // Reads the "hash" entry of <case>.zip.hash, signs its
                                    // ISO-8859-1 bytes, and writes the signature and the encrypted
                                    // public key back into that file so they travel with it; any
                                    // failure here returns false before anything is uploaded.
                                    String strHash = arqHash.getConfig("hash");
                                    String assHash = Util.arrayDeBytes2String(certificadoCliente.Assinar(strHash.getBytes("ISO-8859-1")));
                                    arqHash.setConfig("chavePublica",
                                                    Util.arrayDeBytes2String(certificadoCliente.getPublicaEncriptada("1234567890123456")));
                                    arqHash.setConfig("assinaturaDoHash", assHash);
                            } catch (Exception e) {
                                    log.error("Erro ao buscar enviar caso.", e);
                                    return false;
                            }
                            // The same signature and encrypted public key also go out as request
                            // parameters alongside the files.
                            ArrayList<String[]> parametros = new ArrayList<String[]>();
                            parametros.add(new String[] { "assinatura", certificadoCliente.getAssinatura(computador.getCodigo_computador()) });
                            parametros.add(new String[] { "chavePublica",
                                            Util.arrayDeBytes2String(certificadoCliente.getPublicaEncriptada("1234567890123456")) });
                            log.debug("Assinatura a ser enviada: " + certificadoCliente.getAssinatura(computador.getCodigo_computador()));
                            log.debug("Chave a ser enviada: "
                                            + Util.arrayDeBytes2String(certificadoCliente.getPublicaEncriptada("1234567890123456")));
                            // Exactly two files are uploaded, <case>.zip and <case>.zip.hash, both
                            // taken from the send folder.
                            ArrayList<String> arquivos = new ArrayList<String>();
                            File pastaEnvio = context.getPastaEnvio();
                            File arquivoZip = new File(pastaEnvio, context.getNumeroCaso() + ".zip");
                            File arquivoHash = new File(pastaEnvio, context.getNumeroCaso() + ".zip.hash");
                            arquivos.add(arquivoZip.getAbsolutePath());
                            arquivos.add(arquivoHash.getAbsolutePath());
                            if (chavePublicaServidor != null && certificadoCliente != null) {
                                    enviado = enviarArquivos.mandaArquivos(chavePublicaServidor, certificadoCliente, parametros, arquivos, progressConsumer, computador);
                            }
                            // The current time goes to "envios" on success, which makes getProps
                            // report the case as already sent, or to "falhas" on failure; either
                            // file is written only after the signature check passed.
                            if (enviado) {
                                    Arquivo arqenvio = new Arquivo(new File(context.getPastaEnvio(), "envios"));
                                    arqenvio.escreve(new Date().toString());
                                    arqenvio.fecha();
                            } else {
                                    Arquivo arqenvio = new Arquivo(new File(context.getPastaEnvio(), "falhas"));
                                    arqenvio.escreve(new Date().toString());
                                    arqenvio.fecha();
                            }
                    }
            } else {
                    StringBuilder msg = new StringBuilder();
                    msg.append("Não existe  no arquivo de chaves \n");
                    msg.append("permissão para transmitir para o computador ");
                    msg.append(computador.getNome_computador());
                    msg.append(".");
                    ViewUtil.showErrorDialog(msg.toString());
            }

            return enviado;
    }
    
    public boolean enviarCaso(String caso, ProgressConsumer progressConsumer) {
            // The computer name is the first two hyphen-separated parts of the case name, so
            // "ABC-01-77" gives "ABC-01"; a case name without a hyphen makes split fail with an
            // index exception.
            String nomeComputador = caso.split("-")[0] + "-" + caso.split("-")[1];
            Computador computador = getComputador(nomeComputador);
            if(computador == null) {
                    ViewUtil.showWarnDialog("O computador para o qual este caso deve ser enviado não foi encontrado na lista de computadores.");
                    return false;
            }
            log.debug("Verificando versão do Transmissor");
            // An outdated transmitter shows a warning and then ends the whole application through
            // System.exit, so no send is attempted.
            if (isVersaoAtual.isAtual()) {
                    return enviarCaso(computador, progressConsumer);
            } else {
                    StringBuilder msg = new StringBuilder();
                    msg.append("A versão deste transmissor não é atual.<br>");
                    msg.append("Favor desinstalar esta versão e instalar a mais nova.");
                    ViewUtil.showWarnDialog(msg.toString());
                    System.exit(0);
            }
            return false;
    }
	

	public String buscaAssinatura(String chavePublica, int codigoComputador) throws IOException {

		// An unknown computer code is logged and gives null, the same value returned when the
		// server has no signature.
		Computador computador = getComputador(codigoComputador);
		if(computador == null) {
			log.error("Computador código {} não localizado.", codigoComputador);
			return null;
		}
		return buscaAssinatura.buscaAssinatura(chavePublica, computador);
	}
	
	/**
	 * Devolve true se a versão local do validador é a versão atual
	 * 
	 * @param versaoLocal
	 * @throws IOException
	 */
	public boolean isVersaoValidador(String versaoLocal) throws IOException {
		// Compares the given validator version with the server's current version for program code
		// "VBMPF".
		return isVersaoAtual.isAtual(versaoLocal, "VBMPF", false);
	}
	
	public boolean isVersaoCertificados() throws IOException {
		// Same comparison for the certificate file version kept in the configuration, under the
		// code "CERTIFICADOS".
		return isVersaoAtual.isAtual(configurador.getVersaoArquivoCertificados(), "CERTIFICADOS", false);
	}

	public boolean enviarChave(ArrayList<String[]> parametros, String pathArquivoChaves, int codigoComputador) {
		boolean enviada = false;
		// Uses the same version gate as enviarCaso: when the version is outdated, the user is
		// warned and the application exits before the key is sent.
		if (isVersaoAtual.isAtual()) {
			Computador computador = getComputador(codigoComputador);
			enviada = enviarChave.mandaChave(parametros, pathArquivoChaves, computador);			
		} else {
			StringBuilder msg = new StringBuilder();
			msg.append("A versão deste transmissor não é atual.<br>");
			msg.append("Favor desinstalar esta versão e instalar a mais nova.");
			ViewUtil.showWarnDialog(msg.toString());
			System.exit(0);
		}
		return enviada;
	}
	
	/**
	 * Sets the certificate without checking its signature; enviarCaso still runs
	 * conferirAssinatura before any upload.
	 */
	public void setCertCliente(Certificado chavesObj) {
		certificadoCliente = chavesObj;
	}

}
