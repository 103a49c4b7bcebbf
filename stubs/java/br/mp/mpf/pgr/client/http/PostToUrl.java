/*
 * Stand-in for the maker's library (br.mp.mpf.pgr.client.http), written from its callers in this program.
 */
package br.mp.mpf.pgr.client.http;

import br.mp.mpf.pgr.client.to.Computador;
import br.mp.mpf.pgr.util.progress.ProgressConsumer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Envia um formulário por HTTP POST: multipart quando há arquivos, senão urlencoded.
 */
@Component
public class PostToUrl {

	private static final Logger log = LoggerFactory.getLogger(PostToUrl.class);

	public String post(Computador computador, String url, ArrayList<String[]> parametros, ArrayList<String> arquivos) {
		return post(computador, url, parametros, arquivos, null);
	}

	/**
	 * @param parametros pares {nome, valor}
	 * @param arquivos caminhos dos arquivos, ou null
	 * @param progressConsumer recebe os bytes dos arquivos enquanto vão, ou null
	 * @return a resposta, ou null se a conexão falhou
	 */
	public String post(Computador computador, String url, ArrayList<String[]> parametros, ArrayList<String> arquivos,
			ProgressConsumer progressConsumer) {
		try {
			HttpURLConnection conexao = (HttpURLConnection) new URL(computador.getEndereco() + url).openConnection();
			conexao.setDoOutput(true);
			if (arquivos == null || arquivos.isEmpty()) {
				StringBuilder corpo = new StringBuilder();
				for (String[] parametro : parametros) {
					corpo.append(corpo.length() > 0 ? "&" : "").append(URLEncoder.encode(parametro[0], StandardCharsets.UTF_8))
							.append('=').append(URLEncoder.encode(parametro[1], StandardCharsets.UTF_8));
				}
				conexao.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				try (OutputStream out = conexao.getOutputStream()) {
					out.write(corpo.toString().getBytes(StandardCharsets.UTF_8));
				}
			} else {
				enviaMultipart(conexao, parametros, arquivos, progressConsumer);
			}
			return GetString.leResposta(conexao);
		} catch (IOException e) {
			log.error("Erro ao enviar para " + url, e);
			return null;
		}
	}

	private void enviaMultipart(HttpURLConnection conexao, ArrayList<String[]> parametros, ArrayList<String> arquivos,
			ProgressConsumer progressConsumer) throws IOException {
		String limite = "----" + UUID.randomUUID();
		conexao.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + limite);
		conexao.setChunkedStreamingMode(8192);
		long total = 0;
		for (String arquivo : arquivos) {
			total += new File(arquivo).length();
		}
		if (progressConsumer != null) {
			progressConsumer.init(0, (int) total, 0);
		}
		try (OutputStream out = conexao.getOutputStream()) {
			for (String[] parametro : parametros) {
				escreve(out, "--" + limite + "\r\nContent-Disposition: form-data; name=\"" + parametro[0] + "\"\r\n\r\n"
						+ parametro[1] + "\r\n");
			}
			byte[] buffer = new byte[8192];
			for (String arquivo : arquivos) {
				File file = new File(arquivo);
				escreve(out, "--" + limite + "\r\nContent-Disposition: form-data; name=\"arquivo\"; filename=\""
						+ file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
				try (InputStream in = new FileInputStream(file)) {
					int lidos;
					while ((lidos = in.read(buffer)) > 0) {
						out.write(buffer, 0, lidos);
						if (progressConsumer != null) {
							progressConsumer.step(lidos);
						}
					}
				}
				escreve(out, "\r\n");
			}
			escreve(out, "--" + limite + "--\r\n");
		}
	}

	private static void escreve(OutputStream out, String texto) throws IOException {
		out.write(texto.getBytes(StandardCharsets.UTF_8));
	}
}
