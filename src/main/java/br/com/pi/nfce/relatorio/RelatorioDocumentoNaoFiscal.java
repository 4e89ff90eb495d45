/*
 * Builds the parameter map for a non-fiscal document report from company data, an issue date, two
 * counters and two optional sections. The constructor stores its arguments, formats the date,
 * derives a flag for each section from whether that section's object is null, and then fills the
 * map once. The date and flags must be set first because the fill reads them to choose keys and
 * values. Later setter calls change only fields, never the built map, unless setParametros
 * replaces the map.
 */
package br.com.pi.nfce.relatorio;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RelatorioDocumentoNaoFiscal extends Relatorio {

	/**
	 * Two spaces separate the date from the time; read only by setDhEmissao(Date).
	 */
	private final String formatoData = "dd/MM/yyyy  HH:mm:ss";

	/**
	 * Both defaults are replaced by null checks in the constructor before the map is filled.
	 */
	private Boolean isComprovanteDebitoCredito = false;
	private Boolean isRelatorioGerencial = false;

	private Map<String,Object> parametros;
	private String razaoSocial;
	private String cnpj;
	private String endereco;
	private String inscricaoMunicipal;
	private String inscricaoEstadual;
	private String dhEmissao;
	private Integer gnf;
	private Integer coo;
	private Integer numeroNFCe;
	private String mensagem;

	private final EmpresaRelatorio empresa;
	private ComprovanteDebitoCredito comprovanteDebitoCredito;
	private RelatorioGerencial relatorioGerencial;

	/**
	 * The constructor overwrites this default with its argument, which may be null; the value goes
	 * into the map unchanged.
	 */
	private Boolean exibirItens = false;

	public Map<String,Object> getParametros() {
		return parametros;
	}

	public void setParametros(Map<String,Object> parametros) {
		this.parametros = parametros;
	}

	public String getRazaoSocial() {
		return razaoSocial;
	}

	public void setRazaoSocial(String razaoSocial) {
		this.razaoSocial = razaoSocial;
	}

	public String getCnpj() {
		return cnpj;
	}

	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

	public String getEndereco() {
		return endereco;
	}

	public void setEndereco(String endereco) {
		this.endereco = endereco;
	}

	public String getInscricaoMunicipal() {
		return inscricaoMunicipal;
	}

	public void setInscricaoMunicipal(String inscricaoMunicipal) {
		this.inscricaoMunicipal = inscricaoMunicipal;
	}

	public String getInscricaoEstadual() {
		return inscricaoEstadual;
	}

	public void setInscricaoEstadual(String inscricaoEstadual) {
		this.inscricaoEstadual = inscricaoEstadual;
	}

	public String getDhEmissao() {
		return dhEmissao;
	}

	public void setDhEmissao(String dhEmissao) {
		this.dhEmissao = dhEmissao;
	}

	/**
	 * Declared final so the constructor's call cannot reach a subclass override. A null date
	 * leaves the field as it was, which is null during construction.
	 */
	public final void setDhEmissao(Date dhEmissao) {
		if(dhEmissao != null) {
			this.dhEmissao = new SimpleDateFormat(formatoData).format(dhEmissao);
		}
	}

	public Integer getGnf() {
		return gnf;
	}

	public void setGnf(Integer gnf) {
		this.gnf = gnf;
	}

	public Integer getCoo() {
		return coo;
	}

	public void setCoo(Integer coo) {
		this.coo = coo;
	}

	public Integer getNumeroNFCe() {
		return numeroNFCe;
	}

	public void setNumeroNFCe(Integer numeroNFCe) {
		this.numeroNFCe = numeroNFCe;
	}

	public String getMensagem() {
		return mensagem;
	}

	public void setMensagem(String mensagem) {
		this.mensagem = mensagem;
	}

	public ComprovanteDebitoCredito getComprovanteDebitoCredito() {
		return comprovanteDebitoCredito;
	}

	public void setComprovanteDebitoCredito(ComprovanteDebitoCredito comprovanteDebitoCredito) {
		this.comprovanteDebitoCredito = comprovanteDebitoCredito;
	}

	public RelatorioGerencial getRelatorioGerencial() {
		return relatorioGerencial;
	}

	public void setRelatorioGerencial(RelatorioGerencial relatorioGerencial) {
		this.relatorioGerencial = relatorioGerencial;
	}

	public Boolean getExibirItens() {
		return exibirItens;
	}


	public void setExibirItens(Boolean exibirItens) {
		this.exibirItens = exibirItens;
	}


	/**
	 * Company values go only into the map; the razaoSocial, cnpj, endereco and inscricao fields
	 * stay null until set. empresa must be non-null because preencherParametros reads it.
	 */
	public RelatorioDocumentoNaoFiscal(EmpresaRelatorio empresa, Date dhEmissao, Integer gnf, Integer coo, Integer numeroNFCe, ComprovanteDebitoCredito comprovanteDebitoCredito, RelatorioGerencial relatorioGerencial, String mensagem, Boolean exibirItens) {
		this.empresa = empresa;
		setDhEmissao(dhEmissao);
		this.gnf = gnf;
		this.coo = coo;
		this.numeroNFCe = numeroNFCe;
		this.comprovanteDebitoCredito = comprovanteDebitoCredito;
		this.relatorioGerencial = relatorioGerencial;
		this.mensagem = mensagem;
		this.exibirItens = exibirItens;
		definirDivisoesSeraoExibidas();
		preencherParametros();
	}

	private void definirDivisoesSeraoExibidas() {
		isComprovanteDebitoCredito = comprovanteDebitoCredito != null;
		isRelatorioGerencial = relatorioGerencial != null;
	}

	/**
	 * Starts a new map each time. Company, date, counter, message and flag keys are always added;
	 * card keys only when a receipt is present, and managerial keys only when that section is
	 * present. A present receipt needs non-null valorCompra and valorPago because setScale is
	 * called on them.
	 */
	private void preencherParametros() {
		parametros = new HashMap<String,Object>();
		parametros.put("razaoSocial", empresa.getRazaoSocial());
		parametros.put("cnpj", empresa.getCnpj());
		parametros.put("endereco", empresa.getEndereco());
		parametros.put("inscricaoMunicipal", empresa.getInscricaoMunicipal());
		parametros.put("inscricaoEstadual", empresa.getInscricaoEstadual());
		parametros.put("dhEmissao", dhEmissao);
		parametros.put("gnf", formatarNumero(gnf, 6));
		parametros.put("coo", formatarNumero(coo, 6));
		if (isComprovanteDebitoCredito) {
			parametros.put("numeroNFCe", numeroNFCe);
			parametros.put("cdc", formatarNumero(comprovanteDebitoCredito.getCdc(), 6));
			parametros.put("tipoCartao", comprovanteDebitoCredito.getTipoCartao());
			parametros.put("via", comprovanteDebitoCredito.getVia());
			// Half-up to two decimals: 10.005 becomes 10.01 and 3 becomes 3.00.
			parametros.put("valorCompra", comprovanteDebitoCredito.getValorCompra().setScale(2, BigDecimal.ROUND_HALF_UP));
			parametros.put("valorPago", comprovanteDebitoCredito.getValorPago().setScale(2, BigDecimal.ROUND_HALF_UP));
		}
		if (isRelatorioGerencial) {
			parametros.put("tituloRelatorioGerencial", relatorioGerencial.getTitulo());
			parametros.put("grg", formatarNumero(relatorioGerencial.getGrg(), 6));
			parametros.put("cer", formatarNumero(relatorioGerencial.getCer(), 6));
		}
		parametros.put("mensagem", mensagem);
		parametros.put("isComprovanteDebitoCredito", isComprovanteDebitoCredito);
		parametros.put("isRelatorioGerencial", isRelatorioGerencial);
		parametros.put("exibirItens", exibirItens);
	}

	/**
	 * Prefixes ten zeros and keeps the last digitos characters: 42 with 6 gives 000042. Longer
	 * numbers lose leading digits (1234567 gives 234567), and a null number gives 00null, since
	 * the prefix is joined to the text null.
	 */
	private String formatarNumero(Integer numero, Integer digitos) {
		String numeroFormatado = "0000000000" + numero;
		int beginIndex = numeroFormatado.length() - digitos;
		return numeroFormatado.substring(beginIndex, numeroFormatado.length());
	}

	/**
	 * Card-receipt section; passing an instance turns the section on and adds its keys to the map.
	 */
	public static class ComprovanteDebitoCredito {

		private Integer cdc;
		private String tipoCartao;
		private String via;
		private BigDecimal valorCompra;
		private BigDecimal valorPago;

		public Integer getCdc() {
			return cdc;
		}
		public void setCdc(Integer cdc) {
			this.cdc = cdc;
		}
		public String getTipoCartao() {
			return tipoCartao;
		}
		public void setTipoCartao(String tipoCartao) {
			this.tipoCartao = tipoCartao;
		}
		public String getVia() {
			return via;
		}
		public void setVia(String via) {
			this.via = via;
		}
		public BigDecimal getValorCompra() {
			return valorCompra;
		}
		public void setValorCompra(BigDecimal valorCompra) {
			this.valorCompra = valorCompra;
		}
		public BigDecimal getValorPago() {
			return valorPago;
		}
		public void setValorPago(BigDecimal valorPago) {
			this.valorPago = valorPago;
		}

	}

	/**
	 * Managerial-report section; grg and cer are padded to six digits when the map is built.
	 */
	public static class RelatorioGerencial {

		private String titulo;
		private Integer grg;
		private Integer cer;

		public String getTitulo() {
			return titulo;
		}
		public void setTitulo(String titulo) {
			// A null title is stored as an empty string; a title that is never set stays null.
			this.titulo = titulo != null ? titulo : "";
		}
		public Integer getGrg() {
			return grg;
		}
		public void setGrg(Integer grg) {
			this.grg = grg;
		}
		public Integer getCer() {
			return cer;
		}
		public void setCer(Integer cer) {
			this.cer = cer;
		}

	}

}
