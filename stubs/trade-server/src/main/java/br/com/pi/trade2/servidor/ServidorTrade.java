/*
 * Stand-in for the Trade server and for the Sefaz web services behind it, neither of which can be
 * had here. It speaks the protocol of the stub TradeRestClient (POST <uri>/ws?servico=...&ambiente=
 * ...&uf=..., the request XML as the body), checks the XML signatures, keeps in memory what it has
 * authorized, cancelled and voided, and works out every answer from the request.
 */
package br.com.pi.trade2.servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Requests are parsed, routed by the servico parameter and answered from the maps below under one
 * lock. Unlike the Sefaz services, whose records persist, every authorization, cancellation and
 * voided range here lives only in memory and is gone once the process stops. The ambiente and uf
 * parameters are echoed into replies without being checked.
 */
public class ServidorTrade {

	/**
	 * The port that the library's Trade URI setting points at by default.
	 */
	public static final int PORTA_PADRAO = 8765;

	private static final String NAMESPACE = " xmlns=\"http://www.portalfiscal.inf.br/nfe\"";
	private static final String VERSAO_APLICATIVO = "TRADE-STUB-1.0";
	private static final String ASSINATURA_INVALIDA = "Rejeição: Assinatura difere do calculado";
	private static final String NAO_CONSTA = "Rejeição: NF-e não consta na base de dados da SEFAZ";
	private static final String AUTORIZADO = "Autorizado o uso da NF-e";
	private static final DateTimeFormatter FORMATO_DATA = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

	private final HttpServer servidor;
	private final Map<String, Nota> notas = new HashMap<>();
	private final Map<String, List<int[]>> faixasInutilizadas = new HashMap<>();
	private long ultimoProtocolo;

	/**
	 * One authorized note: its protNFe and, once cancelled, its retEvento.
	 */
	private static class Nota {
		String nProt;
		String protNFe;
		String retEvento;
	}

	private ServidorTrade(int porta) throws IOException {
		servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
		servidor.createContext("/", this::tratar);
		servidor.start();
	}

	/**
	 * Starts listening on localhost; port 0 takes a free one.
	 */
	public static ServidorTrade iniciar(int porta) throws IOException {
		return new ServidorTrade(porta);
	}

	public int getPorta() {
		return servidor.getAddress().getPort();
	}

	public void parar() {
		servidor.stop(0);
	}

	public static void main(String[] args) throws IOException {
		ServidorTrade servidor = iniciar(args.length > 0 ? Integer.parseInt(args[0]) : PORTA_PADRAO);
		System.out.println("Servidor Trade (stand-in) em http://localhost:" + servidor.getPorta());
	}

	private void tratar(HttpExchange troca) throws IOException {
		int status = 200;
		String resposta;
		try {
			Map<String, String> parametros = lerParametros(troca.getRequestURI().getRawQuery());
			DocumentBuilderFactory fabrica = DocumentBuilderFactory.newInstance();
			fabrica.setNamespaceAware(true);
			Element requisicao = fabrica.newDocumentBuilder().parse(troca.getRequestBody()).getDocumentElement();
			synchronized (this) {
				resposta = responder(String.valueOf(parametros.get("servico")), requisicao, parametros);
			}
			if (resposta == null) {
				status = 404;
				resposta = "Serviço desconhecido: " + parametros.get("servico");
			}
		} catch (Exception ex) {
			status = 400;
			resposta = "Requisição inválida: " + ex;
		}
		byte[] corpo = resposta.getBytes(StandardCharsets.UTF_8);
		troca.getResponseHeaders().set("Content-Type", (status == 200 ? "application/xml" : "text/plain") + "; charset=UTF-8");
		troca.sendResponseHeaders(status, corpo.length);
		try (OutputStream saida = troca.getResponseBody()) {
			saida.write(corpo);
		}
	}

