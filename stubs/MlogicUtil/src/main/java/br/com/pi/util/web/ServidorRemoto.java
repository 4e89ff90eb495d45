/*
 * Stand-in for ServidorRemoto of the maker's MlogicUtil module: where the Trade server is, read
 * from one setting.
 */
package br.com.pi.util.web;

import br.com.pi.util.Configuracao;

public class ServidorRemoto {

	public static final String CHAVE_URI_CONCENTRADOR = "nfce.trade2.uri";

	/**
	 * The address the stand-in Trade server (stubs/trade-server) listens on by default.
	 */
	public static final String URI_CONCENTRADOR_PADRAO = "http://localhost:8765";

	public String getUriBaseConcentrador() {
		return Configuracao.getInstancia().getString(CHAVE_URI_CONCENTRADOR, URI_CONCENTRADOR_PADRAO);
	}
}
