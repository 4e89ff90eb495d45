/*
 * Stand-in for XmlUtilDocument of the maker's MlogicUtil module: parsing and writing XML with the
 * JDK's DOM, leaving the content of signed elements as it is.
 */
package br.com.pi.util.xml;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public final class XmlUtilDocument {

	private XmlUtilDocument() {
	}

	public static Document parseXML(String xml) throws Exception {
		DocumentBuilderFactory fabrica = DocumentBuilderFactory.newInstance();
		fabrica.setNamespaceAware(true);
		return fabrica.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * The first element of that name in the document, or null.
	 */
	public static Node getNode(Document documento, String nome) {
		return documento.getElementsByTagNameNS("*", nome).item(0);
	}

	/**
	 * Without an XML declaration.
	 */
	public static String nodeToString(Node no) throws Exception {
		return escrever(no, "UTF-8", 0, false);
	}

	/**
	 * With indentacao 0 nothing is indented, so a signature inside still verifies.
	 */
	public static String formatarXML(Document documento, String encoding, int indentacao, boolean declaracao) throws Exception {
		return escrever(documento, encoding, indentacao, declaracao);
	}

	private static String escrever(Node no, String encoding, int indentacao, boolean declaracao) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, declaracao ? "no" : "yes");
		transformer.setOutputProperty(OutputKeys.INDENT, (indentacao > 0) ? "yes" : "no");
		if (indentacao > 0) {
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", String.valueOf(indentacao));
		}
		StringWriter saida = new StringWriter();
		transformer.transform(new DOMSource(no), new StreamResult(saida));
		return saida.toString();
	}
}