	private static Map<String, String> lerParametros(String consulta) {
		Map<String, String> parametros = new HashMap<>();
		if (consulta != null) {
			for (String par : consulta.split("&")) {
				int igual = par.indexOf('=');
				if (igual > 0) {
					parametros.put(par.substring(0, igual), URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return parametros;
	}

	private String responder(String servico, Element requisicao, Map<String, String> parametros) {
		String tpAmb = parametros.get("ambiente");
		String cUF = parametros.get("uf");
		switch (servico) {
			case "NfeAutorizacao":
				return autorizar(requisicao, tpAmb, cUF);
			case "RecepcaoEvento":
				return registrarEvento(requisicao, tpAmb, cUF);
			case "NfeConsultaProtocolo":
				return consultar(requisicao, tpAmb, cUF);
			case "NfeInutilizacao":
				return inutilizar(requisicao, tpAmb, cUF);
			default:
				return null;
		}
	}

	private String autorizar(Element enviNFe, String tpAmb, String cUF) {
		Element infNFe = elemento(enviNFe, "infNFe");
		String chave = infNFe.getAttribute("Id").replaceFirst("^NFe", "");
		String dhRecbto = agora();
		String cStat = "100";
		String xMotivo = AUTORIZADO;
		Nota nota = null;
		// Unlike Sefaz, which also checks the note against its schema, the issuer's registration
		// and the signer's certificate chain, this stub only verifies the signature with the
		// certificate the note itself carries and rejects a repeated key before authorizing.
		if (!assinaturaValida(infNFe)) {
			cStat = "297";
			xMotivo = ASSINATURA_INVALIDA;
		} else if (notas.containsKey(chave)) {
			cStat = "204";
			xMotivo = "Rejeição: Duplicidade de NF-e";
		} else {
			nota = new Nota();
			nota.nProt = novoProtocolo(cUF);
			notas.put(chave, nota);
		}
		String protNFe = "<protNFe versao=\"4.00\"><infProt>" + campos("tpAmb", tpAmb, "verAplic", VERSAO_APLICATIVO,
				"chNFe", chave, "dhRecbto", dhRecbto, "nProt", (nota == null) ? null : nota.nProt,
				"digVal", (nota == null) ? null : texto(infNFe.getParentNode(), "DigestValue"),
				"cStat", cStat, "xMotivo", xMotivo) + "</infProt></protNFe>";
		if (nota != null) {
			nota.protNFe = protNFe;
		}
		return retorno("retEnviNFe", tpAmb, "104", "Lote processado", cUF, dhRecbto) + protNFe + "</retEnviNFe>";
	}

	private String registrarEvento(Element envEvento, String tpAmb, String cUF) {
		Element infEvento = elemento(envEvento, "infEvento");
		String chave = texto(infEvento, "chNFe");
		Nota nota = notas.get(chave);
		String cStat;
		String xMotivo;
		String nProt = null;
		if (!assinaturaValida(infEvento)) {
			cStat = "297";
			xMotivo = ASSINATURA_INVALIDA;
		} else if (nota == null) {
			cStat = "217";
			xMotivo = NAO_CONSTA;
		} else if (!nota.nProt.equals(texto(infEvento, "nProt"))) {
			cStat = "222";
			xMotivo = "Rejeição: Protocolo de Autorização de Uso difere do cadastrado";
		} else if (nota.retEvento != null) {
			cStat = "573";
			xMotivo = "Rejeição: Duplicidade de evento";
		} else {
			cStat = "135";
			xMotivo = "Evento registrado e vinculado a NF-e";
			nProt = novoProtocolo(cUF);
		}
		String retEvento = "<retEvento versao=\"1.00\"><infEvento>" + campos("tpAmb", tpAmb, "verAplic", VERSAO_APLICATIVO,
				"cOrgao", cUF, "cStat", cStat, "xMotivo", xMotivo, "chNFe", chave, "tpEvento", texto(infEvento, "tpEvento"),
				"nSeqEvento", texto(infEvento, "nSeqEvento"), "dhRegEvento", agora(), "nProt", nProt) + "</infEvento></retEvento>";
		if (nProt != null) {
			nota.retEvento = retEvento;
		}
		return "<retEnvEvento" + NAMESPACE + " versao=\"1.00\">" + campos("idLote", texto(envEvento, "idLote"), "tpAmb", tpAmb,
				"verAplic", VERSAO_APLICATIVO, "cOrgao", cUF, "cStat", "128", "xMotivo", "Lote de Evento Processado")
				+ retEvento + "</retEnvEvento>";
	}

	private String consultar(Element consSitNFe, String tpAmb, String cUF) {
		String chave = texto(consSitNFe, "chNFe");
		Nota nota = notas.get(chave);
		String cStat = "217";
		String xMotivo = NAO_CONSTA;
		String protocolos = "";
		if (nota != null && nota.retEvento == null) {
			cStat = "100";
			xMotivo = AUTORIZADO;
			protocolos = nota.protNFe;
		} else if (nota != null) {
			cStat = "101";
			xMotivo = "Cancelamento de NF-e homologado";
			protocolos = nota.protNFe + "<procEventoNFe versao=\"1.00\">" + nota.retEvento + "</procEventoNFe>";
		}
		return retorno("retConsSitNFe", tpAmb, cStat, xMotivo, cUF, agora()) + campos("chNFe", chave) + protocolos + "</retConsSitNFe>";
	}

	private String inutilizar(Element inutNFe, String tpAmb, String cUF) {
		Element infInut = elemento(inutNFe, "infInut");
		int inicial = Integer.parseInt(texto(infInut, "nNFIni"));
		int fim = Integer.parseInt(texto(infInut, "nNFFin"));
		List<int[]> faixas = faixasInutilizadas.computeIfAbsent(texto(infInut, "CNPJ") + "/" + texto(infInut, "serie"), k -> new ArrayList<>());
		String dados;
		if (!assinaturaValida(infInut)) {
			dados = campos("cStat", "297", "xMotivo", ASSINATURA_INVALIDA, "cUF", cUF);
		} else if (faixas.stream().anyMatch(faixa -> inicial <= faixa[1] && fim >= faixa[0])) {
			dados = campos("cStat", "256", "xMotivo", "Rejeição: Uma NF-e da faixa já está inutilizada na Base de dados da SEFAZ", "cUF", cUF);
		} else {
			faixas.add(new int[]{inicial, fim});
			dados = campos("cStat", "102", "xMotivo", "Inutilização de número homologado", "cUF", cUF, "ano", texto(infInut, "ano"),
					"CNPJ", texto(infInut, "CNPJ"), "mod", texto(infInut, "mod"), "serie", texto(infInut, "serie"),
					"nNFIni", String.valueOf(inicial), "nNFFin", String.valueOf(fim), "dhRecbto", agora(), "nProt", novoProtocolo(cUF));
		}
		return "<retInutNFe" + NAMESPACE + " versao=\"4.00\"><infInut>" + campos("tpAmb", tpAmb, "verAplic", VERSAO_APLICATIVO)
				+ dados + "</infInut></retInutNFe>";
	}

	/**
	 * The opening of a reply, up to its dhRecbto.
	 */
	private static String retorno(String raiz, String tpAmb, String cStat, String xMotivo, String cUF, String dhRecbto) {
		return "<" + raiz + NAMESPACE + " versao=\"4.00\">" + campos("tpAmb", tpAmb, "verAplic", VERSAO_APLICATIVO,
				"cStat", cStat, "xMotivo", xMotivo, "cUF", cUF, "dhRecbto", dhRecbto);
	}

	/**
	 * Pairs of name and value, as elements; a null value leaves its element out.
	 */
	private static String campos(String... nomesEValores) {
		StringBuilder xml = new StringBuilder();
		for (int i = 0; i < nomesEValores.length; i += 2) {
			String valor = nomesEValores[i + 1];
			if (valor != null) {
				valor = valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
				xml.append('<').append(nomesEValores[i]).append('>').append(valor).append("</").append(nomesEValores[i]).append('>');
			}
		}
		return xml.toString();
	}

	private String novoProtocolo(String cUF) {
		return String.format("1%s%ty%010d", cUF, OffsetDateTime.now(), ++ultimoProtocolo);
	}

	private static String agora() {
		return OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(FORMATO_DATA);
	}

	private static Element elemento(Node no, String nome) {
		return (Element) ((Element) no).getElementsByTagNameNS("*", nome).item(0);
	}

	private static String texto(Node no, String nome) {
		Element elemento = elemento(no, nome);
		return (elemento == null) ? null : elemento.getTextContent();
	}

	/**
	 * The Signature beside the signed element must reference its Id and verify with the
	 * certificate in its KeyInfo. Sefaz still signs with RSA-SHA1, which the JDK's secure
	 * validation refuses, so that mode is turned off.
	 */
	private static boolean assinaturaValida(Element assinado) {
		Element assinatura = elemento(assinado.getParentNode(), "Signature");
		if (assinatura == null) {
			return false;
		}
		try {
			assinado.setIdAttribute("Id", true);
			DOMValidateContext contexto = new DOMValidateContext(CHAVE_DO_CERTIFICADO, assinatura);
			contexto.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
			XMLSignature xmlSignature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(contexto);
			String referencia = xmlSignature.getSignedInfo().getReferences().get(0).getURI();
			return referencia.equals("#" + assinado.getAttribute("Id")) && xmlSignature.validate(contexto);
		} catch (Exception ex) {
			return false;
		}
	}

	private static final KeySelector CHAVE_DO_CERTIFICADO = new KeySelector() {
		@Override
		public KeySelectorResult select(KeyInfo keyInfo, Purpose proposito, AlgorithmMethod metodo, XMLCryptoContext contexto)
				throws KeySelectorException {
			if (keyInfo != null) {
				for (Object conteudo : keyInfo.getContent()) {
					if (conteudo instanceof X509Data) {
						for (Object dado : ((X509Data) conteudo).getContent()) {
							if (dado instanceof X509Certificate) {
								PublicKey chave = ((X509Certificate) dado).getPublicKey();
								return () -> chave;
							}
						}
					}
				}
			}
			throw new KeySelectorException("O KeyInfo da assinatura não traz um certificado X509.");
		}
	};
}
