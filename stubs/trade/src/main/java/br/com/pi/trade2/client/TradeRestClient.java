/*
 * Stand-in for TradeRestClient of the maker's trade module: posts the request XML to the Trade
 * server at the URI, the other fields of the request as query parameters, over java.net.http.
 */
package br.com.pi.trade2.client;

import br.com.pi.trade2.domain.Error;
import br.com.pi.trade2.domain.ResponseXml;
import br.com.pi.trade2.domain.WsRequest;
import br.com.pi.trade2.domain.WsResponse;
import br.com.pi.trade2.domain.WsResponseRet;
import br.com.pi.trade2.util.XmlCast;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.w3c.dom.Element;

public class TradeRestClient {

	private String uri;
	private int timeout = 10000;

	public void setUri(String uri) {
		this.uri = uri;
	}

	/**
	 * In milliseconds, for the connection and for the reply.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * A connection failure or a reply past the timeout throws.
	 */
	public WsResponseRet sendWsRequest(WsRequest requisicao) throws Exception {
		String parametros = "servico=" + codificar(requisicao.getService())
				+ "&versao=" + codificar(requisicao.getVersion())
				+ "&ambiente=" + requisicao.getAmbiente()
				+ "&uf=" + requisicao.getCodigoUf()
				+ "&cnpj=" + codificar(requisicao.getClientCnpj())
				+ "&certificado=" + codificar(requisicao.getClientCertificate());

		HttpRequest http = HttpRequest.newBuilder(URI.create(uri + "/ws?" + parametros))
				.timeout(Duration.ofMillis(timeout))
				.header("Content-Type", "application/xml; charset=UTF-8")
				.POST(HttpRequest.BodyPublishers.ofString(XmlCast.toXmlString(requisicao.getRequestXml()), StandardCharsets.UTF_8))
				.build();

		HttpClient cliente = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(timeout)).build();
		HttpResponse<String> resposta = cliente.send(http, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

		int status = resposta.statusCode();
		String corpo = resposta.body();
		if (status < 200 || status >= 300) {
			return new WsResponseRet(status, List.of(new Error("O servidor Trade respondeu com o status " + status + ".", corpo)), null);
		}

		Element xml = corpo.isBlank() ? null : XmlCast.toXmlElement(corpo);
		return new WsResponseRet(status, List.of(), new WsResponse(status, corpo, new ResponseXml(xml)));
	}

	private static String codificar(String valor) {
		return URLEncoder.encode(String.valueOf(valor), StandardCharsets.UTF_8);
	}
}
