/*
 * Stand-in for XmlUtil of the maker's MlogicUtil module: reading values out of the Sefaz replies.
 */
package br.com.pi.util.xml;

import java.time.OffsetDateTime;
import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class XmlUtil {

	private XmlUtil() {
	}

	/**
	 * Each name is the first descendant element of that name below the one before it, so
	 * ("protNFe", "nProt") finds protNFe/infProt/nProt; a name starting with @ reads that attribute.
	 * Gives the text, or null when a step is missing.
	 */
	public static String getTag(Element elemento, String... caminho) {
		Element atual = elemento;
		for (String nome : caminho) {
			if (atual == null) {
				return null;
			}
			if (nome.startsWith("@")) {
				String atributo = nome.substring(1);
				return atual.hasAttribute(atributo) ? atual.getAttribute(atributo) : null;
			}
			NodeList encontrados = atual.getElementsByTagNameNS("*", nome);
			atual = (encontrados.getLength() > 0) ? (Element) encontrados.item(0) : null;
		}
		return (atual == null) ? null : atual.getTextContent();
	}

	/**
	 * Reads a Sefaz date-time such as 2026-12-17T10:15:30-03:00.
	 */
	public static Date converterTDateTimeUTCParaDate(String dataHora) {
		return (dataHora == null) ? null : Date.from(OffsetDateTime.parse(dataHora.trim()).toInstant());
	}
}
