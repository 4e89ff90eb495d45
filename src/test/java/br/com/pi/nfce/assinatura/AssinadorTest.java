/*
 * Signs a small enviNFe with the certificate that CertificadoTeste creates before all tests. Each
 * signature is checked with the standard javax.xml.crypto API, using the public key from the
 * signature's own KeyInfo. verificar is the shared check: it requires exactly one valid Signature
 * and returns it, so a test can read its reference and algorithms. One test moves the key store
 * aside and must put it back for the others.
 */
package br.com.pi.nfce.assinatura;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.pi.nfce.CertificadoTeste;
import br.com.pi.nfce.NfceExceptionTradutor;
import br.com.pi.util.xml.XmlUtilDocument;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Properties;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class AssinadorTest {

	private static final String XML = "<enviNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\"><NFe><infNFe Id=\"NFe123\"><vNF>10.00</vNF></infNFe></NFe></enviNFe>";

	@BeforeAll
	static void criarCertificado() throws Exception {
		CertificadoTeste.criarCertificado();
	}

	/**
	 * Checks the only signature of the document with the certificate in its KeyInfo, and gives it.
	 */
	private static XMLSignature verificar(Document documento) throws Exception {
		NodeList assinaturas = documento.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		// Exactly one is required, so signing twice or a stray signature fails here.
		assertEquals(1, assinaturas.getLength());
		// The MIME decoder accepts the line breaks that base64 text inside XML may carry.
		String certificado = documento.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").item(0).getTextContent();
		PublicKey chave = CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(certificado))).getPublicKey();
		DOMValidateContext contexto = new DOMValidateContext(chave, assinaturas.item(0));
		Element infNFe = (Element) documento.getElementsByTagNameNS("*", "infNFe").item(0);
		// Unless Id is marked as an ID attribute, the reference #NFe123 cannot be resolved during
		// validation.
		contexto.setIdAttributeNS(infNFe, null, "Id");
		// Secure validation is turned off so the check does not depend on which algorithms the
		// JDK's secure validation allows.
		contexto.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
		XMLSignature assinatura = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(contexto);
		assertTrue(assinatura.validate(contexto));
		return assinatura;
	}

	private static Reference referencia(XMLSignature assinatura) {
		return (Reference) assinatura.getSignedInfo().getReferences().get(0);
	}

	@Test
	void assinaOElementoComIdUmaSoVez() throws Exception {
		Document documento = XmlUtilDocument.parseXML(XML);
		Element nfe = (Element) XmlUtilDocument.getNode(documento, "NFe");

		// The second call names infNFe on an NFe that is already signed and must not add a second
		// signature; verificar counts them.
		Assinador.criarInstancia().assinarDocumento(nfe);
		Assinador.criarInstancia().assinarDocumento(nfe, "infNFe");

		// The reference points at the Id of infNFe.
		assertEquals("#NFe123", referencia(verificar(documento)).getURI());
	}

	@Test
	void semOElementoBuscadoNadaEAssinado() throws Exception {
		Document documento = XmlUtilDocument.parseXML(XML);

		// The test expects a NullPointerException and then checks that no partial Signature was
		// left in the document.
		assertThrows(NullPointerException.class, () -> Assinador.criarInstancia().assinarDocumento(documento.getDocumentElement(), "infNFe"));

		assertEquals(0, documento.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").getLength());
	}

	@Test
	void assinaSemIdODocumentoInteiro() throws Exception {
		Document documento = XmlUtilDocument.parseXML(XML);

		Assinador.criarInstancia().assinarDocumentoSemId(documento.getDocumentElement(), "NFe");

		// An empty URI means the signature covers the whole document.
		assertEquals("", referencia(verificar(documento)).getURI());
	}

	@Test
	void configurarTrocaOsAlgoritmos() throws Exception {
		Properties propriedades = new Properties();
		propriedades.setProperty(Assinador.PROP_URI_METODO_ASSINATURA, SignatureMethod.RSA_SHA256);
		propriedades.setProperty(Assinador.PROP_URI_METODO_DIGEST, "http://www.w3.org/2001/04/xmlenc#sha256");
		Document documento = XmlUtilDocument.parseXML(XML);

		Assinador assinador = Assinador.criarInstancia();
		assinador.configurar(propriedades);
		assinador.assinarDocumento(XmlUtilDocument.getNode(documento, "NFe"));

		XMLSignature assinatura = verificar(documento);
		assertEquals(SignatureMethod.RSA_SHA256, assinatura.getSignedInfo().getSignatureMethod().getAlgorithm());
		assertEquals("http://www.w3.org/2001/04/xmlenc#sha256", referencia(assinatura).getDigestMethod().getAlgorithm());
	}

	@Test
	void semOArquivoDoCertificadoAFalhaETraduzida() throws Exception {
		File guardado = new File(CertificadoTeste.ARQUIVO.getPath() + ".guardado");
		// Renaming needs the file made in criarCertificado; the finally block puts it back even
		// when an assertion fails, because other tests sign with it.
		assertTrue(CertificadoTeste.ARQUIVO.renameTo(guardado));
		try {
			assertFalse(Assinador.existeCertificado());
			CertificadoNaoEncontradoException ex = assertThrows(CertificadoNaoEncontradoException.class, Assinador::criarInstancia);
			assertEquals("O certificado digital 'CertificadoDigital.jks' não foi encontrado na pasta config.",
					NfceExceptionTradutor.traduzirExcecao(ex, null));
		} finally {
			assertTrue(guardado.renameTo(CertificadoTeste.ARQUIVO));
		}
	}
}
