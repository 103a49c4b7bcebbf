/*
 * Starts the transmitter by loading the "transmissor-spring.xml" context, then running the base
 * startup thread with frmPrincipal as the first form.
 */
package br.mp.mpf.spea.simba.transmissor;

import br.mp.mpf.asspa.client.BaseMain;

import telas.frmPrincipal;

public class Main extends BaseMain {

	public static void main(final String[] args) {

		init(args, "transmissor-spring.xml");

		Main main = new Main();
		main.nextForm = frmPrincipal.class;
		startThread(main);
	}
}
