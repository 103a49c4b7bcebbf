/*
 * Uploads files to a server in two rounds and turns the server's tagged reply into a PDF receipt
 * saved in a folder the user picks. mandaArquivos posts the form parameters to "pedeCodigo" to get
 * a code, signs it with the client certificate, adds the signature as the "codigo" parameter, and
 * then posts the parameters and files to the URL from getServletUrl. A missing reply, or one
 * holding <erro>, ends in a warning dialog. Otherwise getComprovanteHtml builds the receipt HTML
 * from the reply's tags, and Html2Pdf writes it to disk.
 */
package br.mp.mpf.spea.simba.transmissor.http;

import br.mp.mpf.asspa.client.Certificado;
import br.mp.mpf.asspa.client.Util;
import br.mp.mpf.pgr.client.Configurador;
import br.mp.mpf.pgr.client.http.PostToUrl;
import br.mp.mpf.pgr.client.to.Computador;
import br.mp.mpf.pgr.util.ViewUtil;
import br.mp.mpf.pgr.util.progress.ProgressConsumer;
import br.org.mpf.pgr.asspa.html2pdf.Html2Pdf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Envia os arquivos ao servidor e gera o comprovante de envio
 */
public class EnviarArquivos {
	private static final Logger log = LoggerFactory.getLogger(EnviarArquivos.class);
	/**
	 * Used only by getComprovanteHtml, to find the image folder passed to Util.getBrasao.
	 */
	@Inject
	protected Configurador configurador;
	
	/**
	 * Performs both posts: the code request without files, and the upload with files and progress
	 * reporting.
	 */
	@Inject
	private PostToUrl postToUrl;

	/**
	 * Path of the upload post, also printed on the receipt as the destination address; subclasses
	 * override it to send elsewhere.
	 */
	protected String getServletUrl() {
		return "upload";
	}
	
