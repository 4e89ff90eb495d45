/*
 * Entry point for querying an NFC-e's situação at SEFAZ by access key. It holds the environment,
 * UF code, certificate and CNPJ. On each query it builds a new ServicoConsultaNFCeTrade2 with them
 * and returns that service's answer unchanged. SituacaoNfceSefaz is the result holder, with public
 * fields and matching accessors.
 */
package br.com.pi.nfce.servico;

import java.util.Date;

public class ServicoConsultaNFCe {

	protected final Integer ambiente;
	protected final String codigoIBGEdaUF;
	protected final String certificadoDigital;
	protected final String cnpj;


	/**
	 * Only stores the values; none of them is checked here.
	 */
	public ServicoConsultaNFCe(Integer ambiente, String codigoIBGEdaUF, String certificadoDigital, String cnpj) throws Exception {
		this.ambiente = ambiente;
		this.codigoIBGEdaUF = codigoIBGEdaUF;
		this.certificadoDigital = certificadoDigital;
		this.cnpj = cnpj;
	}


	public Boolean nfceAutorizadaNaSefaz(String chave) throws Exception {
		ServicoConsultaNFCeTrade2 servico = new ServicoConsultaNFCeTrade2(ambiente, codigoIBGEdaUF, certificadoDigital, cnpj);
		return servico.nfceAutorizadaNaSefaz(chave);
	}


	public SituacaoNfceSefaz getSituacaoNfceSefaz(String chave) throws Exception {
		ServicoConsultaNFCeTrade2 servico = new ServicoConsultaNFCeTrade2(ambiente, codigoIBGEdaUF, certificadoDigital, cnpj);
		return servico.getSituacaoNfceSefaz(chave);
	}


	/**
	 * Plain mutable holder. Every field is public and starts null, and each getter and setter
	 * reads or writes its field directly, so code may use either form.
	 */
	public static class SituacaoNfceSefaz {
		public  String versao;
		public  Integer ambiente;
		public  String versaoAplicativo;
		/**
		 * status and codigoDaUf are Integer wrappers, so an unset value is null, and unboxing it
		 * into an int would throw a NullPointerException.
		 */
		public  Integer status;
		public  String motivo;
		public  Integer codigoDaUf;
		/**
		 * Held by reference; the getter and setter copy nothing, so changes to the returned Date
		 * affect this holder.
		 */
		public  Date dhRecebimento;
		public  String chave;
		public  String protocoloDeAutorizacao;
		public  String protocoloDeCancelamento;
		public  String protocoloDeEvento;

		public SituacaoNfceSefaz() {
		}

		public String getVersao() {
			return versao;
		}

		public void setVersao(String versao) {
			this.versao = versao;
		}

		public Integer getAmbiente() {
			return ambiente;
		}

		public void setAmbiente(Integer ambiente) {
			this.ambiente = ambiente;
		}

		public String getVersaoAplicativo() {
			return versaoAplicativo;
		}

		public void setVersaoAplicativo(String versaoAplicativo) {
			this.versaoAplicativo = versaoAplicativo;
		}

		public Integer getStatus() {
			return status;
		}

		public void setStatus(Integer status) {
			this.status = status;
		}

		public String getMotivo() {
			return motivo;
		}

		public void setMotivo(String motivo) {
			this.motivo = motivo;
		}

		public Integer getCodigoDaUf() {
			return codigoDaUf;
		}

		public void setCodigoDaUf(Integer codigoDaUf) {
			this.codigoDaUf = codigoDaUf;
		}

		public Date getDhRecebimento() {
			return dhRecebimento;
		}

		public void setDhRecebimento(Date dhRecebimento) {
			this.dhRecebimento = dhRecebimento;
		}

		public String getChave() {
			return chave;
		}

		public void setChave(String chave) {
			this.chave = chave;
		}

		public String getProtocoloDeAutorizacao() {
			return protocoloDeAutorizacao;
		}

		public void setProtocoloDeAutorizacao(String protocoloDeAutorizacao) {
			this.protocoloDeAutorizacao = protocoloDeAutorizacao;
		}

		public String getProtocoloDeCancelamento() {
			return protocoloDeCancelamento;
		}

		public void setProtocoloDeCancelamento(String protocoloDeCancelamento) {
			this.protocoloDeCancelamento = protocoloDeCancelamento;
		}

		public String getProtocoloDeEvento() {
			return protocoloDeEvento;
		}

		public void setProtocoloDeEvento(String protocoloDeEvento) {
			this.protocoloDeEvento = protocoloDeEvento;
		}
	}
}
