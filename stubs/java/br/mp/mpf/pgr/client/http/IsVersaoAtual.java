/*
 * Stand-in for the maker's library (br.mp.mpf.pgr.client.http), written from its callers in this program.
 */
package br.mp.mpf.pgr.client.http;

import br.mp.mpf.pgr.client.Configurador;
import br.mp.mpf.pgr.util.ViewUtil;

import java.io.IOException;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Compara versões com a versão atual que o servidor central anuncia para cada programa.
 */
@Component
public class IsVersaoAtual {

	private static final Logger log = LoggerFactory.getLogger(IsVersaoAtual.class);

	@Inject
	private Configurador configurador;
	@Inject
	private GetString getString;

	/** @return se este programa está na versão atual; false se não foi possível saber */
	public boolean isAtual() {
		try {
			return isAtual(configurador.getVersao(), configurador.getCodigoPrograma(), false);
		} catch (IOException e) {
			log.error("Erro ao verificar a versão do programa.", e);
			return false;
		}
	}

	/**
	 * @param versao a versão local; null não é atual
	 * @param codigoPrograma o programa, como o servidor o conhece (TBMPF, VBMPF, CERTIFICADOS)
	 * @param avisa se mostra um aviso quando a versão não é a atual
	 */
	public boolean isAtual(String versao, String codigoPrograma, boolean avisa) throws IOException {
		String atual = getString.get(configurador.getServidor() + "versao?programa=" + codigoPrograma).trim();
		boolean ok = versao != null && naoAnterior(versao.trim().split("\\."), atual.split("\\."));
		if (!ok && avisa) {
			ViewUtil.showWarnDialog("A versão " + versao + " de " + codigoPrograma + " não é a atual (" + atual + ").");
		}
		return ok;
	}

	private static boolean naoAnterior(String[] local, String[] atual) {
		try {
			for (int i = 0; i < Math.max(local.length, atual.length); i++) {
				int parteLocal = i < local.length ? Integer.parseInt(local[i]) : 0;
				int parteAtual = i < atual.length ? Integer.parseInt(atual[i]) : 0;
				if (parteLocal != parteAtual) {
					return parteLocal > parteAtual;
				}
			}
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
