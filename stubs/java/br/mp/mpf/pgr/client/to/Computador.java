/*
 * Stand-in for the maker's library (br.mp.mpf.pgr.client.to), written from its callers in this program.
 */
package br.mp.mpf.pgr.client.to;

/**
 * Um computador de destino. Valores ausentes são o texto "null".
 */
public class Computador {

	private final String[] campos;

	/**
	 * @param campos código, nome do computador, nome do órgão, sigla do órgão, setor
	 *            responsável, sigla do setor, órgão independente, telefone e e-mail de
	 *            suporte, endereço
	 */
	public Computador(String[] campos) {
		this.campos = campos;
	}

	public int getCodigo_computador() {
		return Integer.parseInt(campos[0].trim());
	}

	public String getNome_computador() {
		return campos[1];
	}

	public String getNome_orgao() {
		return campos[2];
	}

	public String getSigla_orgao() {
		return campos[3];
	}

	public String getSetor_resp() {
		return campos[4];
	}

	public String getSigla_setor_resp() {
		return campos[5];
	}

	public String getOrgao_independente() {
		return campos[6];
	}

	public String getTelefone_suporte() {
		return campos[7];
	}

	public String getEmail_suporte() {
		return campos[8];
	}

	/** Endereço base deste computador, terminado em "/". */
	public String getEndereco() {
		return campos[9];
	}
}
