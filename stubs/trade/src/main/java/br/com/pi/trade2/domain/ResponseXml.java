/*
 * Stand-in for the reply XML holder of the maker's trade module.
 */
package br.com.pi.trade2.domain;

import org.w3c.dom.Element;

public class ResponseXml {

	private final Element xml;

	public ResponseXml(Element xml) {
		this.xml = xml;
	}

	/**
	 * The reply's root element.
	 */
	public Element getXml() {
		return xml;
	}
}
