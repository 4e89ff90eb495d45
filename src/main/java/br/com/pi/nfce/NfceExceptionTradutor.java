/*
 * Turns a throwable into a readable message by rendering its full stack trace and matching it
 * against the patterns of one shared Tradutor, created lazily on first use from the
 * excecao.traducao.properties resource. A match yields a new Exception that carries the translated
 * text and keeps the original as its cause.
 */
package br.com.pi.nfce;

import java.io.PrintWriter;
import java.io.StringWriter;

public class NfceExceptionTradutor {
	public static final String ARQ_TRADUCAO = "excecao.traducao.properties";
	private static Tradutor tradutor;

	public synchronized static Tradutor getTradutor() {
		if(tradutor == null) { tradutor = new Tradutor(ARQ_TRADUCAO);}
		return tradutor;
	}

	
	/**
	 * Returns textoPadrao when ex is null, when no pattern matches, or when anything is thrown
	 * while translating, so callers never see an exception from here.
	 */
	public static String traduzirExcecao(Throwable ex, String textoPadrao) {
		try {
			if(ex == null) { return textoPadrao;}

			StringWriter writer = new StringWriter();
			ex.printStackTrace(new PrintWriter(writer));
			String conteudo = writer.toString();
			
			return getTradutor().traduzirTexto(conteudo, textoPadrao);

		} catch (Throwable th) {
			return textoPadrao;
		}
	}

	/**
	 * An NfceException passes through unchanged, a null cause becomes a bare Exception, and a
	 * cause that matches no pattern is returned as it is.
	 */
	public static Throwable getExcecaoTraduzida(Throwable excecao) {
		if (excecao instanceof NfceException) {
			return excecao;
		}
		if (excecao == null) {
			return new Exception();
		}
		String traducao = traduzirExcecao(excecao, null);
		
		return (traducao != null ? new Exception(traducao, excecao) : excecao);
	}
}
