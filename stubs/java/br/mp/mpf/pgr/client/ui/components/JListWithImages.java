/*
 * Stand-in for the maker's library (br.mp.mpf.pgr.client.ui.components), written from its callers in this program.
 */
package br.mp.mpf.pgr.client.ui.components;

import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Lista cujos itens são rótulos com ícone; o nome de cada rótulo é o do item.
 */
public class JListWithImages extends JList<JLabel> {

	private static final long serialVersionUID = 1L;

	/** Acompanha {@link #setEnabled(boolean)}. */
	public boolean enabled = true;

	public JListWithImages() {
		setCellRenderer((lista, item, indice, selecionado, foco) -> {
			item.setOpaque(true);
			item.setBackground(selecionado ? lista.getSelectionBackground() : lista.getBackground());
			item.setForeground(selecionado ? lista.getSelectionForeground() : lista.getForeground());
			return item;
		});
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		this.enabled = enabled;
	}

	/** Troca os itens da lista pelos dados. */
	public void addItens(ItensJlistImagens itens) {
		setListData(itens.getItens());
	}
}
