/*
 * Subtype of NfceException that adds no state; its three constructors pass nothing, a message, or
 * a message and a cause straight to the superclass.
 */
package br.com.pi.nfce.assinatura;

import br.com.pi.nfce.NfceException;

public class CertificadoNaoEncontradoException extends NfceException {

	private static final long serialVersionUID = 4430297739465056125L;

	public CertificadoNaoEncontradoException() {
		super();
	}

	public CertificadoNaoEncontradoException(String mensagem)  {
		super(mensagem);
	}

	public CertificadoNaoEncontradoException(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}

}
