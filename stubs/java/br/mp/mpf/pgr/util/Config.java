/*
 * Stand-in for the maker's library (br.mp.mpf.pgr.util), written from its callers in this program.
 */
package br.mp.mpf.pgr.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Preferências do usuário, guardadas em {@code <user.home>/.pgr-config.properties} entre execuções.
 */
public class Config {

	private final File arquivo = new File(System.getProperty("user.home"), ".pgr-config.properties");

	public String get(String chave) {
		return carrega(arquivo).getProperty(chave);
	}

	public void set(String chave, String valor) {
		Properties props = carrega(arquivo);
		props.setProperty(chave, valor);
		grava(arquivo, props);
	}

	/**
	 * Lê um arquivo de linhas chave=valor; um arquivo ausente dá um conjunto vazio.
	 */
	public static Properties carrega(File arquivo) {
		Properties props = new Properties();
		if (arquivo.exists()) {
			try (InputStream in = new FileInputStream(arquivo)) {
				props.load(in);
			} catch (IOException e) {
				throw new UncheckedIOException("Não foi possível ler " + arquivo, e);
			}
		}
		return props;
	}

	public static void grava(File arquivo, Properties props) {
		try (OutputStream out = new FileOutputStream(arquivo)) {
			props.store(out, null);
		} catch (IOException e) {
			throw new UncheckedIOException("Não foi possível gravar " + arquivo, e);
		}
	}
}
