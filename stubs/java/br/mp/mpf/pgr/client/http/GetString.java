/*
 * Stand-in for the maker's library (br.mp.mpf.pgr.client.http), written from its callers in this program.
 */
package br.mp.mpf.pgr.client.http;

import br.mp.mpf.pgr.client.to.Computador;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.springframework.stereotype.Component;

/**
 * Lê o texto de um endereço por HTTP GET.
 */
@Component
public class GetString {

	/** @param url relativo ao endereço do computador */
	public String get(Computador computador, String url) throws IOException {
		return get(computador.getEndereco() + url);
	}

	public String get(String url) throws IOException {
		return leResposta((HttpURLConnection) new URL(url).openConnection());
	}

	static String leResposta(HttpURLConnection conexao) throws IOException {
		if (conexao.getResponseCode() >= 400) {
			throw new IOException("HTTP " + conexao.getResponseCode() + " em " + conexao.getURL());
		}
		try (InputStream in = conexao.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
