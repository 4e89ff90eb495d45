/*
 * Public entry point for cancelling an NFC-e. Each method builds a fresh
 * ServicoCancelamentoNFCeTrade2 from the stored note, UF code, certificate and CNPJ and returns
 * its result, so the shared NFCe object is the only state carried between calls. assinar delegates
 * to a method that logs an alert and throws.
 */
package br.com.pi.nfce.servico;

import org.w3c.dom.Document;

public class ServicoCancelamentoNFCe extends Servico {

	private final NFCe nfce;
	private final String codigoIBGEdaUF;
	private final String certificadoDigital;
	private final String cnpj;


	public ServicoCancelamentoNFCe(NFCe nfce, String codigoIBGEdaUF, String certificadoDigital, String cnpj) throws Exception {
		this.nfce = nfce;
		this.codigoIBGEdaUF = codigoIBGEdaUF;
		this.certificadoDigital = certificadoDigital;
		this.cnpj = cnpj;
	}


	@Override
	public NFCe getNFCe() {
		return nfce;
	}


	@Override
	public void assinar() throws Exception {
		ServicoCancelamentoNFCeTrade2 servico = new ServicoCancelamentoNFCeTrade2(nfce, codigoIBGEdaUF, certificadoDigital, cnpj);
		servico.assinar();
	}


	public String cancelar() throws Exception {
		ServicoCancelamentoNFCeTrade2 servico = new ServicoCancelamentoNFCeTrade2(nfce, codigoIBGEdaUF, certificadoDigital, cnpj);
		return servico.cancelar();
	}


	public Document obterDadosDoCancelamento() throws Exception {
		ServicoCancelamentoNFCeTrade2 servico = new ServicoCancelamentoNFCeTrade2(nfce, codigoIBGEdaUF, certificadoDigital, cnpj);
		return servico.obterDadosDoCancelamento();
	}
}
