/*
 * Stand-in for the maker's library (br.mp.mpf.asspa.client), written from its callers in this program.
 */
package br.mp.mpf.asspa.client;

import java.io.File;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

public class Util {

	/** @return os bytes em hexadecimal, separados por ":" */
	public static String arrayDeBytes2String(byte[] bytes) {
		StringBuilder texto = new StringBuilder();
		for (byte b : bytes) {
			texto.append(texto.length() > 0 ? ":" : "").append(String.format("%02x", b & 0xff));
		}
		return texto.toString();
	}

	/** O inverso de {@link #arrayDeBytes2String(byte[])}. */
	public static byte[] string2ArrayDeBytes(String texto) {
		String[] partes = texto.trim().split(":");
		byte[] bytes = new byte[partes.length];
		for (int i = 0; i < partes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(partes[i].trim(), 16);
		}
		return bytes;
	}

	/** @return a senha digitada, ou null se o usuário cancelou */
	public static String getPassword(String titulo, String mensagem) {
		JPasswordField campo = new JPasswordField(16);
		JOptionPane painel = new JOptionPane(new Object[] { new JLabel(mensagem), campo }, JOptionPane.QUESTION_MESSAGE,
				JOptionPane.OK_CANCEL_OPTION) {
			private static final long serialVersionUID = 1L;

			@Override
			public void selectInitialValue() {
				campo.requestFocusInWindow();
			}
		};
		JDialog dialogo = painel.createDialog(titulo);
		dialogo.setVisible(true);
		dialogo.dispose();
		return Integer.valueOf(JOptionPane.OK_OPTION).equals(painel.getValue()) ? new String(campo.getPassword()) : null;
	}

	/** Tira as barras de um nome de pasta. */
	public static String tiraBarra(String nome) {
		return nome.replace("/", "").replace("\\", "");
	}

	/** @return a imagem {@code <nome do computador>.png} da pasta de imagens */
	public static File getBrasao(String pastaImagens, String nomeComputador) {
		return new File(pastaImagens, nomeComputador + ".png");
	}

	public static String fileToUrl(File arquivo) {
		return arquivo.toURI().toString();
	}
}
