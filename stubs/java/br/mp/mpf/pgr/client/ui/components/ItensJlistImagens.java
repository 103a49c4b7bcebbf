/*
 * Stand-in for the maker's library (br.mp.mpf.pgr.client.ui.components), written from its callers in this program.
 */
package br.mp.mpf.pgr.client.ui.components;

import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Os itens de uma {@link JListWithImages}, cada um com o ícone do seu estado.
 */
public class ItensJlistImagens {

	private final Vector<JLabel> itens = new Vector<>();

	/**
	 * @param flag marca adicional do item; não muda o ícone
	 */
	public void colocarItemNoVetor(String nome, boolean validado, boolean flag, boolean enviado) {
		String icone = enviado ? "ico_send" : validado ? "ico_yes" : "ico_no";
		JLabel item = new JLabel(nome, new ImageIcon(getClass().getResource("/telas/imagens/" + icone + ".gif")),
				SwingConstants.LEFT);
		item.setName(nome);
		itens.add(item);
	}

	Vector<JLabel> getItens() {
		return itens;
	}
}
