/*
 * Base type for document services: it fixes one-letter status codes and emission-type codes as
 * shared constants, requires each subclass to expose an NFCe and to implement signing, and defines
 * NFCe. NFCe is a mutable holder for a document's series, number, key, environment, status, XML,
 * and authorization or cancellation data. The holder validates nothing; each field may be null and
 * is set either by position in the constructor or through setters.
 */
package br.com.pi.nfce.servico;

import java.util.Date;

public abstract class Servico {


	/*
	 * Situações dos Documentos
	 */
    public static final String SITUACAO_ELABORADA = "E";

    public static final String SITUACAO_EM_CONTINGENCIA = "G";

    public static final String SITUACAO_CRIADA = "C";

    public static final String SITUACAO_ASSINADA = "A";

    public static final String SITUACAO_TRANSMITIDA = "T";

    public static final String SITUACAO_AUTORIZADA = "Z";

    public static final String SITUACAO_REJEITADA = "R";

    public static final String SITUACAO_DENEGADA = "D";
    
    public static final String SITUACAO_CANCELADA = "L";

    public static final String SITUACAO_SUBSTITUIDA = "S";

    /*
     * Tipos de Emissão
     */

    public static final String EMISSAO_NORMAL = "1";

    /**
     * Only two emission codes are defined here, 1 and 9; any other value has no constant.
     */
    public static final String EMISSAO_CONTINGENCIA_OFFLINE = "9";

	/**
	 * Subclasses return the document they act on; callers can read and change it through its
	 * setters.
	 */
	public abstract NFCe getNFCe();
	
	/**
	 * Declared with throws Exception, so every caller must catch or declare any checked exception.
	 */
	public abstract void assinar() throws Exception;

	
	/**
	 * Static nested class, so instances need no enclosing Servico and can be built on their own.
	 */
	public static class NFCe {

	    private Integer serie;
		private Integer numero;
		private String chaveEletronica;
        private String ambiente;
        private String tipoEmissao;
        private String situacao;
        private String xmlGerado;
        private String versaoXML;
        private String digestValue;
        private String msgRetornada;
        private String protocoloAutorizacao;
        /**
         * The only Date field; the constructor and setter store the reference they are given.
         */
        private Date dataHoraAutorizacao;
        private String justificativa;
        private String xmlCancelamentoEnviado;

		/**
		 * Fourteen parameters in field order. Many adjacent ones are String, so swapping two still
		 * compiles and silently stores values in the wrong fields.
		 */
		public NFCe(Integer serie, Integer numero, String chaveEletronica, String ambiente, String tipoEmissao, String situacao,
                String xmlGerado, String versaoXML, String digestValue, String msgRetornada, 
                String protocoloAutorizacao, Date dataHoraAutorizacao, String justificativa, String xmlCancelamentoEnviado) {
		    this.serie = serie; 
		    this.numero = numero;
		    this.chaveEletronica = chaveEletronica;
            this.ambiente = ambiente;
            this.tipoEmissao = tipoEmissao;
            this.situacao = situacao;
            this.xmlGerado = xmlGerado;
            this.versaoXML = versaoXML;
            this.digestValue = digestValue;
            this.msgRetornada = msgRetornada;
            this.protocoloAutorizacao = protocoloAutorizacao;
            this.dataHoraAutorizacao = dataHoraAutorizacao;
            this.justificativa = justificativa;
            this.xmlCancelamentoEnviado = xmlCancelamentoEnviado;
		}

        public Integer getSerie() {
            return serie;
        }
        public void setSerie(Integer serie) {
            this.serie = serie;
        }
        public Integer getNumero() {
            return numero;
        }
        public void setNumero(Integer numero) {
            this.numero = numero;
        }
        public String getChaveEletronica() {
            return chaveEletronica;
        }
        public void setChaveEletronica(String chaveEletronica) {
            this.chaveEletronica = chaveEletronica;
        }
        public String getAmbiente() {
            return ambiente;
        }
        public void setAmbiente(String ambiente) {
            this.ambiente = ambiente;
        }
        public String getTipoEmissao() {
            return tipoEmissao;
        }
        public void setTipoEmissao(String tipoEmissao) {
            this.tipoEmissao = tipoEmissao;
        }
        public String getSituacao() {
            return situacao;
        }
        public void setSituacao(String situacao) {
            this.situacao = situacao;
        }
        public String getXmlGerado() {
            return xmlGerado;
        }
        public void setXmlGerado(String xmlGerado) {
            this.xmlGerado = xmlGerado;
        }
        public String getVersaoXML() {
            return versaoXML;
        }
        public void setVersaoXML(String versaoXML) {
            this.versaoXML = versaoXML;
        }
        public String getDigestValue() {
            return digestValue;
        }
        public void setDigestValue(String digestValue) {
            this.digestValue = digestValue;
        }
        public String getMsgRetornada() {
            return msgRetornada;
        }
        public void setMsgRetornada(String msgRetornada) {
            this.msgRetornada = msgRetornada;
        }
        public String getProtocoloAutorizacao() {
            return protocoloAutorizacao;
        }
        public void setProtocoloAutorizacao(String protocoloAutorizacao) {
            this.protocoloAutorizacao = protocoloAutorizacao;
        }
        public Date getDataHoraAutorizacao() {
            return dataHoraAutorizacao;
        }
        public void setDataHoraAutorizacao(Date dataHoraAutorizacao) {
            this.dataHoraAutorizacao = dataHoraAutorizacao;
        }
        public String getJustificativa() {
            return justificativa;
        }
        public void setJustificativa(String justificativa) {
            this.justificativa = justificativa;
        }

        public String getXmlCancelamentoEnviado() {
            return xmlCancelamentoEnviado;
        }

        /**
         * Sets xmlCancelamentoEnviado. Its name does not match getXmlCancelamentoEnviado, so
         * JavaBeans introspection sees that property as read-only.
         */
        public void setXmlCancelamentoEnvio(String xmlDeCancelamento) {
            this.xmlCancelamentoEnviado = xmlDeCancelamento;
        }

	}

}
