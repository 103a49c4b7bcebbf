/*
 * Stand-in for the maker's library (br.mp.mpf.pgr.client), written from its callers in this program.
 */
package br.mp.mpf.pgr.client;

import br.mp.mpf.pgr.client.http.GetString;
import br.mp.mpf.pgr.client.to.Computador;
import br.mp.mpf.pgr.client.to.Computadores;
import br.mp.mpf.pgr.util.StringUtil;
import br.mp.mpf.pgr.util.ViewUtil;

import java.io.IOException;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Consulta o servidor central: a lista de computadores de destino e os avisos.
 */
public class Controlador {

	private static final Logger log = LoggerFactory.getLogger(Controlador.class);

	@Inject
	private Configurador configurador;
	@Inject
	private GetString getString;

	public Computadores getComputadores() {
		try {
			return new Computadores(getString.get(configurador.getServidor() + "computadores"));
		} catch (IOException e) {
			log.error("Erro ao obter a lista de computadores.", e);
			return new Computadores("");
		}
	}

	/** @return o computador com este nome, ou null */
	public Computador getComputador(String nome) {
		Computadores computadores = getComputadores();
		for (int i = 0; i < computadores.getNumeroDeComputadores(); i++) {
			if (computadores.getComputadorPorIndice(i).getNome_computador().equals(nome)) {
				return computadores.getComputadorPorIndice(i);
			}
		}
		return null;
	}

	/** @return o computador com este código, ou null */
	public Computador getComputador(int codigo) {
		return getComputadores().getComputador(codigo);
	}

	/** Mostra os avisos do servidor central, se houver. */
	public void exibeMensagens() {
		try {
			String mensagens = getString.get(configurador.getServidor() + "mensagens");
			if (!StringUtil.isEmpty(mensagens)) {
				ViewUtil.showInfoDialog(mensagens);
			}
		} catch (IOException e) {
			log.error("Erro ao obter as mensagens do servidor.", e);
		}
	}
}
