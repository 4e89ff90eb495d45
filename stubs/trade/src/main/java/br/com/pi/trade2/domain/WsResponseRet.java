/*
 * Stand-in for WsResponseRet of the maker's trade module: the Trade server's answer to one call.
 */
package br.com.pi.trade2.domain;

import java.util.List;

public class WsResponseRet {

	private final int status;
	private final List<Error> errors;
	private final WsResponse data;

	public WsResponseRet(int status, List<Error> errors, WsResponse data) {
		this.status = status;
		this.errors = errors;
		this.data = data;
	}

	/**
	 * True for an HTTP 2xx status.
	 */
	public boolean isOk() {
		return status >= 200 && status < 300;
	}

	public int getStatus() {
		return status;
	}

	public List<Error> getErrors() {
		return errors;
	}

	public WsResponse getData() {
		return data;
	}
}
