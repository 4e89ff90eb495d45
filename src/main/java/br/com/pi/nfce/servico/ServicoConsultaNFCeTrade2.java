/*
 * Queries an NFC-e's status through the Trade server and reads the returned XML element. Both
 * public methods call getConsultaSituacaoNfce, which builds a consSitNFe request from the key and
 * the ambiente, UF code, CNPJ and certificate held by ServicoConsultaNFCe. nfceAutorizadaNaSefaz
 * reduces the reply to a boolean. getSituacaoNfceSefaz copies the reply's tags into a
 * SituacaoNfceSefaz. Failed communication or an empty reply surfaces as an exception.
 */
package br.com.pi.nfce.servico;

import br.com.pi.trade2.client.TradeRestClient;
import br.com.pi.trade2.domain.WsRequest;
import br.com.pi.trade2.domain.WsResponse;
import br.com.pi.trade2.domain.WsResponseRet;
import br.com.pi.trade2.domain.factories.NfceWsRequestBuilder;
import br.com.pi.trade2.util.XmlCast;
import br.com.pi.util.Log;
import br.com.pi.util.xml.XmlUtil;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Objects;

import org.w3c.dom.Element;

public class ServicoConsultaNFCeTrade2 extends ServicoConsultaNFCe {

	public ServicoConsultaNFCeTrade2(Integer ambiente, String codigoIBGEdaUF, String certificadoDigital, String cnpj)
			throws Exception {
		super(ambiente, codigoIBGEdaUF, certificadoDigital, cnpj);
	}

	/**
	 * Returns true only when cStat is "100" or "150" and a protNFe/nProt tag is present, so cStat
	 * 150 without nProt gives false. Any exception, including one from the request, is logged with
	 * the key and rethrown as TradeProxyException.
	 */
	@Override
	public Boolean nfceAutorizadaNaSefaz(String chave) throws Exception {

		try {
			Element retConsSitNFe = getConsultaSituacaoNfce(chave);

			// Tries the nested retConsSitNFe/cStat path first and falls back to the single-tag
			// lookup only when that path yields null.
			String cStat = XmlUtil.getTag(retConsSitNFe, "retConsSitNFe", "cStat");
			if (Objects.isNull(cStat))
				cStat = XmlUtil.getTag(retConsSitNFe, "cStat");

			String protNFe = XmlUtil.getTag(retConsSitNFe, "protNFe", "nProt");

			boolean notaFoiAutorizada = cStat.equals("100") || cStat.equals("150");
			boolean existeProtocolo = Objects.nonNull(protNFe);

			return notaFoiAutorizada && existeProtocolo;

		} catch (Exception ex) {
			String msg = "Falha ao consultar a NFC-e.";
			Log.erro(getClass(), "[NFC-e Chave: " + chave + "] " + msg + "\nErro: " + ex);
			throw new TradeProxyException(msg, ex);
		}
	}

