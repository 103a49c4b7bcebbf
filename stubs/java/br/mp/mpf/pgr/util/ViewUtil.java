/*
 * Stand-in for the maker's library (br.mp.mpf.pgr.util), written from its callers in this program.
 */
package br.mp.mpf.pgr.util;

import java.lang.reflect.InvocationTargetException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Caixas de mensagem modais. Os textos podem trazer {@code <br>} e quebras de linha. Podem ser
 * chamadas de qualquer thread: a caixa é sempre mostrada na thread de eventos, e a chamada espera
 * que ela seja fechada.
 */
public class ViewUtil {

	public static void showErrorDialog(String mensagem) {
		show(mensagem, "Erro", JOptionPane.ERROR_MESSAGE);
	}

	public static void showWarnDialog(String mensagem) {
		show(mensagem, "Atenção", JOptionPane.WARNING_MESSAGE);
	}

	public static void showInfoDialog(String mensagem) {
		show(mensagem, "Informação", JOptionPane.INFORMATION_MESSAGE);
	}

	private static void show(String mensagem, String titulo, int tipo) {
		String html = "<html><body style='width: 350px'>" + mensagem.replace("\n", "<br>") + "</body></html>";
		Runnable mostra = () -> JOptionPane.showMessageDialog(null, html, titulo, tipo);
		if (SwingUtilities.isEventDispatchThread()) {
			mostra.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(mostra);
		} catch (InterruptedException | InvocationTargetException e) {
			throw new IllegalStateException(e);
		}
	}
}