	/**
	 * Manda os arquivos por http
	 * 
	 * @param chavePublicaServidor
	 *            - Chave pública do servidor
	 * @param certificadoCliente
	 *            - Certificado Cliente necessário para a autenticação do
	 *            cliente
	 * @param parametros
	 *            - Parâmetros do form HTML
	 * @param arquivos
	 *            - Caminho dos arquivos que serão enviados por upload.
	 * @param progressConsumer
	 *            - Consumidor de progresso.
	 * @param computador
	 *            - computador de destino dos arquivos
	 * @return Se enviou ou não.
	 */
	public boolean mandaArquivos(PublicKey chavePublicaServidor,
			Certificado certificadoCliente, ArrayList<String[]> parametros,
			ArrayList<String> arquivos, ProgressConsumer progressConsumer,
			Computador computador) {

		// Stays false until the upload reply passes the error check; after that it stays true even
		// if saving the receipt fails, so the catch block can tell the user the data arrived.
		boolean retorno = false;
		String autenticaUrl = "pedeCodigo";
		String servletUrl = getServletUrl();
		try {
			// A null file list sends only the form fields; if the reply has no <numero> tag, the
			// method returns false without showing any dialog.
			String codigo = postToUrl.post(computador, autenticaUrl, parametros, null); // código de autenticação
			if (codigo == null || codigo.indexOf("<numero>") == -1)
				return retorno;
			// Takes the text between the first <numero> and </numero>; for example, "
			// x<numero>123</numero>" gives "123</numero>" here and "123" on the next line.
			codigo = codigo.trim().split("<numero>")[1];
			codigo = codigo.trim().split("</numero>")[0];
			// Appends to the caller's list, so reusing the same list in a second call leaves an
			// earlier "codigo" entry in it; getBytes uses the platform default charset.
			parametros.add(new String[] { "codigo", Util.arrayDeBytes2String(certificadoCliente.Assinar(codigo.getBytes())) });
			String resposta = postToUrl.post(computador, servletUrl, parametros, arquivos, progressConsumer);
			// A null reply is treated as a connection failure, and a reply holding <erro> as a
			// rejection whose text is shown to the user.
			if (resposta == null || resposta.indexOf("<erro>") != -1) {
				if (resposta != null) {
					// Text between the first <erro> and </erro>.
					String erro = resposta.split("<erro>")[1].split("</erro>")[0];
					StringBuilder msg = new StringBuilder();
					msg.append("Seus dados NÃO foram enviados com êxito.");
					msg.append(" ERRO: ");
					msg.append(erro);
					msg.append("\nEntre em contato com o suporte do órgão requisitante do afastamento.");
					msg.append("<br/>");
					// Support contact details from computador are added so the user knows whom to
					// reach.
					msg.append("<br/><b>Órgão requisitantes: </b>" + computador.getSigla_orgao() + "-" + computador.getNome_orgao() + ".");
					msg.append("<br/><b>Setor responsável: </b>" + computador.getSigla_setor_resp() + "-" + computador.getSetor_resp() + ".");
					msg.append("<br/><b>Nome do computador: </b>" + computador.getNome_computador() + ".");
					msg.append("<br/><b>Telefone de suporte: </b>" + computador.getTelefone_suporte() + ".");
					msg.append("<br/><b>E-mail de suporte: </b>" + computador.getEmail_suporte() + ".");
					ViewUtil.showWarnDialog(msg.toString());
				} else {
					StringBuilder msg = new StringBuilder();
					msg.append("Seus dados NÃO foram enviados com êxito. Erro de Conexão.");
					msg.append(" Verifique sua configuração de rede, conexão com a internet ou a configuração de proxy.");
					msg.append(" Caso o problema persista, consulte o suporte de informática do seu setor e, por fim, o suporte do órgão requisitante do afastamento.");
					msg.append("<br/>");
					msg.append("<br/><b>Órgão requisitantes: </b>" + computador.getSigla_orgao() + "-" + computador.getNome_orgao() + ".");
					msg.append("<br/><b>Setor responsável: </b>" + computador.getSigla_setor_resp() + "-" + computador.getSetor_resp() + ".");
					msg.append("<br/><b>Nome do computador: </b>" + computador.getNome_computador() + ".");
					msg.append("<br/><b>Telefone de suporte: </b>" + computador.getTelefone_suporte() + ".");
					msg.append("<br/><b>E-mail de suporte: </b>" + computador.getEmail_suporte() + ".");
					ViewUtil.showWarnDialog(msg.toString());
				}
				// Both failure branches return false after the dialog.
				return false;
			}
			// A reply missing any tag that the receipt reads makes this throw while retorno is
			// still false, so the error is only logged and no dialog is shown.
			String html = getComprovanteHtml(resposta, computador, servletUrl);
			retorno = true; // os dados já foram entregues; falta salvar o comprovante
			
			String absolutePath = null;
			JFileChooser fc = new JFileChooser();
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fc.setDialogTitle("Selecione a pasta para salvar o comprovante de envio");
			boolean ok = false;
			// Reopens the chooser until the user approves a folder; cancelling just shows it
			// again.
			while(!ok) {
				// The dialog runs on the Swing event thread and this thread blocks until it
				// closes; invokeAndWait throws an Error if called from the event thread, so
				// mandaArquivos must run on a different thread.
				FutureTask<Integer> escolha = new FutureTask<>(() -> fc.showDialog(null, "Selecionar Pasta"));
				SwingUtilities.invokeAndWait(escolha);
				if (escolha.get() == JFileChooser.APPROVE_OPTION) {
					absolutePath = fc.getSelectedFile().getAbsolutePath();
					ok = true;
				}
			}
			// The <data> value becomes part of the file name, with colons turned into dots and
			// spaces into underscores; for example, "A 10:30" gives "comprovanteA_10.30.pdf".
			String nomeArquivoSaida = absolutePath + File.separator + "comprovante" + resposta.split("<data>")[1].split("</data>")[0].replaceAll(":", ".").replaceAll(" ", "_")  + ".pdf";
			// try-with-resources closes the stream even when the conversion throws; an existing
			// file with the same name is overwritten.
			try (OutputStream os = new FileOutputStream(nomeArquivoSaida)) {
				Html2Pdf.convert(html, os);
			}
			StringBuilder msg = new StringBuilder();
			msg.append("Seus dados foram transferidos com sucesso. ");
			msg.append("Foi emitido um comprovante de entrega, que foi salvo na pasta: ");
			msg.append(absolutePath);
			msg.append(".");
			ViewUtil.showInfoDialog(msg.toString());
		} catch (Exception e) {
			log.error("Erro ao enviar arquivos.", e);
			// Only failures after a confirmed upload reach the user; earlier ones are just logged,
			// and the method returns false.
			if (retorno) {
				ViewUtil.showErrorDialog("Seus dados foram transferidos com sucesso, mas não foi possível salvar o comprovante de envio: " + e.getMessage());
			}
		}
		
		return retorno;
	}

