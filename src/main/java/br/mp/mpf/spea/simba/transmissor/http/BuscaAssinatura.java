/*
 * Asks a computer's server, via GET "buscaAssinatura?chave=…", for the signature registered for a
 * client public key, and extracts the text between the result tags, with null meaning no
 * signature.
 */
package br.mp.mpf.spea.simba.transmissor.http;

import br.mp.mpf.pgr.client.http.GetString;
import br.mp.mpf.pgr.client.to.Computador;

import java.io.IOException;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class BuscaAssinatura {

	private static final Logger log = LoggerFactory.getLogger(BuscaAssinatura.class);

	@Inject
	private GetString getString;

	public String buscaAssinatura(String chavePublica, Computador computador) throws IOException {

		log.debug("Verificando permissões no computador {}...", computador.getNome_computador());
		String url = "buscaAssinatura?chave=" + chavePublica;

		String assinatura = getString.get(computador, url);
		// Null, empty, "null" or a response without the opening result tag all give null.
		if (assinatura != null && !assinatura.equalsIgnoreCase("") && !assinatura.equalsIgnoreCase("null")
				&& assinatura.indexOf("<resultado>") != -1) {
			log.debug("Resposta: " + assinatura);
			// Takes the text between the first opening and closing result tags, so
			// "<x><resultado>ABC</resultado></x>" yields "ABC".
			assinatura = assinatura.split("<resultado>")[1];
			assinatura = assinatura.split("</resultado>")[0];
			// "indisponivel" in any letter case, after trimming, is also turned into null.
			if (assinatura.trim().equalsIgnoreCase("indisponivel")) {
				assinatura = null;
				log.debug("Resultado: indisponivel");
			} else {
				log.debug("Resultado: OK");				
			}
		} else {
			assinatura = null;
		}
		return assinatura;
	}
		
}
