package br.mp.mpf.spea.simba.transmissor.http;

import br.mp.mpf.asspa.client.Certificado;
import br.mp.mpf.pgr.client.http.GetString;
import br.mp.mpf.pgr.client.to.Computador;

import java.io.IOException;
import java.security.PublicKey;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Obtém a chave pública do servidor de destino através de uma requisição HTTP
 */
@Component
public class GetChavePublicaServidor {

	private static final Logger log = LoggerFactory.getLogger(GetChavePublicaServidor.class);
	
	@Inject
	private GetString getString;

	/**
	 * Obtém a chave pública do servidor a partir do host que será conectado.
	 * 
	 * @param computador - para obter o endereço para a requisição url
	 * @return chave pública do servidor de destino
	 * @throws IOException - se houver algum problema de entrada e saída.
	 */
	public PublicKey getChavePublicaServidor(final Computador computador) throws IOException {

		String resposta;
		Certificado cert = new Certificado("certificadoServidor.MPF", "SENHA_CERTIFICADO_PLACEHOLDER");
		String url = "Config?conf=public2";
		resposta = getString.get(computador, url);

		// trata a resposta retirando a chave
		resposta = resposta.split("<valor>")[1].split("</valor>")[0];
		log.debug("Resposta: " + resposta);
		cert.setPublica(resposta);
		return cert.getPublica();
	}

}
