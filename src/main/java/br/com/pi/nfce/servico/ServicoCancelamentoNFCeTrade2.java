/*
 * Cancels an authorized NFC-e by building a cancellation event XML, signing its evento element and
 * sending it as RecepcaoEvento 4.00 through the trade REST client. The NFCe object supplies the
 * key, environment, protocol, authorization time and justification. In return it receives the
 * event XML and, on success, the CANCELADA situação. interpretarRetornoSefaz accepts only cStat
 * 135 and throws on anything else, so cancelar either returns the response XML or throws.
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

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class ServicoCancelamentoNFCeTrade2 extends Servico {

	private final NFCe nfce;
	private final String codigoIBGEdaUF;
	private final String certificadoDigital;
	private final String cnpj;


	public ServicoCancelamentoNFCeTrade2(NFCe nfce, String codigoIBGEdaUF, String certificadoDigital, String cnpj) {
		this.nfce = nfce;
		this.codigoIBGEdaUF = codigoIBGEdaUF;
		this.certificadoDigital = certificadoDigital;
		this.cnpj = cnpj;
	}


	@Override
	public NFCe getNFCe() {
		return this.nfce;
	}


	@Override
	public void assinar() throws Exception {
		String msg = "Invocado método assinar() não mais suportado.";
		Log.alerta(this, msg);
		throw new Exception(msg);
	}


	public String cancelar() throws Exception {
		if (nfce == null) {
			throw new Exception("O objeto NFC-e está nulo.");
		}

		String xmlRetornado = "";
		// Only AUTORIZADA notes are sent. An EM_CONTINGENCIA note is marked CANCELADA locally and
		// falls through to the empty default. Any other situação returns an empty string with no
		// change.
		switch (nfce.getSituacao()) {
			case SITUACAO_AUTORIZADA:
				Element envEvento = criarEnvEvento();
				// Calls the private overload that signs the event element; the public assinar()
				// always throws.
				this.assinar(envEvento);
				Element retEnvEvento = transmitir(envEvento);
				xmlRetornado = XmlCast.toXmlString(retEnvEvento);
				break;
			case SITUACAO_EM_CONTINGENCIA:
				nfce.setSituacao(SITUACAO_CANCELADA);
			default:
		}

		return xmlRetornado;
	}


	private Element criarEnvEvento() throws Exception {
		final String chNFe = nfce.getChaveEletronica();
		final String cOrgao = codigoIBGEdaUF;
		final String tpAmb = nfce.getAmbiente();
		final String nProt = nfce.getProtocoloAutorizacao();
		final String xJust = nfce.getJustificativa();

		final String tpEvento = "110111";
		final String nSeqEvento = "1";

		// With tpEvento 110111 and sequence 1, the Id is "ID110111" + key + "01". The "0" pads the
		// sequence to two digits, so a 44-character key gives a 54-character Id.
		final String id = "ID" + tpEvento + chNFe + "0" + nSeqEvento;

		Date dataProtocolo = nfce.getDataHoraAutorizacao();
		Date dataCancelamento = new Date();
		// The event time must not precede the authorization. If the local clock reads 10:00:02 and
		// the protocol says 10:00:05, dhEvento becomes 10:00:06.
		if (Objects.nonNull(dataProtocolo)) {
			if (dataCancelamento.getTime() < dataProtocolo.getTime()) {
				dataCancelamento = new Date(dataProtocolo.getTime() + 1000);
			}
		}
		String dhEvento = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(dataCancelamento);

		// Only xJust passes through escaparXml. The other values are concatenated as they are and
		// must not hold XML markup characters.
		String template = "<envEvento xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.00\">" +
				"  <idLote>0</idLote>" +
				"  <evento versao=\"1.00\">" +
				"    <infEvento Id=\"" + id + "\">" +
				"      <cOrgao>" + cOrgao + "</cOrgao>" +
				"      <tpAmb>" + tpAmb + "</tpAmb>" +
				"      <CNPJ>" + cnpj + "</CNPJ>" +
				"      <chNFe>" + chNFe + "</chNFe>" +
				"      <dhEvento>" + dhEvento + "</dhEvento>" +
				"      <tpEvento>" + tpEvento + "</tpEvento>" +
				"      <nSeqEvento>" + nSeqEvento + "</nSeqEvento>" +
				"      <verEvento>1.00</verEvento>" +
				"      <detEvento versao=\"1.00\">" +
				"        <descEvento>Cancelamento</descEvento>" +
				"        <nProt>" + nProt + "</nProt>" +
				"        <xJust>Motivo do cancelamento: " + escaparXml(xJust) + "</xJust>" +
				"      </detEvento>" +
				"    </infEvento>" +
				"  </evento></envEvento>";

		// The raw event text is stored before parsing, so it stays on the note even if parsing,
		// signing or transmission fails afterwards.
		nfce.setXmlCancelamentoEnvio(template);

		return XmlCast.toXmlElement(template);
	}


	// Escapa o texto livre da justificativa para que não altere a estrutura do XML do evento
	private static String escaparXml(String texto) {
		if (texto == null) {
			return null;
		}
		// & is replaced first so the ampersands introduced by the later entities are not escaped a
		// second time.
		return texto.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;");
	}


	private void assinar(Element envEvento) throws Exception {
		NodeList resultado = envEvento.getElementsByTagName("evento");
		Element evento = (Element) resultado.item(0);

		Assinador assinador = Assinador.criarInstancia();

		assinador.assinarDocumento(evento);
	}


	private Element transmitir(Element envEvento) throws Exception {
		String id = XmlUtil.getTag(envEvento, new String[]{"evento", "infEvento", "@Id"});
		footprints("[Cancelamento] Inicializando a etapa de transmissão do Evento de Cancelamento de GUID %s.", id);

		final int tpAmb = Integer.parseInt(nfce.getAmbiente());
		final int cUF = Integer.parseInt(codigoIBGEdaUF);

		Element retEnvEvento;
		try {
			NfceWsRequestBuilder builder = new NfceWsRequestBuilder();
			builder.setAmbiente(tpAmb);
			builder.setCodigoUf(cUF);
			builder.setClientCnpj(cnpj);
			builder.setClientCertificate(certificadoDigital);
			builder.setService("RecepcaoEvento");
			builder.setVersion("4.00");
			builder.setRequestXml(envEvento);

			WsRequest requisicao = builder.buildWsRequest();

			TradeRestClient trade = TradeRestClientFactory.createInstance();

			trade.setTimeout(ServicoAutorizacaoNFCe.TIMEOUT * 1000);

			WsResponseRet ret = trade.sendWsRequest(requisicao);

			// Every failure inside this try, including the two thrown here, is logged with the key
			// and rethrown as a TradeProxyException.
			if (!ret.isOk()) {
				if (ret.getErrors() != null) {
					ret.getErrors().forEach(erro -> Log.erro(this, erro.getText()+"\r\n"+erro.getDetail()));
				}

				throw new Exception("Falha ao comunicar com o servidor.");
			}

			WsResponse resposta = ret.getData();
			if (resposta == null || resposta.getResponseXml() == null || resposta.getResponseXml().getXml() == null) {
				throw new Exception("Falha ao comunicar com o servidor.");
			}

			retEnvEvento = resposta.getResponseXml().getXml();

		} catch (Exception ex) {
			String msg = "Falha ao solicitar o cancelamento da NFC-e.";
			Log.erro(this.getClass(), "[Cancelamento da NFC-e de Chave: " + nfce.getChaveEletronica() + "] " + msg + "\nErro: " + ex);
			throw new TradeProxyException(msg, ex);
		}

		footprints("[Cancelamento] Finalizando a etapa de transmissão do Evento de Cancelamento de ID %s.", id);

		// Runs outside the try, so a refusal reaches the caller as a plain Exception rather than a
		// TradeProxyException. The return below is reached only for cStat 135.
		interpretarRetornoSefaz(retEnvEvento);

		return retEnvEvento;
	}


	public void interpretarRetornoSefaz(Element retEnvEvento) throws Exception {
		// The event-level cStat in retEvento/infEvento is preferred; without it, the top-level
		// cStat and xMotivo are used with no default. Example: cStat 135 sets CANCELADA and
		// returns silently, while a reply of 573 is logged and thrown as its xMotivo followed by "
		// (cStat=573)".
		String cStat = XmlUtil.getTag(retEnvEvento, new String[]{"retEvento", "infEvento", "cStat"});

		String xMotivo;
		if (cStat != null) {
			xMotivo = XmlUtil.getTag(retEnvEvento, new String[]{"retEvento", "infEvento", "xMotivo"});
		} else {
			cStat = XmlUtil.getTag(retEnvEvento, new String[]{"cStat"});
			xMotivo = XmlUtil.getTag(retEnvEvento, new String[]{"xMotivo"});
		}

		boolean isCancelado = cStat.equals("135");
		if (isCancelado) {
			nfce.setSituacao(SITUACAO_CANCELADA);
			return;
		}

		try {
			xMotivo = new String(xMotivo.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
		} catch (Exception ex) {
			Log.erro(this, ex, "Falha ao converter o motivo de cancelamento: '" + xMotivo + "' para UTF-8.");
		}

		Log.erro(this.getClass(), "[Cancelamento da NFC-e de Chave: " + nfce.getChaveEletronica() + "] cStat: " + cStat + " - " + xMotivo);
		throw new Exception(xMotivo + " (cStat=" + cStat + ")");
	}


	public Document obterDadosDoCancelamento() throws Exception {
		String msg = "Invocado método obterDadosDoCancelamento() não mais suportado.";
		Log.alerta(this, msg);
		throw new Exception(msg);
	}


	/**
	 * Substitutes the event Id for %s, where the authorization service substitutes the access key.
	 */
	private void footprints(String passoDado, String idEvento) {
		Log.debug(this.getClass().getName(), passoDado.replace("%s", idEvento));
	}
}
