/*
 * Stand-in for WsRequest of the maker's trade module: one call to a Sefaz web service through the
 * Trade server.
 */
package br.com.pi.trade2.domain;

import org.w3c.dom.Element;

public class WsRequest {

	private final int ambiente;
	private final int codigoUf;
	private final String clientCnpj;
	private final String clientCertificate;
	private final String service;
	private final String version;
	private final Element requestXml;

	public WsRequest(int ambiente, int codigoUf, String clientCnpj, String clientCertificate, String service, String version, Element requestXml) {
		this.ambiente = ambiente;
		this.codigoUf = codigoUf;
		this.clientCnpj = clientCnpj;
		this.clientCertificate = clientCertificate;
		this.service = service;
		this.version = version;
		this.requestXml = requestXml;
	}

	public int getAmbiente() {
		return ambiente;
	}

	public int getCodigoUf() {
		return codigoUf;
	}

	public String getClientCnpj() {
		return clientCnpj;
	}

	public String getClientCertificate() {
		return clientCertificate;
	}

	public String getService() {
		return service;
	}

	public String getVersion() {
		return version;
	}

	public Element getRequestXml() {
		return requestXml;
	}
}
