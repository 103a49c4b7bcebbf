/*
 * Stand-in for the maker's library (br.mp.mpf.pgr.client.to), written from its callers in this program.
 */
package br.mp.mpf.pgr.client.to;

import java.util.ArrayList;
import java.util.List;

/**
 * A lista de computadores que o servidor central devolve: uma linha por computador,
 * campos separados por tabulação, na ordem do construtor de {@link Computador}.
 */
public class Computadores {

	private final List<Computador> computadores = new ArrayList<>();

	public Computadores(String resposta) {
		for (String linha : resposta.split("\n")) {
			if (!linha.trim().isEmpty()) {
				computadores.add(new Computador(linha.trim().split("\t")));
			}
		}
	}

	/** @return o computador com este código, ou null */
	public Computador getComputador(int codigo) {
		for (Computador computador : computadores) {
			if (computador.getCodigo_computador() == codigo) {
				return computador;
			}
		}
		return null;
	}

	public int getNumeroDeComputadores() {
		return computadores.size();
	}

	public Computador getComputadorPorIndice(int indice) {
		return computadores.get(indice);
	}
}
