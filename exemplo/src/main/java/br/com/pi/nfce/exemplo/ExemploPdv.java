/*
 * Runs one NFC-e through its whole life in a fixed order and prints each result. A single
 * Servico.NFCe object carries the state: autorizar fills its situation, message, protocol and
 * digest, the QR Code reads that digest, and cancelar later changes the same object. The series
 * and number taken from the access key are reused for the voided range. One ServicoConsultaNFCe
 * serves both queries, so the second one shows the effect of the cancellation.
 */
package br.com.pi.nfce.exemplo;

import br.com.pi.nfce.GeradorQRCode;
import br.com.pi.nfce.NfceExceptionTradutor;
import br.com.pi.nfce.servico.Servico;
import br.com.pi.nfce.servico.ServicoAutorizacaoNFCe;
import br.com.pi.nfce.servico.ServicoCancelamentoNFCe;
import br.com.pi.nfce.servico.ServicoConsultaNFCe;
import br.com.pi.nfce.servico.ServicoConsultaNFCe.SituacaoNfceSefaz;
import br.com.pi.nfce.servico.ServicoInutilizacaoNFCe;
import br.com.pi.nfce.servico.ServicoInutilizacaoNFCe.InutilizacaoSefaz;
import br.com.pi.trade2.util.XmlCast;
import br.com.pi.util.xml.XmlUtil;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.w3c.dom.Element;

/**
 * Does what a point-of-sale program does with the library: authorizes the NFC-e of enviNFe.xml,
 * prints its QR Code URL, queries it, cancels it, queries it again and voids a range of numbers.
 * It runs from a folder holding config/CertificadoDigital.jks, against the Trade server that the
 * nfce.trade2.uri setting names.
 */
public class ExemploPdv {

	/**
	 * These values go to the services and to the NFC-e as strings; AMBIENTE_HOMOLOGACAO is also
	 * turned into an Integer for the query and the voiding.
	 */
	private static final String CODIGO_UF = "35";
	private static final String CNPJ = "11222333000181";
	private static final String CERTIFICADO = "CertificadoDigital.jks";
	private static final String AMBIENTE_HOMOLOGACAO = "2";

	public static void main(String[] args) {
		try {
			// With no argument, the file enviNFe.xml in the working directory is read.
			executar(args.length > 0 ? args[0] : "enviNFe.xml");
		} catch (Exception ex) {
			// traduzirExcecao gives a translated message for known failures and otherwise falls
			// back to the exception's own message; exit status 1 marks the failure.
			System.out.println("Falha: " + NfceExceptionTradutor.traduzirExcecao(ex, ex.getMessage()));
			System.exit(1);
		}
	}

	private static void executar(String arquivo) throws Exception {
		String xml = Files.readString(Path.of(arquivo));
		// (?s) lets .* span line breaks, so the whole text is replaced by the 44 digits after
		// Id="NFe; without such an Id the text comes back unchanged.
		String chave = xml.replaceFirst("(?s).*Id=\"NFe(\\d{44})\".*", "$1");
		// In the 44-digit key, offsets 22 to 24 hold the three-digit series and 25 to 33 the
		// nine-digit number, so 001 and 000000123 become 1 and 123.
		Integer serie = Integer.valueOf(chave.substring(22, 25));
		Integer numero = Integer.valueOf(chave.substring(25, 34));

		Servico.NFCe nfce = new Servico.NFCe(serie, numero, chave, AMBIENTE_HOMOLOGACAO, Servico.EMISSAO_NORMAL, Servico.SITUACAO_ELABORADA,
				xml, ServicoAutorizacaoNFCe.VERSAO, null, null, null, null, "Venda registrada em duplicidade", null);

		new ServicoAutorizacaoNFCe(nfce, CODIGO_UF, CERTIFICADO, CNPJ).autorizar();
		System.out.println("Autorização: situação " + nfce.getSituacao() + ", " + nfce.getMsgRetornada() + ", protocolo " + nfce.getProtocoloAutorizacao());

		// The digest is read after autorizar, so the URL uses the value the authorization left on
		// the note.
		GeradorQRCode qrCode = new GeradorQRCode(chave, AMBIENTE_HOMOLOGACAO, CNPJ, new Date(), new BigDecimal("10.00"), BigDecimal.ZERO,
				nfce.getDigestValue(), "000001", "CSC-DE-HOMOLOGACAO", "https://nfce.fazenda.exemplo/qrcode?p=");
		System.out.println("QR Code: " + qrCode.montarUrlQRCodeEmOnLine());

		ServicoConsultaNFCe consulta = new ServicoConsultaNFCe(Integer.valueOf(AMBIENTE_HOMOLOGACAO), CODIGO_UF, CERTIFICADO, CNPJ);
		imprimirSituacao(consulta, chave);

		// cancelar works on the same object and uses the protocol that autorizar stored; its new
		// situation is printed next.
		new ServicoCancelamentoNFCe(nfce, CODIGO_UF, CERTIFICADO, CNPJ).cancelar();
		System.out.println("Cancelamento: situação " + nfce.getSituacao());
		imprimirSituacao(consulta, chave);

		// The Id of infInut: UF, year, CNPJ, model, series and the first and last numbers.
		String chaveInutilizacao = String.format("%s%ty%s65%03d%09d%09d", CODIGO_UF, new Date(), CNPJ, serie, 200, 210);
		// %ty gives the two-digit year, and the series and the numbers 200 and 210 are zero-padded
		// to 3 and 9 digits, so series 1 gives 001000000200000000210 after the CNPJ and 65.
		InutilizacaoSefaz inutilizacao = new InutilizacaoSefaz(chaveInutilizacao, Integer.valueOf(AMBIENTE_HOMOLOGACAO), null, null,
				serie, 200, 210, null, null, null, null, null);
		// inutilizar returns the reply as an XML string; each getTag below takes the first element
		// of that name anywhere in it.
		Element retInutNFe = XmlCast.toXmlElement(new ServicoInutilizacaoNFCe(inutilizacao, CODIGO_UF, CERTIFICADO, CNPJ).inutilizar());
		System.out.println("Inutilização dos números 200 a 210: " + XmlUtil.getTag(retInutNFe, "cStat") + " - "
				+ XmlUtil.getTag(retInutNFe, "xMotivo") + ", protocolo " + XmlUtil.getTag(retInutNFe, "nProt"));
	}

	private static void imprimirSituacao(ServicoConsultaNFCe consulta, String chave) throws Exception {
		SituacaoNfceSefaz situacao = consulta.getSituacaoNfceSefaz(chave);
		System.out.println("Consulta: " + situacao.getStatus() + " - " + situacao.getMotivo() + ", autorizada: " + consulta.nfceAutorizadaNaSefaz(chave));
	}
}
