/*
 * Stand-in for the maker's library (br.mp.mpf.pgr.client), written from its callers in this program.
 */
package br.mp.mpf.pgr.client;

import java.io.File;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * O caso em que o usuário trabalha.
 */
@Component
public class Context {

	@Inject
	private Configurador configurador;

	private String numeroCaso;

	public String getNumeroCaso() {
		return numeroCaso;
	}

	public void setNumeroCaso(String numeroCaso) {
		this.numeroCaso = numeroCaso;
	}

	/** A pasta de envio do caso atual; existe depois que o caso é validado. */
	public File getPastaEnvio() {
		return new File(new File(configurador.getPastaCasos(), numeroCaso), "envio");
	}
}
