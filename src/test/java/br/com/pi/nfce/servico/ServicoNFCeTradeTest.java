/*
 * Runs authorization, query, cancellation and voiding against a server started in-process on a
 * free port, after the signing certificate is made. The server keeps its state across tests, so
 * each NFC-e gets a new number from ultimoNumero and each voided range is chosen apart from the
 * others. The address reaches the services through the nfce.trade2.uri system property, which
 * Configuracao reads before its file. The last test points that property at a closed port and then
 * restores it.
 */
package br.com.pi.nfce.servico;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.pi.nfce.CertificadoTeste;
import br.com.pi.nfce.NfceExceptionTradutor;
import br.com.pi.nfce.servico.Servico.NFCe;
import br.com.pi.nfce.servico.ServicoConsultaNFCe.SituacaoNfceSefaz;
import br.com.pi.nfce.servico.ServicoInutilizacaoNFCe.InutilizacaoSefaz;
import br.com.pi.trade2.servidor.ServidorTrade;
import br.com.pi.trade2.util.XmlCast;
import br.com.pi.util.web.ServidorRemoto;
import br.com.pi.util.xml.XmlUtil;

import java.net.ServerSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The four Sefaz jobs through the public services, against the stand-in Trade server.
 */
class ServicoNFCeTradeTest {

	private static final String UF = "35";
	private static final String CNPJ = "11222333000181";
	private static final String CERTIFICADO = "CertificadoDigital.jks";

	private static ServidorTrade servidor;
	/**
	 * Static and only ever incremented, so no two tests build the same key on the shared server,
	 * whatever order they run in.
	 */
	private static int ultimoNumero;

	/**
	 * JUnit makes a new instance for each test, so each test gets its own query service.
	 */
	private final ServicoConsultaNFCe consulta = new ServicoConsultaNFCe(2, UF, CERTIFICADO, CNPJ);

	ServicoNFCeTradeTest() throws Exception {
	}

	@BeforeAll
	static void iniciar() throws Exception {
		CertificadoTeste.criarCertificado();
		// Port 0 lets the system choose a free port, which getPorta reads back.
		servidor = ServidorTrade.iniciar(0);
		System.setProperty(ServidorRemoto.CHAVE_URI_CONCENTRADOR, "http://localhost:" + servidor.getPorta());
	}

	@AfterAll
	static void parar() {
		// Cleared so that later test classes fall back to the configuration again.
		System.clearProperty(ServidorRemoto.CHAVE_URI_CONCENTRADOR);
		servidor.parar();
	}

	private static NFCe novaNFCe(String tipoEmissao) {
		int numero = ++ultimoNumero;
		// The key is 25 fixed digits, then the number padded to nine, the emission type, and a
		// fixed eight-digit code and check digit. Number 3 with type 1 ends in
		// 0000000031123456780, for 44 digits in all.
		String chave = String.format("3526121122233300018165001%09d%s123456780", numero, tipoEmissao);
		String xml = "<enviNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\"><idLote>1</idLote><indSinc>1</indSinc><NFe>"
				+ "<infNFe versao=\"4.00\" Id=\"NFe" + chave + "\"><ide><nNF>" + numero + "</nNF></ide>"
				+ "<total><ICMSTot><vNF>10.00</vNF></ICMSTot></total></infNFe></NFe></enviNFe>";
		return new NFCe(1, numero, chave, "2", tipoEmissao, "E", xml, "4.00", null, null, null, null, "Venda em duplicidade", null);
	}

	private static String autorizar(NFCe nfce) throws Exception {
		return new ServicoAutorizacaoNFCe(nfce, UF, CERTIFICADO, CNPJ).autorizar();
	}

	private static String cancelar(NFCe nfce) throws Exception {
		return new ServicoCancelamentoNFCe(nfce, UF, CERTIFICADO, CNPJ).cancelar();
	}

	private static String inutilizar(int inicial, int fim) throws Exception {
		// The range Id is UF, 26, CNPJ, 65, series 001 and both ends padded to nine digits.
		String chave = String.format("%s26%s65001%09d%09d", UF, CNPJ, inicial, fim);
		InutilizacaoSefaz inutilizacao = new InutilizacaoSefaz(chave, 2, null, null, 1, inicial, fim, null, null, null, null, null);
		String retorno = new ServicoInutilizacaoNFCe(inutilizacao, UF, CERTIFICADO, CNPJ).inutilizar();
		// The generated procInutNFe must end with the server's reply, so the reply becomes its
		// last child.
		assertTrue(inutilizacao.getXmlGerado().endsWith(retorno + "</procInutNFe>"));
		return retorno;
	}

	@Test
	void autorizaANota() throws Exception {
		NFCe nfce = novaNFCe("1");

		String retorno = autorizar(nfce);

		assertEquals("Z", nfce.getSituacao());
		assertEquals("100 - Autorizado o uso da NF-e", nfce.getMsgRetornada());
		assertNotNull(nfce.getProtocoloAutorizacao());
		assertNotNull(nfce.getDataHoraAutorizacao());
		// The digest kept on the note must equal the digVal that the server put in protNFe.
		assertEquals(nfce.getDigestValue(), XmlUtil.getTag(XmlCast.toXmlElement(retorno), "protNFe", "digVal"));
	}

