package br.com.pi.nfce;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;

/**
 * Builds the NFC-e QR Code URL: pipe-separated fields, then an uppercase SHA-1 of those fields
 * with the CSC appended.
 */
public class GeradorQRCode {
	/**
	 * XXX prints the zone offset with a colon, such as -03:00, or Z for UTC.
	 */
	private final String formatoDataUrlQRCode = "yyyy-MM-dd'T'HH:mm:ssXXX";
	private String chaveEletronica;
	private String versao = "2"; //layout da URL sempre 2
	private String ambiente;
	private String cgc;
	private String dhEmissao;
	private BigDecimal valorDocumentoFiscal;
	private BigDecimal totalICMS;
	private String digestValue; //hash da assinatura
	private String identificadorCsc;
	private String csc;
	private String site;
	
	public String getChaveEletronica() {
		return chaveEletronica;
	}

	public void setChaveEletronica(String chaveEletronica) {
		this.chaveEletronica = chaveEletronica;
	}

	public String getVersao() {
		return versao;
	}

	public void setVersao(String versao) {
		this.versao = versao;
	}

	public String getAmbiente() {
		return ambiente;
	}

	public void setAmbiente(String ambiente) {
		this.ambiente = ambiente;
	}

	public String getCgc() {
		return cgc;
	}

	public void setCgc(String cgc) {
		this.cgc = cgc;
	}

	public String getDataHoraEmissao() {
		return dhEmissao;
	}

	public void setDataHoraEmissao(String dhEmissao) {
		this.dhEmissao = dhEmissao;
	}

	public void setDataHoraEmissao(Date dhEmissao) {
		this.dhEmissao = converterDate(dhEmissao);
	}
	
	public BigDecimal getValorDocumentoFiscal() {
		return valorDocumentoFiscal;
	}

	public void setValorDocumentoFiscal(BigDecimal valorDocumentoFiscal) {
		this.valorDocumentoFiscal = valorDocumentoFiscal;
	}

	public BigDecimal getTotalICMS() {
		return totalICMS;
	}

	public void setTotalICMS(BigDecimal totalICMS) {
		// A null total becomes zero here. The constructor stores the value as given.
		this.totalICMS = (totalICMS == null)? new BigDecimal(0) : totalICMS;
	}

	public String getDigestValue() {
		return digestValue;
	}

	public void setDigestValue(String digestValue) {
		this.digestValue = digestValue;
	}

	public String getIdentificadorCsc() {
		return identificadorCsc;
	}

	public void setIdentificadorCsc(String identificadorCsc) {
		this.identificadorCsc = identificadorCsc;
	}

	public String getCsc() {
		return csc;
	}

	public void setCsc(String csc) {
		this.csc = csc;
	}
	
	public String getSite() {
		return site;
	}

	public void setSite(String site) {
		this.site = site;
	}

	private GeradorQRCode(){
		//Não pode ser instanciado sem dados
	}
	
	public GeradorQRCode(String chaveEletronica, String ambiente, String cgc,
			Date dhEmissao, BigDecimal valorDocumentoFiscal, BigDecimal totalICMS, 
			String digestValue, String identificadorCsc, String csc, String site) {
		this.chaveEletronica = chaveEletronica;
		this.ambiente = ambiente;
		this.cgc = cgc;
		this.dhEmissao = converterDate(dhEmissao);
		this.valorDocumentoFiscal = valorDocumentoFiscal;
		this.totalICMS = totalICMS;
		this.digestValue = digestValue;
		this.identificadorCsc = identificadorCsc;
		this.csc = csc;
		this.site = site;
	}
	
	private String converterDate(Date dhEmissao) {
		// A null date yields an empty string rather than an exception.
		return dhEmissao != null ? new SimpleDateFormat(formatoDataUrlQRCode).format(dhEmissao) : "";
	}
	
	/**
	 * Monta a URL que deve ser usada na geração do QR Code em situação de Contigência.
	 * @return URL para nota em Contingencia
	 * @throws Exception Falha na geração do hash SHA-1
	 */
	public String montarUrlQRCodeEmContigencia() throws Exception {
		// Contingency layout: key, version, environment, day, value, digest hex and CSC id,
		// followed by the hash.
		StringBuilder parametros = new StringBuilder();

		parametros.append(this.chaveEletronica);
		parametros.append("|").append(this.versao);
		parametros.append("|").append(this.ambiente);
		// The day of month of the emission date. For example, the 5th becomes "05".
		parametros.append("|").append(formatarInt("%02d", this.dhEmissao.substring(8, 10)));//dia da emissão em 2 digitos
		// Truncates to two decimals, so 10.239 becomes 10.23. Throws NullPointerException if the
		// value is unset.
		parametros.append("|").append(this.valorDocumentoFiscal.setScale(2, RoundingMode.DOWN));
		// Hex of the digest string's UTF-8 bytes, left-padded with zeros to at least 56
		// characters.
		parametros.append("|").append(formatarHexa("%056x", this.digestValue));
		// Parsing drops leading zeros, so "000001" becomes "1". Non-numeric text throws
		// NumberFormatException.
		parametros.append("|").append(formatarInt("%01d", this.identificadorCsc));
		//resumo dos parametros com o csc no final:
		String hashParametros = this.criarHashSHA1(parametros.toString() + this.csc).toUpperCase();

		//monta a url final
		// The site is prefixed as is, so it must already end with whatever precedes the
		// parameters.
		return this.site + parametros + "|" + hashParametros;
	}
	
	/**
	 * Monta a URL que deve ser usada na geração do QR Code em situação Normal / Online.
	 * @return URL para nota Normal / Online
	 * @throws Exception Falha na geração do hash SHA-1
	 */
	public String montarUrlQRCodeEmOnLine() throws Exception {
		// Online layout: only key, version, environment and CSC id come before the hash.
		StringBuilder parametros = new StringBuilder();

		parametros.append(this.chaveEletronica);
		parametros.append("|").append(this.versao);
		parametros.append("|").append(this.ambiente);
		parametros.append("|").append(formatarInt("%01d", this.identificadorCsc));
		//resumo dos parametros com o csc no final:
		String hashParametros = this.criarHashSHA1(parametros.toString() + this.csc).toUpperCase();

		//monta a url final
		return this.site + parametros + "|" + hashParametros;
	}
	
	private String formatarInt(String format, String campo) {
		return String.format(format, Integer.valueOf(campo));
	}
	
	/**
	 * Signum 1 keeps the number positive, so a high first byte never prints a minus sign.
	 */
	private String formatarHexa(String format, String campo) throws UnsupportedEncodingException {
		return String.format(format, new BigInteger(1, campo.getBytes("UTF-8")));
	}

	/**
	 * Cria uma string que guarda o resumo (SHA-1) da mensagem no formato hexadecimal.
	 * @param mensagem texto a ser resumido
	 * @return hash SHA-1 em hexadecimal
	 * @throws Exception Falha na geração do hash SHA-1
	 */
	public String criarHashSHA1(String mensagem) throws Exception {
		// Lowercase hex with two digits per byte, giving 40 characters. Callers uppercase it.
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		md.reset();
		md.update(mensagem.getBytes("UTF-8"));
		byte[] hash = md.digest();
		try (Formatter formatter = new Formatter()) {
			for (byte b : hash)
				formatter.format("%02x", b);
			return formatter.toString();
		}
	}
}
