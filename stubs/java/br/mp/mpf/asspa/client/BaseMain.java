/*
 * Stand-in for the maker's library (br.mp.mpf.asspa.client), written from its callers in this program.
 */
package br.mp.mpf.asspa.client;

import br.mp.mpf.pgr.client.Configurador;
import br.mp.mpf.pgr.client.ui.frmEntrada;

import java.awt.Window;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.env.SimpleCommandLinePropertySource;

/**
 * Início de um programa cliente: carrega o contexto do Spring, mostra a janela de entrada
 * e depois a tela {@link #nextForm}. Os argumentos {@code --nome=valor} do início servem
 * de definições ao XML do Spring, assim como as propriedades do sistema.
 */
public class BaseMain {

	private static String[] argumentos;
	private static String xmlSpring;

	/** A primeira tela, um bean do contexto. */
	protected Class<? extends Window> nextForm;

	public static void init(String[] args, String springXml) {
		argumentos = args;
		xmlSpring = springXml;
	}

	public static void startThread(final BaseMain main) {
		new Thread(main::inicia, "inicio").start();
	}

	private void inicia() {
		ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext(new String[] { xmlSpring }, false);
		ctx.getEnvironment().getPropertySources().addFirst(new SimpleCommandLinePropertySource(argumentos));
		ctx.refresh();
		frmEntrada entrada = new frmEntrada(ctx.getBean(Configurador.class).getSplashScreenImagePath());
		entrada.setVisible(true);
		Window tela = ctx.getBean(nextForm);
		entrada.dispose();
		tela.setVisible(true);
	}
}