	/**
	 * Exceptions here are not wrapped, unlike in nfceAutorizadaNaSefaz. A missing tpAmb, cStat or
	 * cUF makes Integer.parseInt throw NumberFormatException. A missing versao is stored as
	 * "4.00".
	 */
	@Override
	public SituacaoNfceSefaz getSituacaoNfceSefaz(String chave) throws Exception {

		Element retConsSitNFe = getConsultaSituacaoNfce(chave);

		SituacaoNfceSefaz situacaoNfceSefaz = new SituacaoNfceSefaz();

		String versao = XmlUtil.getTag(retConsSitNFe, "versao");
		situacaoNfceSefaz.setVersao( Objects.isNull( versao ) ? "4.00" : versao );

		Integer tpAmb = Integer.parseInt(XmlUtil.getTag(retConsSitNFe, "tpAmb"));
		situacaoNfceSefaz.setAmbiente(tpAmb);

		situacaoNfceSefaz.setVersaoAplicativo(XmlUtil.getTag(retConsSitNFe, "verAplic"));

		Integer cStat = Integer.parseInt(XmlUtil.getTag(retConsSitNFe, "cStat"));
		situacaoNfceSefaz.setStatus(cStat);

		String xMotivo = XmlUtil.getTag(retConsSitNFe, "xMotivo");

		try {
			// Encodes and decodes the text as UTF-8, whatever the platform charset. A failure,
			// including a null xMotivo, is only logged and the text is stored unchanged.
			xMotivo = new String(xMotivo.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
		} catch (Exception ex) {
			Log.erro(this, ex, "Falha ao converter o motivo de inutilização: '" + xMotivo + "' para UTF-8.");
		}

		situacaoNfceSefaz.setMotivo(xMotivo);

		Integer cUF = Integer.parseInt(XmlUtil.getTag(retConsSitNFe, "cUF"));
		situacaoNfceSefaz.setCodigoDaUf(cUF);

		Date data = XmlUtil.converterTDateTimeUTCParaDate(XmlUtil.getTag(retConsSitNFe, "dhRecbto"));
		situacaoNfceSefaz.setDhRecebimento(data);

		situacaoNfceSefaz.setChave(XmlUtil.getTag(retConsSitNFe, "chNFe"));

		situacaoNfceSefaz.setProtocoloDeAutorizacao(XmlUtil.getTag(retConsSitNFe, "protNFe", "nProt"));

		// The cancellation and event protocol fields receive whatever XmlUtil.getTag returns for
		// the retCancNFe and procEventoNFe elements.
		situacaoNfceSefaz.setProtocoloDeCancelamento(XmlUtil.getTag(retConsSitNFe, "retCancNFe"));

		situacaoNfceSefaz.setProtocoloDeEvento(XmlUtil.getTag(retConsSitNFe, "procEventoNFe"));

		return situacaoNfceSefaz;
	}

	/**
	 * Builds the request by string concatenation, with chave inserted as given. It sends the
	 * request to the NfeConsultaProtocolo service at version 4.00 and returns the reply's XML
	 * element. codigoIBGEdaUF must parse as an integer, or parseInt throws before anything is
	 * sent.
	 */
	private Element getConsultaSituacaoNfce(String chave) throws Exception {
		String template = "<consSitNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\">" + "   <tpAmb>"
				+ this.ambiente + "</tpAmb>" + "   <xServ>CONSULTAR</xServ>" + "   <chNFe>" + chave + "</chNFe>"
				+ "</consSitNFe>";

		Element request = XmlCast.toXmlElement(template);

		// Construir objeto de Request que será enviado ao servidor Trade.
		NfceWsRequestBuilder builder = new NfceWsRequestBuilder();
		builder.setAmbiente(this.ambiente);
		builder.setCodigoUf(Integer.parseInt(this.codigoIBGEdaUF));
		builder.setClientCnpj(this.cnpj);
		builder.setClientCertificate(this.certificadoDigital);
		builder.setService("NfeConsultaProtocolo");
		builder.setVersion("4.00");
		builder.setRequestXml(request);
		WsRequest requisicao = builder.buildWsRequest();

		// Enviar Request ao servidor Trade.
		TradeRestClient trade = TradeRestClientFactory.createInstance();
		trade.setTimeout(10000);
		WsResponseRet ret = trade.sendWsRequest(requisicao);

		// Processar retorno.
		if (!ret.isOk()) {

			// Each reported error's text and detail are logged before the generic exception. When
			// the error list is null, only the exception is thrown.
			if (Objects.nonNull(ret.getErrors())) {
				ret.getErrors().forEach(erro -> Log.erro(this, erro.getText() + "\r\n" + erro.getDetail()));
			}
			throw new Exception("Falha ao comunicar com o servidor.");
		}

		WsResponse resposta = ret.getData();
		if (!Objects.isNull(resposta) && !Objects.isNull(resposta.getResponseXml())
				&& !Objects.isNull(resposta.getResponseXml().getXml())) {
			return resposta.getResponseXml().getXml();
		} else
			throw new Exception("Nenhuma resposta do obtida do servidor.");
	}
}
