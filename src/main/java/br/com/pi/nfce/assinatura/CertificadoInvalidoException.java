/*
 * Checked NfceException for a keystore or certificate that cannot be used; the message-and-cause
 * constructor lets NfceException translate the cause.
 */
package br.com.pi.nfce.assinatura;

import br.com.pi.nfce.NfceException;

public class CertificadoInvalidoException extends NfceException {
	private static final long serialVersionUID = 1258965478256852140L;

	public CertificadoInvalidoException() {
		super();
	}

	public CertificadoInvalidoException(String mensagem) {
		super(mensagem);
	}

	public CertificadoInvalidoException(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
}