	/**
	 * Every tag read here (entrega, arquivos_entregues, setor, numbanco, banco, caso, data,
	 * listaArquivos, assinatura, bancoatend) must be present, or split(...)[1] throws
	 * ArrayIndexOutOfBoundsException, which mandaArquivos catches.
	 */
	protected String getComprovanteHtml(String resposta, Computador computador, String servletUrl) {
		String nomeOrgao = computador.getNome_orgao();
		String nomeComputador = computador.getNome_computador();
		String orgaoIndepend = computador.getOrgao_independente();
		// The literal text "null", in any case, is printed as empty; nomeOrgao and nomeComputador
		// get no such filtering.
		if(orgaoIndepend.equalsIgnoreCase("null")) {
			orgaoIndepend = "";
		}
		String setorResp = computador.getSetor_resp();
		if(setorResp.equalsIgnoreCase("null")) {
			setorResp = "";
		}
		String siglaSetorResp = computador.getSigla_setor_resp();
		if(siglaSetorResp.equalsIgnoreCase("null")) {
			siglaSetorResp = "";
		}
		
		String protocolo = resposta.split("<entrega>")[1].split("</entrega>")[0].trim();
		// Left-pads the delivery number with zeros to five characters, e.g. "42" becomes "00042"
		// and then nomeComputador + "-ASB-00042"; longer numbers are kept unchanged.
		while (protocolo.length() < 5) {
			protocolo = "0" + protocolo;
		}
		protocolo = nomeComputador + "-ASB-" + protocolo;
		String tabelaArquivos = resposta.split("<arquivos_entregues>")[1].split("</arquivos_entregues>")[0].trim();
		// Rewrites the delivered-file list as table rows: each <arquivo> becomes a row, and its
		// name, size and hash become three cells that match the three header columns added below;
		// the patterns contain no regex metacharacters.
		tabelaArquivos = tabelaArquivos.replaceAll("<arquivo>", "<tr>");
		tabelaArquivos = tabelaArquivos.replaceAll("<nm_arquivo>", "<td>");
		tabelaArquivos = tabelaArquivos.replaceAll("<tam_arquivo>", "<td>");
		tabelaArquivos = tabelaArquivos.replaceAll("<hash_arquivo>", "<td>");
		tabelaArquivos = tabelaArquivos.replaceAll("</arquivo>", "</tr>");
		tabelaArquivos = tabelaArquivos.replaceAll("</nm_arquivo>", "</td>");
		tabelaArquivos = tabelaArquivos.replaceAll("</tam_arquivo>", "</td>");
		tabelaArquivos = tabelaArquivos.replaceAll("</hash_arquivo>", "</td>");
		String html = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\"><title>Comprovante</title></head><body>";
		html += "<style type=\"text/css\">\n<!--\n"
				+ "h5 {\n"
				+ "\ttext-align: center;\n"
				+ "}\n"
				+ "h3 {\n"
				+ "\ttext-align: center;\n"
				+ "}\n"
				+ "p {\n"
				+ "\ttext-align: justify;\n"
				+ "}\n"
				+ "body,td,th {\n"
				+ "\tfont-family: Arial, Helvetica, sans-serif;\n"
				+ "\tfont-size: 14px;\n"
				+ "\ttext-align: justify;\n"
				+ "}\n-->\n</style>";
		
		File brasaoFile = Util.getBrasao(configurador.getPastaImagens().getAbsolutePath(), nomeComputador);
		// The image is referenced by the URL from Util.fileToUrl, so the file must still exist
		// when Html2Pdf renders the page.
		html += "<h3><img alt=\"\" src=\"" + Util.fileToUrl(brasaoFile) + "\" width=\"100\" height=\"100\"><br>" + orgaoIndepend.toUpperCase() + "<br>" + nomeOrgao.toUpperCase() + "<br>" + setorResp.toUpperCase() + " - " + siglaSetorResp + "</h3>";
		html += "<h3>SISTEMA DE INVESTIGA&Ccedil;&Atilde;O DE MOVIMENTA&Ccedil;&Atilde;O BANC&Aacute;RIA - SIMBA<br></h3>";
		// The title shows the unpadded delivery number; the padded form appears only in the
		// Protocolo line.
		html += "<H3>COMPROVANTE DE TRANSMISS&Atilde;O Nº " + resposta.split("<entrega>")[1].split("</entrega>")[0].trim() + "</h3><br>";
		html += "<p>Pelo presente, comprova-se a transmiss&atilde;o eletr&ocirc;nica dos registros banc&aacute;rios para " + setorResp + "/" + nomeOrgao + " - " + siglaSetorResp +
				", pelo setor " + resposta.split("<setor>")[1].split("</setor>")[0].toUpperCase() + 
				" da institui&ccedil;&atilde;o financeira: " + resposta.split("<numbanco>")[1].split("</numbanco>")[0] + " - " + 
				resposta.split("<banco>")[1].split("</banco>")[0].toUpperCase() + ", em atendimento &agrave; ordem judicial de afastamento de sigilo " + 
				"bancário do caso a seguir discriminado:";

		html += "<div align='left'>";
		html += "<br><br><b>Caso: " + resposta.split("<caso>")[1].split("</caso>")[0] + "</b><br>";
		html += "<br><b>Protocolo: </b>" + protocolo;
		html += "<br><b>Data: </b>" + resposta.split("<data>")[1].split("</data>")[0];
		html += "<br><b>&Oacute;rg&atilde;o destino: </b>" + nomeOrgao;
		html += "<br><b>Computador destino: </b>" + nomeComputador + " - Endere&ccedil;o: " + servletUrl;
		html += "<br><b>Arquivos enviados: </b>"
				+ resposta.split("<listaArquivos>")[1].split("</listaArquivos>")[0];
		// Putting a space after each colon gives the renderer points at which to break the long
		// signature.
		html += "<br><b>Assinatura do Computador Destino: </b><p align=\"center\">" + resposta.split("<assinatura>")[1].split("</assinatura>")[0].replaceAll(":", ": ") + "</p>";
		html += "<br>Os seguintes arquivos foram transmitidos exclusivamente a esta institui&ccedil;&atilde;o e encontram-se em processamento, sujeitos &agrave; an&aacute;lise posterior.<br>";
		html += "</div>";
		html += "<br><b>BANCO: " + resposta.split("<bancoatend>")[1].split("</bancoatend>")[0] + "</b><br>";
		html += "<table border = 1><tr><td><b>Arquivos</b></td><td><b>Nº de linhas</b></td><td><b>Hash</b></td></tr>" + tabelaArquivos + "</table>";
		html += "<br>Atenciosamente,<br>" + setorResp + " - " + siglaSetorResp;
		html += "</body></html>";
		return html;
	}
	
}
