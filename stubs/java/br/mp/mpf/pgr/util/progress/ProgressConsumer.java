/*
 * Stand-in for the maker's library (br.mp.mpf.pgr.util.progress), written from its callers in this program.
 */
package br.mp.mpf.pgr.util.progress;

/**
 * Recebe o andamento de uma tarefa longa.
 */
public interface ProgressConsumer {

	void init(int minValue, int maxValue, int startValue);

	void step(int amount);
}
