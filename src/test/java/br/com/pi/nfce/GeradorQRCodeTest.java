/*
 * Checks the two QR Code URLs against parameters the test builds itself. Each set of parameters is
 * followed by | and the uppercase hexadecimal SHA-1 of the parameters joined to the CSC.
 */
package br.com.pi.nfce;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class GeradorQRCodeTest {

	private static final String CHAVE = "35261211222333000181650010000001231123456783";
	private static final String SITE = "https://nfce.fazenda.exemplo/qrcode?p=";
	private static final String DIGEST = "dGVzdGUgZGUgZGlnZXN0";

	/**
	 * Emitted yesterday, so the day of emission is never the day the URL is built.
	 */
	private static final LocalDate EMISSAO = LocalDate.now().minusDays(1);

	private final GeradorQRCode gerador = new GeradorQRCode(CHAVE, "2", "11222333000181",
			Date.from(EMISSAO.atStartOfDay(ZoneId.systemDefault()).toInstant()), new BigDecimal("10.239"),
			BigDecimal.ZERO, DIGEST, "000001", "CSC123", SITE);

	/**
	 * Returns uppercase hex, because the URL's own hash is expected in that form.
	 */
	private static String sha1(String texto) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-1").digest(texto.getBytes(StandardCharsets.UTF_8));
		return HexFormat.of().withUpperCase().formatHex(hash);
	}

	@Test
	void montaAUrlEmOnLine() throws Exception {
		// The test expects the key, two fields that are both 2, and the CSC id 000001 written as
		// 1; the online URL carries no date, value or digest.
		String parametros = CHAVE + "|2|2|1";
		assertEquals(SITE + parametros + "|" + sha1(parametros + "CSC123"), gerador.montarUrlQRCodeEmOnLine());
	}

	@Test
	void montaAUrlEmContingenciaComODiaDaEmissaoOValorEODigestEmHexadecimal() throws Exception {
		String digestHexa = HexFormat.of().formatHex(DIGEST.getBytes(StandardCharsets.UTF_8));
		// In contingency the value 10.239 is expected cut, not rounded, to 10.23. The digest's 20
		// characters become 40 hexadecimal digits, left-padded with 16 zeros to 56.
		String parametros = CHAVE + "|2|2|" + String.format("%02d", EMISSAO.getDayOfMonth()) + "|10.23|"
				+ "0".repeat(56 - digestHexa.length()) + digestHexa + "|1";
		assertEquals(SITE + parametros + "|" + sha1(parametros + "CSC123"), gerador.montarUrlQRCodeEmContigencia());
	}
}
