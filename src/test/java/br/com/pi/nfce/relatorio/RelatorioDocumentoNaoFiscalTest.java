/*
 * Checks the parameter map that RelatorioDocumentoNaoFiscal builds, once for a card receipt and
 * once for a management report. The expected map has numbers zero-padded to six digits, money at
 * two decimals, and only the keys of the kind of document given.
 */
package br.com.pi.nfce.relatorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import br.com.pi.nfce.relatorio.RelatorioDocumentoNaoFiscal.ComprovanteDebitoCredito;
import br.com.pi.nfce.relatorio.RelatorioDocumentoNaoFiscal.RelatorioGerencial;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RelatorioDocumentoNaoFiscalTest {

	private static final EmpresaRelatorio EMPRESA = new EmpresaRelatorio("EMPRESA DE TESTE LTDA", "11.222.333/0001-81",
			"Rua das Flores, 10", "12345", "111.222.333.444");

	@Test
	void preencheOComprovanteDeCartao() {
		ComprovanteDebitoCredito cartao = new ComprovanteDebitoCredito();
		cartao.setCdc(42);
		cartao.setTipoCartao("CRÉDITO");
		cartao.setVia("1ª VIA");
		// 10.005 is expected as 10.01 and 10.5 as 10.50, so a half cent rounds up.
		cartao.setValorCompra(new BigDecimal("10.005"));
		cartao.setValorPago(new BigDecimal("10.5"));
		// The date is built in the system zone so the formatted text below matches on any machine.
		Date emissao = Date.from(LocalDateTime.of(2026, 12, 17, 10, 15, 30).atZone(ZoneId.systemDefault()).toInstant());

		// From the expected values, 7 is the GNF, 1234567 the COO and 123 the NFC-e number; the
		// null is the management report.
		Map<String, Object> parametros = new RelatorioDocumentoNaoFiscal(EMPRESA, emissao, 7, 1234567, 123, cartao, null, "Obrigado", false).getParametros();

		assertEquals("EMPRESA DE TESTE LTDA", parametros.get("razaoSocial"));
		assertEquals("111.222.333.444", parametros.get("inscricaoEstadual"));
		assertEquals("17/12/2026  10:15:30", parametros.get("dhEmissao"));
		assertEquals("000007", parametros.get("gnf"));
		// A COO longer than six digits keeps only its last six.
		assertEquals("234567", parametros.get("coo"));
		assertEquals("000042", parametros.get("cdc"));
		assertEquals(123, parametros.get("numeroNFCe"));
		assertEquals("CRÉDITO", parametros.get("tipoCartao"));
		assertEquals(new BigDecimal("10.01"), parametros.get("valorCompra"));
		assertEquals(new BigDecimal("10.50"), parametros.get("valorPago"));
		assertEquals(true, parametros.get("isComprovanteDebitoCredito"));
		assertEquals(false, parametros.get("isRelatorioGerencial"));
		assertFalse(parametros.containsKey("grg"));
	}

	@Test
	void preencheORelatorioGerencialSemAsChavesDeCartao() {
		RelatorioGerencial gerencial = new RelatorioGerencial();
		gerencial.setTitulo("FECHAMENTO DE CAIXA");
		gerencial.setGrg(3);
		gerencial.setCer(12);

		// The date, the NFC-e number and the card are all null; the expected map still has the
		// management keys and lacks cdc and numeroNFCe.
		Map<String, Object> parametros = new RelatorioDocumentoNaoFiscal(EMPRESA, null, 1, 2, null, null, gerencial, null, true).getParametros();

		assertEquals("FECHAMENTO DE CAIXA", parametros.get("tituloRelatorioGerencial"));
		assertEquals("000003", parametros.get("grg"));
		assertEquals("000012", parametros.get("cer"));
		assertEquals(true, parametros.get("isRelatorioGerencial"));
		assertEquals(false, parametros.get("isComprovanteDebitoCredito"));
		assertFalse(parametros.containsKey("cdc"));
		assertFalse(parametros.containsKey("numeroNFCe"));
	}
}
