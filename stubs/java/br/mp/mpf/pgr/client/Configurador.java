/*
 * Stand-in for the maker's library (br.mp.mpf.pgr.client), written from its callers in this program.
 */
package br.mp.mpf.pgr.client;

import br.mp.mpf.pgr.util.Config;

import java.io.File;

/**
 * Configuração de um programa cliente. As definições (servidor, textoAmbiente,
 * versaoArquivoCertificados) vêm do XML do Spring, que as lê do início do programa.
 */
public abstract class Configurador {

	/** Endereço base do servidor central, terminado em "/". */
	private String servidor;

	/** Texto do ambiente; null esconde o rótulo. */
	private String textoAmbiente;

	private String versaoArquivoCertificados;

	public abstract String getVersao();

	public abstract String getCodigoPrograma();

	public abstract String getSplashScreenImagePath();

	public File getPastaDadosValidador() {
		return new File(System.getProperty("user.home"), "dadosValidador");
	}

	/** Uma pasta por caso, chamada {@code <nome do computador>-<número>}. */
	public File getPastaCasos() {
		return new File(getPastaDadosValidador(), "casos");
	}

	/** Brasões dos computadores de destino. */
	public File getPastaImagens() {
		return new File(getPastaDadosValidador(), "imagens");
	}

	/**
	 * @return a versão do validador com que o caso foi validado, lida da linha
	 *         {@code <caso>=<versão>} do arquivo versoes.properties da pasta de dados
	 */
	public String getConfig(String caso) {
		return Config.carrega(new File(getPastaDadosValidador(), "versoes.properties")).getProperty(caso);
	}

	public String getServidor() {
		return servidor.endsWith("/") ? servidor : servidor + "/";
	}

	public void setServidor(String servidor) {
		this.servidor = servidor;
	}

	public String getTextoAmbiente() {
		return textoAmbiente;
	}

	public void setTextoAmbiente(String textoAmbiente) {
		this.textoAmbiente = textoAmbiente;
	}

	public String getVersaoArquivoCertificados() {
		return versaoArquivoCertificados;
	}

	public void setVersaoArquivoCertificados(String versaoArquivoCertificados) {
		this.versaoArquivoCertificados = versaoArquivoCertificados;
	}
}
