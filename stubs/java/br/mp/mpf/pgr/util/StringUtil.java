/*
 * Stand-in for the maker's library (br.mp.mpf.pgr.util), written from its callers in this program.
 */
package br.mp.mpf.pgr.util;

public class StringUtil {

	public static boolean isEmpty(String texto) {
		return texto == null || texto.trim().isEmpty();
	}
}
