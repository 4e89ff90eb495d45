/*
 * Performs the inutilização in three ordered steps that share state through fields.
 * criarProcInutNFe builds procInutNFe, and assinar takes its inner inutNFe and passes it to
 * Assinador. transmitir sends that same inutNFe element to the NfeInutilizacao service and hands
 * the reply to interpretarRetornoDaSefaz. Each step reads the field that the previous step set, so
 * the order cannot change. On cStat 102 the reply is kept as xmlRetornado and appended inside
 * procInutNFe to form the stored xmlGerado. Any other status throws with the reply's reason text.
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
import java.time.LocalDate;
import java.util.Objects;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ServicoInutilizacaoNFCeTrade2 extends ServicoInutilizacaoNFCe {

	/**
	 * inutNFe is set by assinar and procInutNFe by criarProcInutNFe. xmlRetornado is set only
	 * after a cStat of 102.
	 */
	private Element inutNFe;
	private Element procInutNFe;
	private String xmlRetornado;

	public ServicoInutilizacaoNFCeTrade2(
			ServicoInutilizacaoNFCe.InutilizacaoSefaz inutilizacaoSefaz,
			String codigoIBGEdaUF, String certificadoDigital, String cnpj)
			throws Exception {
		super(inutilizacaoSefaz, codigoIBGEdaUF, certificadoDigital, cnpj);
	}

	/**
	 * A null holder throws before any XML is built. If a later step fails, its exception
	 * propagates and nothing is returned.
	 */
	@Override
	public String inutilizar() throws Exception {
		if (Objects.isNull(this.inutilizacaoSefaz)) {
			throw new Exception("O objeto de Inutilização é nulo.");
		}

		this.criarProcInutNFe();
		this.assinar();
		this.transmitir();

		return this.xmlRetornado;
	}

	/**
	 * The Id is "ID" followed by chave. ano is the current system year without its first two
	 * digits, so a four-digit year gives its last two. mod is fixed at 65 and xJust at a constant
	 * text. Values are concatenated without escaping. The unsigned template is saved in the holder
	 * first, so it stays there if signing or sending later fails.
	 */
	private void criarProcInutNFe() throws Exception {
		String id = "ID" + this.inutilizacaoSefaz.getChave();
		LocalDate dataAtual = LocalDate.now();
		String ano = String.valueOf(dataAtual.getYear()).substring(2);
		String xJust = "Erro operacional ocasionando falha tecnica na sequencia da numeracao";

		String template = "<procInutNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\">" + "  <inutNFe versao=\"4.00\">" + "    <infInut Id=\""
			+ id + "\">" + "      <tpAmb>" + this.inutilizacaoSefaz.getAmbiente() + "</tpAmb>" + "      <xServ>INUTILIZAR</xServ>" + "      <cUF>" + this.codigoIBGEdaUF
			+ "</cUF>" + "      <ano>" + ano + "</ano>" + "      <CNPJ>" + this.cnpj
			+ "</CNPJ>" + "      <mod>65</mod>" + "      <serie>" + this.inutilizacaoSefaz.getSerie()
			+ "</serie>" + "      <nNFIni>" + this.inutilizacaoSefaz.getNumeroInicial()
			+ "</nNFIni>" + "      <nNFFin>" + this.inutilizacaoSefaz.getNumeroFinal()
			+ "</nNFFin>" + "      <xJust>" + xJust + "</xJust>" + "    </infInut>" + "  </inutNFe>" + "</procInutNFe>";

		this.inutilizacaoSefaz.setXmlGerado(template);

		this.procInutNFe = XmlCast.toXmlElement(template);
	}

	/**
	 * Takes the first inutNFe under procInutNFe. That element stays attached to procInutNFe and is
	 * the same object that transmitir sends.
	 */
	private void assinar() throws Exception {
		NodeList resultado = this.procInutNFe.getElementsByTagName("inutNFe");
		this.inutNFe = (Element) resultado.item(0);

		Assinador assinador = Assinador.criarInstancia();
		assinador.assinarDocumento(this.inutNFe);
	}

	/**
	 * The Id attribute is read only for the debug trace lines. Failures while building, sending or
	 * receiving are logged with the key and wrapped in TradeProxyException.
	 * interpretarRetornoDaSefaz runs outside the try, so its exceptions are not wrapped.
	 */
	private void transmitir() throws Exception {
		String id = XmlUtil.getTag(this.procInutNFe, "inutNFe", "infInut", "@Id");

		this.footprints("[Inutilização] Inicializando a etapa de transmissão do Evento de Inutilização de GUID %s.", id);

		Element retProcInutNFe;

		// Enviar Request ao servidor Trade.
		try {
			NfceWsRequestBuilder builder = new NfceWsRequestBuilder();
			builder.setAmbiente(this.inutilizacaoSefaz.getAmbiente());
			builder.setCodigoUf(Integer.parseInt(this.codigoIBGEdaUF));
			builder.setClientCnpj(this.cnpj);
			builder.setClientCertificate(this.certificadoDigital);
			builder.setService("NfeInutilizacao");
			builder.setVersion("4.00");
			builder.setRequestXml(this.inutNFe);

			WsRequest requisicao = builder.buildWsRequest();

			TradeRestClient trade = TradeRestClientFactory.createInstance();
			trade.setTimeout(10000);
			WsResponseRet ret = trade.sendWsRequest(requisicao);

			if (!ret.isOk()) {
				if (Objects.nonNull(ret.getErrors())) {
					ret.getErrors().forEach(erro -> Log.erro(this, erro.getText() + "\r\n" + erro.getDetail()));
				}
				throw new Exception("Falha ao comunicar com o servidor.");
			}

			WsResponse resposta = ret.getData();
			if (Objects.isNull(resposta) || Objects.isNull(resposta.getResponseXml())
					|| Objects.isNull(resposta.getResponseXml().getXml())) {
				throw new Exception("Nenhuma resposta do obtida do servidor.");
			}

			retProcInutNFe = resposta.getResponseXml().getXml();

		} catch (Exception ex) {
			String msg = "Falha ao solicitar a inutilização da NFC-e.";
			Log.erro(getClass(),
					"[Inutilização da NFC-e de Chave: " + this.inutilizacaoSefaz.getChave() + "] " + msg + "\nErro: " + ex);

			throw new TradeProxyException(msg, ex);
		}

		this.footprints("[Inutilização] Finalizando a etapa de transmissão do Evento de Inutilização de ID %s.", id);

		this.interpretarRetornoDaSefaz(retProcInutNFe);
	}

	/**
	 * Reads cStat and xMotivo from the retInutNFe/infInut path. When that path's cStat is null,
	 * both are read with single-tag lookups instead. Only cStat "102" counts as success.
	 */
	private void interpretarRetornoDaSefaz(Element retInutNFe) throws Exception {
		String xMotivo;
		String cStat;

		cStat = XmlUtil.getTag(retInutNFe, "retInutNFe", "infInut", "cStat");
		if (Objects.nonNull(cStat)) {
			xMotivo = XmlUtil.getTag(retInutNFe, "retInutNFe", "infInut", "xMotivo");
		} else {
			cStat = XmlUtil.getTag(retInutNFe, "cStat");
			xMotivo = XmlUtil.getTag(retInutNFe, "xMotivo");
		}

		try {
			xMotivo = new String(xMotivo.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
		} catch (Exception ex) {
			Log.erro(this, ex, "Falha ao converter o motivo de inutilização: '" + xMotivo + "' para UTF-8.");
		}

		boolean isInutilizado = cStat.equals("102");

		if (isInutilizado) {

			try {
				this.xmlRetornado = XmlCast.toXmlString(retInutNFe);

				// Completar o procInutNFe.
				String xmlGerado = XmlCast.toXmlString(this.procInutNFe);

				// Removes the closing tag, appends the reply, then restores the tag. The result is
				// a procInutNFe holding inutNFe followed by the returned retInutNFe.
				xmlGerado = xmlGerado.replace("</procInutNFe>", "");
				xmlGerado = xmlGerado.concat(this.xmlRetornado).concat("</procInutNFe>");
				this.inutilizacaoSefaz.setXmlGerado(xmlGerado);

				return;
			} catch (Exception ex) {
				Log.erro(this, ex);
				throw ex;
			}
		}

		// A non-102 status is logged with the key and thrown as a message in the form "xMotivo
		// (cStat=...)".
		Log.erro(getClass(),
				"[Inutilização da NFC-e Chave: " + this.inutilizacaoSefaz.getChave() + "]" + " cStat: " + cStat + " - " + xMotivo);
		throw new Exception(xMotivo + " (cStat=" + cStat + ")");
	}

	/**
	 * Substitutes every literal %s with idEvento instead of using String.format, then logs at
	 * debug level under the class name.
	 */
	private void footprints(String passoDado, String idEvento) {
		Log.debug(this.getClass().getName(), passoDado.replace("%s", idEvento));
	}

	private void gravarXml() throws Exception {
		NodeList resultado = this.procInutNFe.getElementsByTagName("inutNFe");
		this.inutNFe = (Element) resultado.item(0);

		Assinador assinador = Assinador.criarInstancia();
		assinador.assinarDocumento(this.inutNFe);
	}
}
