/*
 * Supplies the transmitter's version, program code, name and splash image path to the shared
 * client configuration, and lets a caller override the validator data folder.
 */
package br.mp.mpf.spea.simba.transmissor;

import br.mp.mpf.pgr.client.Configurador;

import java.io.File;

public class ConfiguradorTransmissor extends Configurador {

	/**
	 * Pasta do validador, quando diferente da pasta default.
	 */
	private File pastaDadosValidador;

	@Override
	public String getVersao() {
		return "3.0.1";
	}

	public String getCodigoPrograma() {
		return "TBMPF";
	}

	public String getNomePrograma() {
		return "Transmissor";
	}
	
	public String getSplashScreenImagePath() {
		return "/telas/imagens/TransmissorMPF.jpg";
	}

	public void setPastaDadosValidador(File pastaDadosValidador) {
		this.pastaDadosValidador = pastaDadosValidador;
	}

	@Override
	public File getPastaDadosValidador() {
		// A folder set through setPastaDadosValidador wins; while it is null, either never set or
		// set back to null, the inherited default folder is returned.
		if (pastaDadosValidador != null) {
			return pastaDadosValidador;
		}
		return super.getPastaDadosValidador();
	}

}