	@Test
	void consultaANotaAutorizada() throws Exception {
		NFCe nfce = novaNFCe("1");
		autorizar(nfce);

		SituacaoNfceSefaz situacao = consulta.getSituacaoNfceSefaz(nfce.getChaveEletronica());

		assertTrue(consulta.nfceAutorizadaNaSefaz(nfce.getChaveEletronica()));
		assertEquals(100, situacao.getStatus());
		assertEquals(2, situacao.getAmbiente());
		assertEquals(35, situacao.getCodigoDaUf());
		assertEquals(nfce.getChaveEletronica(), situacao.getChave());
		assertEquals(nfce.getProtocoloAutorizacao(), situacao.getProtocoloDeAutorizacao());
	}

	@Test
	void cancelaANotaAutorizada() throws Exception {
		NFCe nfce = novaNFCe("1");
		autorizar(nfce);

		cancelar(nfce);

		assertEquals("L", nfce.getSituacao());
		// After cancellation the server reports status 101, and the note no longer counts as
		// authorized.
		assertEquals(101, consulta.getSituacaoNfceSefaz(nfce.getChaveEletronica()).getStatus());
		assertFalse(consulta.nfceAutorizadaNaSefaz(nfce.getChaveEletronica()));
	}

	@Test
	void inutilizaUmaFaixa() throws Exception {
		assertEquals("102", XmlUtil.getTag(XmlCast.toXmlElement(inutilizar(10, 20)), "infInut", "cStat"));
	}

	@Test
	void emContingenciaParaEmGETransmiteNaChamadaSeguinte() throws Exception {
		// Type 9 makes autorizar return an empty string and leave the note in G; the next call
		// sends it.
		NFCe nfce = novaNFCe("9");

		assertEquals("", autorizar(nfce));
		assertEquals("G", nfce.getSituacao());
		assertFalse(consulta.nfceAutorizadaNaSefaz(nfce.getChaveEletronica()));

		autorizar(nfce);
		assertEquals("Z", nfce.getSituacao());
	}

	@Test
	void aNotaRejeitadaETransmitidaDeNovo() throws Exception {
		NFCe nfce = novaNFCe("1");
		new ServicoAutorizacaoNFCe(nfce, UF, CERTIFICADO, CNPJ).assinar();
		String assinado = nfce.getXmlGerado();
		// Changing vNF after signing breaks the signature, and the server rejects it with 297.
		// Restoring the signed text lets the same note be sent again and authorized.
		nfce.setXmlGerado(assinado.replace("<vNF>10.00</vNF>", "<vNF>1.00</vNF>"));

		autorizar(nfce);
		assertEquals("R", nfce.getSituacao());
		assertEquals("297 - Rejeição: Assinatura difere do calculado", nfce.getMsgRetornada());

		nfce.setXmlGerado(assinado);
		autorizar(nfce);
		assertEquals("Z", nfce.getSituacao());
	}

	@Test
	void cancelaEmGSemEnviar() throws Exception {
		NFCe nfce = novaNFCe("9");
		autorizar(nfce);

		// A note still in G is cancelled without contacting the server: the reply is empty, the
		// situation becomes L and no cancellation XML is kept.
		assertEquals("", cancelar(nfce));
		assertEquals("L", nfce.getSituacao());
		assertNull(nfce.getXmlCancelamentoEnviado());
	}

	@Test
	void cancelamentoRecusadoLancaOCStat() throws Exception {
		NFCe nfce = novaNFCe("1");
		autorizar(nfce);
		// An unknown protocol makes the server refuse the cancellation; the exception message ends
		// with the cStat, and the note stays Z.
		nfce.setProtocoloAutorizacao("135260000009999");

		Exception ex = assertThrows(Exception.class, () -> cancelar(nfce));
		assertTrue(ex.getMessage().endsWith("(cStat=222)"), ex.getMessage());
		assertEquals("Z", nfce.getSituacao());
	}

	@Test
	void aConsultaDeUmaChaveDesconhecidaEFalsa() throws Exception {
		// An unknown key gives false rather than an exception.
		assertFalse(consulta.nfceAutorizadaNaSefaz(novaNFCe("1").getChaveEletronica()));
	}

	@Test
	void inutilizarDeNovoParteDaFaixaLanca256() throws Exception {
		inutilizar(30, 40);
		// The range 35 to 50 overlaps the 30 to 40 already voided, so the server answers 256.
		Exception ex = assertThrows(Exception.class, () -> inutilizar(35, 50));
		assertTrue(ex.getMessage().endsWith("(cStat=256)"), ex.getMessage());
	}

	@Test
	void semOServidorTradeFalhaComTradeProxyExceptionTraduzida() throws Exception {
		int portaFechada;
		// Opening and closing a socket on port 0 yields a port where nothing listens.
		try (ServerSocket socket = new ServerSocket(0)) {
			portaFechada = socket.getLocalPort();
		}
		System.setProperty(ServidorRemoto.CHAVE_URI_CONCENTRADOR, "http://localhost:" + portaFechada);
		try {
			TradeProxyException ex = assertThrows(TradeProxyException.class, () -> autorizar(novaNFCe("1")));
			assertEquals(NfceExceptionTradutor.getTradutor().getTraducoes().get("trade.recusado"),
					NfceExceptionTradutor.traduzirExcecao(ex, null));
		} finally {
			// Restored in finally so that the tests after this one still reach the running server.
			System.setProperty(ServidorRemoto.CHAVE_URI_CONCENTRADOR, "http://localhost:" + servidor.getPorta());
		}
	}
}
