/*
 * Keeps a document, codigoIBGEdaUF, a certificate and a CNPJ, and forwards signing, authorization
 * and the two query calls to ServicoAutorizacaoNFCeTrade2. It builds a fresh delegate on every
 * call, so no delegate state carries over between calls.
 */
package br.com.pi.nfce.servico;

import br.com.pi.util.Configuracao;

import org.w3c.dom.Document;

public class ServicoAutorizacaoNFCe extends Servico {

	private final NFCe nfce;
	private final String codigoIBGEdaUF;
	private final String certificadoDigital;
	private final String cnpj;
	
	public static final String VERSAO = "4.00";
	/**
	 * Read once when the class loads, from key nfce.trade2.timeout with 10 given as the default.
	 */
	public static final Integer TIMEOUT = Configuracao.getInstancia().getInteger("nfce.trade2.timeout", 10);

	/**
	 * Only stores its arguments; nothing is checked or connected here.
	 */
	public ServicoAutorizacaoNFCe(NFCe nfce, String codigoIBGEdaUF, String certificadoDigital, String cnpj) throws Exception {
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
		ServicoAutorizacaoNFCeTrade2 servico = new ServicoAutorizacaoNFCeTrade2(nfce, codigoIBGEdaUF, certificadoDigital, cnpj);
		servico.assinar();
	}

	public String autorizar() throws Exception {
		// Each delegate gets this same nfce object, not a copy, so the document is the only state
		// shared between calls.
		ServicoAutorizacaoNFCeTrade2 servico = new ServicoAutorizacaoNFCeTrade2(nfce, codigoIBGEdaUF, certificadoDigital, cnpj);
		return servico.autorizar();
	}

	public Document obterDadosDaAutorizacao() throws Exception {
		ServicoAutorizacaoNFCeTrade2 servico = new ServicoAutorizacaoNFCeTrade2(nfce,codigoIBGEdaUF, certificadoDigital, cnpj);
		return servico.obterDadosDaAutorizacao();
	}

	public Document obterDadosDaUltimaRejeicao() throws Exception {
		ServicoAutorizacaoNFCeTrade2 servico = new ServicoAutorizacaoNFCeTrade2(nfce,codigoIBGEdaUF, certificadoDigital, cnpj);
		return servico.obterDadosDaUltimaRejeicao();
	}

}
