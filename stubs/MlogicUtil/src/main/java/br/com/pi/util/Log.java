/*
 * Stand-in for Log of the maker's MlogicUtil module: the calls the NFC-e library makes, written
 * over java.util.logging.
 */
package br.com.pi.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class Log {

	private Log() {
	}

	/**
	 * origem is the class that logs, or an instance of it.
	 */
	public static void alerta(Object origem, String mensagem) {
		registrar(origem, Level.WARNING, mensagem, null);
	}

	public static void erro(Object origem, String mensagem) {
		registrar(origem, Level.SEVERE, mensagem, null);
	}

	public static void erro(Object origem, Throwable ex, String mensagem) {
		registrar(origem, Level.SEVERE, mensagem, ex);
	}

	public static void erro(Object origem, Throwable ex) {
		registrar(origem, Level.SEVERE, String.valueOf(ex), ex);
	}

	public static void debug(String nome, String mensagem) {
		Logger.getLogger(nome).fine(mensagem);
	}

	private static void registrar(Object origem, Level nivel, String mensagem, Throwable ex) {
		String nome = ((origem instanceof Class) ? (Class<?>) origem : origem.getClass()).getName();
		Logger.getLogger(nome).logp(nivel, nome, null, mensagem, ex);
	}
}
