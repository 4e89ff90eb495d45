/*
 * Stand-in for WsResponse of the maker's trade module: what the Sefaz web service answered.
 */
package br.com.pi.trade2.domain;

public class WsResponse {

	private final int statusCode;
	private final String statusDescription;
	private final ResponseXml responseXml;

	public WsResponse(int statusCode, String statusDescription, ResponseXml responseXml) {
		this.statusCode = statusCode;
		this.statusDescription = statusDescription;
		this.responseXml = responseXml;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusDescription() {
		return statusDescription;
	}

	public ResponseXml getResponseXml() {
		return responseXml;
	}
}
