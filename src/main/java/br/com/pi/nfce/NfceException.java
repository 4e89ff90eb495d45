/*
 * Checked exception for NFC-e failures; when a cause is given, NfceExceptionTradutor may replace
 * it with a translated wrapper before it is stored.
 */
package br.com.pi.nfce;

public class NfceException extends Exception {
	private static final long serialVersionUID = 1770464429531284989L;

	public NfceException() {
		super();
	}

	public NfceException(String mensagem) {
		super(mensagem);
	}

	public NfceException(String mensagem, Throwable causa) {
		super(mensagem, NfceExceptionTradutor.getExcecaoTraduzida(causa));
	}
}
