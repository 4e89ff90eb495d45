/*
 * Checked exception that wraps Trade server call failures and keeps their cause.
 */
package br.com.pi.nfce.servico;

class TradeProxyException extends Exception {

	private static final long serialVersionUID = 1L;

	public TradeProxyException(String mensagem) {
		super(mensagem);
	}

	public TradeProxyException(String mensagem, Exception causa) {
		super(mensagem, causa);
	}
}
