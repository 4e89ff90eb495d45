/*
 * Stand-in for NfceWsRequestBuilder of the maker's trade module.
 */
package br.com.pi.trade2.domain.factories;

import br.com.pi.trade2.domain.WsRequest;

import org.w3c.dom.Element;

public class NfceWsRequestBuilder {

	private int ambiente;
	private int codigoUf;
	private String clientCnpj;
	private String clientCertificate;
	private String service;
	private String version = "4.00";
	private Element requestXml;

	public void setAmbiente(int ambiente) {
		this.ambiente = ambiente;
	}

	public void setCodigoUf(int codigoUf) {
		this.codigoUf = codigoUf;
	}

	public void setClientCnpj(String clientCnpj) {
		this.clientCnpj = clientCnpj;
	}

	public void setClientCertificate(String clientCertificate) {
		this.clientCertificate = clientCertificate;
	}

	public void setService(String service) {
		this.service = service;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setRequestXml(Element requestXml) {
		this.requestXml = requestXml;
	}

	public WsRequest buildWsRequest() {
		return new WsRequest(ambiente, codigoUf, clientCnpj, clientCertificate, service, version, requestXml);
	}
}
