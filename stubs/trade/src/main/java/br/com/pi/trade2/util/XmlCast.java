/*
 * Stand-in for XmlCast of the maker's trade module: XML text to element and back.
 */
package br.com.pi.trade2.util;

import br.com.pi.util.xml.XmlUtilDocument;

import org.w3c.dom.Element;

public final class XmlCast {

	private XmlCast() {
	}

	public static Element toXmlElement(String xml) throws Exception {
		return XmlUtilDocument.parseXML(xml).getDocumentElement();
	}

	/**
	 * Writes no XML declaration, so two results can be joined into one document.
	 */
	public static String toXmlString(Element elemento) throws Exception {
		return XmlUtilDocument.nodeToString(elemento);
	}
}
