/*
 * Stand-in for the maker's library (br.mp.mpf.pgr.client.ui), written from its callers in this program.
 */
package br.mp.mpf.pgr.client.ui;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;

/**
 * Janela de entrada, com a imagem do programa, mostrada enquanto ele carrega.
 */
public class frmEntrada extends JWindow {

	private static final long serialVersionUID = 1L;

	/** @param imagem caminho da imagem no classpath */
	public frmEntrada(String imagem) {
		getContentPane().add(new JLabel(new ImageIcon(getClass().getResource(imagem))));
		pack();
		setLocationRelativeTo(null);
	}
}
