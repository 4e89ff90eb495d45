/*
 * Holds the data for an NFC-e inutilização of a number range and delegates the work to
 * ServicoInutilizacaoNFCeTrade2. inutilizar passes the same four values to that subclass and
 * returns its result. InutilizacaoSefaz is a mutable holder that the subclass both reads and
 * writes. It reads chave, ambiente, serie and the nNFIni/nNFFin range, and writes the generated
 * XML back through setXmlGerado. The caller therefore finds the final XML in the same object it
 * passed in.
 */
package br.com.pi.nfce.servico;

import java.util.Date;

public class ServicoInutilizacaoNFCe {

	/**
	 * The references are final, but the InutilizacaoSefaz they point to stays mutable, and the
	 * subclass updates its xmlGerado.
	 */
	protected final InutilizacaoSefaz inutilizacaoSefaz;
	protected final String codigoIBGEdaUF;
	protected final String certificadoDigital;
	protected final String cnpj;

	public ServicoInutilizacaoNFCe(InutilizacaoSefaz inutilizacaoSefaz, String codigoIBGEdaUF,
			String certificadoDigital, String cnpj) throws Exception {
		this.inutilizacaoSefaz = inutilizacaoSefaz;
		this.codigoIBGEdaUF = codigoIBGEdaUF;
		this.certificadoDigital = certificadoDigital;
		this.cnpj = cnpj;
	}

	/**
	 * Creates a fresh Trade2 service on each call, so no signed element or returned XML carries
	 * over between calls. Returns the SEFAZ reply XML only when cStat is 102; any other outcome
	 * throws.
	 */
	public String inutilizar() throws Exception {
		ServicoInutilizacaoNFCeTrade2 servico = new ServicoInutilizacaoNFCeTrade2(this.inutilizacaoSefaz,
				this.codigoIBGEdaUF, this.certificadoDigital, this.cnpj);

		return servico.inutilizar();
	}

	/**
	 * Public fields and their getters/setters reach the same storage. xmlGerado is written twice
	 * in the shown flow: first with the unsigned template, and on success with the complete
	 * procInutNFe.
	 */
	public static class InutilizacaoSefaz {
		public String chave;
		public Integer ambiente;
		public String situacao;
		public String situacaoIntegracao;
		public Integer serie;
		public Integer numeroInicial;
		public Integer numeroFinal;
		public Integer status;
		public String mensagem;
		public Date dhInutilizacao;
		public String protocolo;
		public String xmlGerado;

		/**
		 * Stores all twelve values without checks. A null serie, numeroInicial or numeroFinal is
		 * concatenated into the XML as the text "null".
		 */
		public InutilizacaoSefaz(String chave, Integer ambiente, String situacao, String situacaoIntegracao,
				Integer serie, Integer numeroInicial, Integer numeroFinal, Integer status, String mensagem,
				Date dhInutilizacao, String protocolo, String xmlGerado) {
			this.chave = chave;
			this.ambiente = ambiente;
			this.situacao = situacao;
			this.situacaoIntegracao = situacaoIntegracao;
			this.serie = serie;
			this.numeroInicial = numeroInicial;
			this.numeroFinal = numeroFinal;
			this.status = status;
			this.mensagem = mensagem;
			this.dhInutilizacao = dhInutilizacao;
			this.protocolo = protocolo;
			this.xmlGerado = xmlGerado;
		}

		public String getChave() {
			return this.chave;
		}

		public void setChave(String value) {
			this.chave = value;
		}

		public Integer getAmbiente() {
			return this.ambiente;
		}

		public void setAmbiente(Integer value) {
			this.ambiente = value;
		}

		public String getSituacao() {
			return this.situacao;
		}

		public void setSituacao(String situacao) {
			this.situacao = situacao;
		}

		public String getSituacaoIntegracao() {
			return this.situacaoIntegracao;
		}

		public void setSituacaoIntegracao(String situacaoIntegracao) {
			this.situacaoIntegracao = situacaoIntegracao;
		}

		public Integer getSerie() {
			return this.serie;
		}

		public void setSerie(Integer serie) {
			this.serie = serie;
		}

		public Integer getNumeroInicial() {
			return this.numeroInicial;
		}

		public void setNumeroInicial(Integer numeroInicial) {
			this.numeroInicial = numeroInicial;
		}

		public Integer getNumeroFinal() {
			return this.numeroFinal;
		}

		public void setNumeroFinal(Integer numeroFinal) {
			this.numeroFinal = numeroFinal;
		}

		public Integer getStatus() {
			return this.status;
		}

		public void setStatus(Integer status) {
			this.status = status;
		}

		public String getMensagem() {
			return this.mensagem;
		}

		public void setMensagem(String mensagem) {
			this.mensagem = mensagem;
		}

		public Date getDhInutilizacao() {
			return this.dhInutilizacao;
		}

		public void setDhInutilizacao(Date dhInutilizacao) {
			this.dhInutilizacao = dhInutilizacao;
		}

		public String getProtocolo() {
			return this.protocolo;
		}

		public void setProtocolo(String protocolo) {
			this.protocolo = protocolo;
		}

		public String getXmlGerado() {
			return this.xmlGerado;
		}

		public void setXmlGerado(String xmlGerado) {
			this.xmlGerado = xmlGerado;
		}
	}
}
