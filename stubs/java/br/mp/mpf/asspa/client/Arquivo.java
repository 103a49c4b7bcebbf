/*
 * Stand-in for the maker's library (br.mp.mpf.asspa.client), written from its callers in this program.
 */
package br.mp.mpf.asspa.client;

import br.mp.mpf.pgr.util.Config;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Um arquivo de texto: linhas chave=valor, ou linhas acrescentadas ao fim.
 */
public class Arquivo {

	private final File arquivo;

	private Writer escritor;

	public Arquivo(File arquivo) {
		this.arquivo = arquivo;
	}

	/**
	 * @param somentePastas se lista só as subpastas
	 * @return os nomes em ordem; vazio se a pasta não existe
	 */
	public static List<String> listar(String pasta, boolean somentePastas) {
		List<String> nomes = new ArrayList<>();
		File[] arquivos = new File(pasta).listFiles();
		if (arquivos != null) {
			for (File arquivo : arquivos) {
				if (!somentePastas || arquivo.isDirectory()) {
					nomes.add(arquivo.getName());
				}
			}
		}
		Collections.sort(nomes);
		return nomes;
	}

	public String getConfig(String chave) {
		return Config.carrega(arquivo).getProperty(chave);
	}

	/** Grava o valor no arquivo, mantendo as outras linhas. */
	public void setConfig(String chave, String valor) {
		Properties props = Config.carrega(arquivo);
		props.setProperty(chave, valor);
		Config.grava(arquivo, props);
	}

	/** Acrescenta uma linha ao fim do arquivo. */
	public void escreve(String linha) {
		try {
			if (escritor == null) {
				escritor = new FileWriter(arquivo, true);
			}
			escritor.write(linha + System.lineSeparator());
		} catch (IOException e) {
			throw new UncheckedIOException("Não foi possível escrever em " + arquivo, e);
		}
	}

	public void fecha() {
		try {
			if (escritor != null) {
				escritor.close();
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Não foi possível fechar " + arquivo, e);
		}
	}
}
