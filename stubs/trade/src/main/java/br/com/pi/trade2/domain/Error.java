/*
 * Stand-in for Error of the maker's trade module: one error the Trade server reported.
 */
package br.com.pi.trade2.domain;

public class Error {

	private final String text;
	private final String detail;

	public Error(String text, String detail) {
		this.text = text;
		this.detail = detail;
	}

	public String getText() {
		return text;
	}

	public String getDetail() {
		return detail;
	}
}
