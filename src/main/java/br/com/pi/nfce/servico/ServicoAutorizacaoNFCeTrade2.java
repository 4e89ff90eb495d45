/*
 * Authorizes one NFC-e by advancing the situação held in the shared NFCe object. autorizar signs
 * the generated XML while it is still elaborated, diverts non-normal emissions to contingency,
 * marks the note created and then transmits it through the trade REST client. Each step reads the
 * note's situação and XML and writes back the next situação, digest, protocol or message.
 * interpretarRetornoSefaz then picks authorized, denied or rejected from the returned cStat. The
 * two consultation methods only log an alert and throw.
 */
package br.com.pi.nfce.servico;

import br.com.pi.nfce.assinatura.Assinador;
import br.com.pi.trade2.client.TradeRestClient;
import br.com.pi.trade2.domain.WsRequest;
import br.com.pi.trade2.domain.WsResponse;
import br.com.pi.trade2.domain.WsResponseRet;
import br.com.pi.trade2.domain.factories.NfceWsRequestBuilder;
import br.com.pi.trade2.util.XmlCast;
import br.com.pi.util.Log;
import br.com.pi.util.xml.XmlUtil;
import br.com.pi.util.xml.XmlUtilDocument;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class ServicoAutorizacaoNFCeTrade2 extends Servico {

	private final NFCe nfce;
	private final String codigoIBGEdaUF;
	private final String certificadoDigital;
	private final String cnpj;


	public ServicoAutorizacaoNFCeTrade2(NFCe nfce, String codigoIBGEdaUF, String certificadoDigital, String cnpj) {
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
		// Only the first NFe element is signed, on its infNFe part. The same document must also
		// contain an enviNFe element, which the update step extracts.
		Document document = XmlUtilDocument.parseXML(nfce.getXmlGerado());
		document.normalizeDocument();

		NodeList nodeListNFe = document.getElementsByTagName("NFe");

		Assinador assinador = Assinador.criarInstancia();

		assinador.assinarDocumento(nodeListNFe.item(0), "infNFe");

		atualizarNFCeComDadosAssinatura(document);
	}


	private void atualizarNFCeComDadosAssinatura(Document xml) throws Exception {
		// enviNFe is serialized and parsed again as a standalone document, and DigestValue is read
		// from it. It then replaces the stored XML, so transmitir later sees enviNFe as the root
		// element.
		String tagEnviNFe = XmlUtilDocument.nodeToString(XmlUtilDocument.getNode(xml, "enviNFe"));

		Document enviNFe = XmlUtilDocument.parseXML(tagEnviNFe);

		String digest = XmlUtilDocument.getNode(enviNFe, "DigestValue").getTextContent();

		nfce.setDigestValue(digest);
		nfce.setXmlGerado(XmlUtilDocument.formatarXML(enviNFe, "UTF-8", 0, true));
		nfce.setSituacao(SITUACAO_ASSINADA);
	}


	/**
	 * Returns the SEFAZ response XML, or an empty string when nothing was sent. ELABORADA is
	 * signed to ASSINADA. With normal emission it goes to CRIADA and is transmitted; otherwise it
	 * becomes EM_CONTINGENCIA and returns empty, and a later call takes it to CRIADA and transmits
	 * it. REJEITADA is transmitted again, while AUTORIZADA, DENEGADA and TRANSMITIDA return empty
	 * and unchanged.
	 */
	public String autorizar() throws Exception {
		if (nfce == null) {
			throw new Exception("O objeto NFC-e está nulo.");
		}

		if (nfce.getSituacao().equals(SITUACAO_ELABORADA)) {
			assinar();
		}

		String xmlRetornado = "";
		if (nfce.getSituacao().equals(SITUACAO_ASSINADA)) {
			if (!nfce.getTipoEmissao().equals(EMISSAO_NORMAL)) {
				nfce.setSituacao(SITUACAO_EM_CONTINGENCIA);
				return xmlRetornado;
			}
			criar();
		}

		if (nfce.getSituacao().equals(SITUACAO_EM_CONTINGENCIA)) {
			criar();
		}

		if (nfce.getSituacao().equals(SITUACAO_CRIADA) || nfce.getSituacao().equals(SITUACAO_REJEITADA)) {
			xmlRetornado = transmitir();
		}

		return xmlRetornado;
	}


	/**
	 * Only records the move to CRIADA between two debug lines; nothing is sent or stored outside
	 * the NFCe here.
	 */
	private void criar() throws Exception {
		footprints("[Autorizacao] Iniciando a etapa de inserção da NFC-e de chave %s na base do trade.");
		nfce.setSituacao(SITUACAO_CRIADA);
		footprints("[Autorizacao] Finalizando a etapa de inserção da NFC-e de chave %s na base do trade.");
	}


	private String transmitir() throws Exception {
		footprints("[Autorizacao] Inicializando a etapa de transmissão da NFC-e de chave %s.");

		Document xmlGerado = XmlUtilDocument.parseXML(nfce.getXmlGerado());
		Element enviNFe = xmlGerado.getDocumentElement();

		// Both values are parsed before the try, so a non-numeric ambiente or UF code escapes as a
		// NumberFormatException rather than a TradeProxyException.
		int tpAmb = Integer.parseInt(nfce.getAmbiente());
		int cUF = Integer.parseInt(codigoIBGEdaUF);

		Element retEnviNFe;
		try {
			NfceWsRequestBuilder builder = new NfceWsRequestBuilder();
			builder.setAmbiente(tpAmb);
			builder.setCodigoUf(cUF);
			builder.setClientCnpj(cnpj);
			builder.setClientCertificate(certificadoDigital);
			builder.setService("NfeAutorizacao");
			builder.setRequestXml(enviNFe);

			WsRequest requisicao = builder.buildWsRequest();

			TradeRestClient trade = TradeRestClientFactory.createInstance();

			trade.setTimeout(ServicoAutorizacaoNFCe.TIMEOUT * 1000);

			WsResponseRet ret = trade.sendWsRequest(requisicao);

			// Both failure checks throw inside the try. The catch below logs them with the key and
			// rethrows them as a TradeProxyException with the original as cause.
			if (!ret.isOk()) {
				if (ret.getErrors() != null) {
					for (br.com.pi.trade2.domain.Error erro : ret.getErrors()) {
						Log.erro(this, erro.getText() + "\r\n" + erro.getDetail());
					}
				}

				int cStat = ret.getStatus();
				throw new Exception("Falha ao comunicar com o servidor. (cStat=" + cStat + ")");
			}

			WsResponse resposta = ret.getData();
			if (resposta == null || resposta.getResponseXml() == null || resposta.getResponseXml().getXml() == null) {
				int cStat = resposta == null ? 0 : resposta.getStatusCode();

				String statusDescricao = "";
				if (resposta != null && Objects.nonNull(resposta.getStatusDescription())) {
					statusDescricao = resposta.getStatusDescription();
				}

				throw new Exception("Falha ao comunicar com o servidor. (cStat=" + cStat + ")\n" + statusDescricao);
			}

			retEnviNFe = resposta.getResponseXml().getXml();

		} catch (Exception ex) {
			String msg = "Falha ao solicitar a transmissão da NFC-e. ";
			Log.erro(getClass(), "[Chave da NFC-e: " + nfce.getChaveEletronica() + "] " + msg + "\nErro: " + ex);
			throw new TradeProxyException(msg, ex);
		}

		footprints("[Autorizacao] Finalizando a etapa de transmissão da NFC-e de chave %s.");
		// Set only once a response XML has arrived; interpretarRetornoSefaz immediately replaces
		// it with the final situação.
		nfce.setSituacao(SITUACAO_TRANSMITIDA);

		interpretarRetornoSefaz(retEnviNFe);

		return XmlCast.toXmlString(retEnviNFe);
	}


	private void interpretarRetornoSefaz(Element retEnviNFe) throws Exception {
		// cStat under protNFe/infProt takes precedence. Without it, the top-level cStat and
		// xMotivo are used, defaulting to 500 and a fixed message when missing or empty. Example:
		// a reply with only a top-level cStat of 225 gives msgRetornada "225 - " plus its xMotivo,
		// and the note becomes REJEITADA.
		String cStat = XmlUtil.getTag(retEnviNFe, new String[]{"protNFe", "infProt", "cStat"});

		String xMotivo;
		if (cStat != null) {
			xMotivo = XmlUtil.getTag(retEnviNFe, new String[]{"protNFe", "infProt", "xMotivo"});
		} else {
			String stat = XmlUtil.getTag(retEnviNFe, new String[]{"cStat"});
			String motivo = XmlUtil.getTag(retEnviNFe, new String[]{"xMotivo"});

			cStat = stat == null || stat.isEmpty() ? "500" : stat;
			xMotivo = motivo == null || motivo.isEmpty() ? "A resposta do servidor da Sefaz não foi compreendida." : motivo;
		}

		try {
			if (Objects.nonNull(xMotivo) && Objects.nonNull(cStat) && !cStat.isEmpty() && !cStat.equals("100")) {
				xMotivo = new String(xMotivo.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
			}
		} catch (Exception ex) {
			Log.erro(this, ex, "Falha ao converter o motivo: '" + xMotivo + "' para UTF-8.");
		}

		nfce.setMsgRetornada(cStat + " - " + xMotivo);

		// 100 and 150 authorize, using nProt and dhRecbto from infProt. 301 and 999 deny. Any
		// other code, the 500 fallback included, rejects, and autorizar will transmit a rejected
		// note again.
		switch (cStat) {
			case "100":
			case "150":
				final String nProt = XmlUtil.getTag(retEnviNFe, new String[]{"protNFe", "infProt", "nProt"});
				final String dhRecbto = XmlUtil.getTag(retEnviNFe, new String[]{"protNFe", "infProt", "dhRecbto"});
				final Date data = XmlUtil.converterTDateTimeUTCParaDate(dhRecbto);

				nfce.setProtocoloAutorizacao(nProt);
				nfce.setDataHoraAutorizacao(data);
				nfce.setSituacao(SITUACAO_AUTORIZADA);

				Log.alerta(this, montarMensagemRetornoSefaz(nfce));
				break;

			case "301":
			case "999":
				nfce.setSituacao(SITUACAO_DENEGADA);
				Log.erro(getClass(), "[Chave da NFC-e: " + nfce.getChaveEletronica() + "] " + nfce.getMsgRetornada());
				break;

			default:
				nfce.setSituacao(SITUACAO_REJEITADA);
				Log.erro(getClass(), "[Chave da NFC-e: " + nfce.getChaveEletronica() + "] " + nfce.getMsgRetornada());
				break;
		}
	}


	public static void main(String[] args) {
		String status = "100";
		if (!status.equals("100")) {
			System.out.println("=");
		} else {
			System.out.println("#");
		}
	}


	/**
	 * Always logs an alert and throws, as does obterDadosDaUltimaRejeicao.
	 */
	public Document obterDadosDaAutorizacao() throws Exception {
		String msg = "Invocado método obterDadosDaAutorizacao() não mais suportado.";
		Log.alerta(this, msg);
		throw new Exception(msg);
	}


	public Document obterDadosDaUltimaRejeicao() throws Exception {
		String msg = "Invocado método obterDadosDaUltimaRejeicao() não mais suportado.";
		Log.alerta(this, msg);
		throw new Exception(msg);
	}


	private void footprints(String passoDado) {
		Log.debug(this.getClass().getName(), passoDado.replace("%s", nfce.getChaveEletronica()));
	}


	/**
	 * Example: msgRetornada "100 - Autorizado", série 1 and número 25 give "100 - Autorizado PDV1|
	 * NFC-e 25".
	 */
	private String montarMensagemRetornoSefaz(Servico.NFCe nfce) {
		StringBuilder sb = new StringBuilder();
		sb.append(nfce.getMsgRetornada())
				.append(" PDV")
				.append(nfce.getSerie())
				.append("| NFC-e ")
				.append(nfce.getNumero());
		return sb.toString();
	}
}
