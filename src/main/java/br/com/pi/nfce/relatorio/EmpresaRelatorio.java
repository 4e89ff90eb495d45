/*
 * Holds the five company texts a report prints, set once and never changed. Nothing is validated
 * or formatted, so the CNPJ and the registrations appear exactly as passed, as in
 * 11.222.333/0001-81.
 */
package br.com.pi.nfce.relatorio;

/**
 * The company data printed at the top of a report.
 */
public class EmpresaRelatorio {

	private final String razaoSocial;
	private final String cnpj;
	private final String endereco;
	private final String inscricaoMunicipal;
	private final String inscricaoEstadual;

	/**
	 * No argument is checked, so a null is stored and its getter then returns null.
	 */
	public EmpresaRelatorio(String razaoSocial, String cnpj, String endereco, String inscricaoMunicipal, String inscricaoEstadual) {
		this.razaoSocial = razaoSocial;
		this.cnpj = cnpj;
		this.endereco = endereco;
		this.inscricaoMunicipal = inscricaoMunicipal;
		this.inscricaoEstadual = inscricaoEstadual;
	}

	public String getRazaoSocial() {
		return razaoSocial;
	}

	public String getCnpj() {
		return cnpj;
	}

	public String getEndereco() {
		return endereco;
	}

	public String getInscricaoMunicipal() {
		return inscricaoMunicipal;
	}

	public String getInscricaoEstadual() {
		return inscricaoEstadual;
	}
}
