/*
 * Signs XML DOM nodes with XML-DSig, using the private key and certificate read from a JKS
 * keystore in the config folder under the working directory. criarInstancia loads the keystore and
 * builds the signer, and configurar or the setters can then replace the canonicalization,
 * signature, digest, transform and reference URIs. Each signing call looks for one direct child
 * element of the given node, stops if a Signature element already follows it, sets uriReferencia,
 * and signs with a fresh XMLSignature built by getSignature from the current settings. Settings
 * must therefore be in place before a signing call.
 */
package br.com.pi.nfce.assinatura;

import br.com.pi.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Assinador {
	public static final String TIPO_KEYSTORE_JKS = "JKS"; 
	public static final String TIPO_KEYSTORE_PKCS12 = "PKCS12";
	public static final String NOME_CERTIFICADO = "CertificadoDigital.jks";
	/**
	 * Resolved once when the class loads, from the working directory, e.g.
	 * /app/config/CertificadoDigital.jks when user.dir is /app.
	 */
	public static final String CAMINHO_CERTIFICADO = System.getProperty("user.dir") + File.separatorChar + "config" + File.separatorChar + NOME_CERTIFICADO;
	public static final String PROP_URI_METODO_CANONICALIZACAO = "br.com.pi.nfe.servico.URI_METODO_CANONICALIZACAO";
	public static final String PROP_URI_METODO_ASSINATURA = "br.com.pi.nfe.servico.URI_METODO_ASSINATURA";
	public static final String PROP_URI_ALGORITMO_TRANSFORMACAO = "br.com.pi.nfe.servico.URI_ALGORITMO_TRANSFORMACAO";
	public static final String PROP_URI_METODO_DIGEST = "br.com.pi.nfe.servico.URI_METODO_DIGEST";
	public static final String PROP_URI_REFERENCIA = "br.com.pi.nfe.servico.URI_REFERENCIA";
	
	/**
	 * One DOM signature factory shared by all instances; every XML-DSig object here is built
	 * through it.
	 */
	protected static final XMLSignatureFactory FACTORY = XMLSignatureFactory.getInstance("DOM");
	
	/**
	 * The same characters both open the keystore and unlock its key entry.
	 */
	private static final char[] SENHA_CERTIFICADO = "SENHA_CERTIFICADO".toCharArray(); 

	protected X509Certificate certificado;
	protected PrivateKey chavePrivada;
	/**
	 * Until configurar or a setter replaces them, the defaults are inclusive canonicalization,
	 * RSA-SHA1 signing, a SHA-1 digest, and the enveloped transform followed by inclusive
	 * canonicalization.
	 */
	private String metodoCanonicalizacao = CanonicalizationMethod.INCLUSIVE;
	private String metodoAssinatura = SignatureMethod.RSA_SHA1;
	private String[] algoritmoTransformacao = new String[]{Transform.ENVELOPED, CanonicalizationMethod.INCLUSIVE};
	private String metodoDigest = DigestMethod.SHA1;
	/**
	 * Set by each signing method just before it signs, and used by getSignature as the Reference
	 * URI; an empty URI refers to the whole document.
	 */
	private String uriReferencia;
	
	
	/**
	 * Package-private, so code outside this package obtains an instance through criarInstancia.
	 */
	Assinador(PrivateKey privateKey, X509Certificate certificate) {
		this.chavePrivada = privateKey;
		this.certificado = certificate;
	}

	public X509Certificate getCertificado() {
		return this.certificado;
	}

	protected PrivateKey getChavePrivada() {
		return this.chavePrivada;
	}

	public String getMetodoCanonicalizacao() {
		return this.metodoCanonicalizacao;
	}

	public void setMetodoCanonicalizacao(String metodoCanonicalizacao) {
		this.metodoCanonicalizacao = metodoCanonicalizacao;
	}

	public String getMetodoAssinatura() {
		return this.metodoAssinatura;
	}

	public void setMetodoAssinatura(String metodoAssinatura) {
		this.metodoAssinatura = metodoAssinatura;
	}

	public String[] getAlgoritmoTransformacao() {
		return this.algoritmoTransformacao;
	}

	public void setAlgoritmoTransformacao(String[] algoritmoTransformacao) {
		this.algoritmoTransformacao = algoritmoTransformacao;
	}

	public String getMetodoDigest() {
		return this.metodoDigest;
	}

	public void setMetodoDigest(String metodoDigest) {
		this.metodoDigest = metodoDigest;
	}

	public String getUriReferencia() {
		return this.uriReferencia;
	}

	public void setUriReferencia(String uriReferencia) {
		this.uriReferencia = uriReferencia;
	}

	/**
	 * Only keys equal to one of the four fixed property names, or starting with the transform
	 * prefix, are used; all other keys are ignored.
	 */
	public void configurar(Properties props) {
		List<String> transforms = null;
		for (String chave : props.stringPropertyNames()) {
			String valor = props.getProperty(chave);
			if (PROP_URI_METODO_CANONICALIZACAO.equals(chave)) {
				this.setMetodoCanonicalizacao(valor);
				continue;
			}
			if (PROP_URI_METODO_DIGEST.equals(chave)) {
				this.setMetodoDigest(valor);
				continue;
			}
			if (PROP_URI_METODO_ASSINATURA.equals(chave)) {
				this.setMetodoAssinatura(valor);
				continue;
			}
			if (PROP_URI_REFERENCIA.equals(chave)) {
				this.setUriReferencia(valor);
				continue;
			}
			// Each transform key adds one value, collected in the iteration order of
			// stringPropertyNames, and together they replace the whole default transform list.
			if (chave.startsWith(PROP_URI_ALGORITMO_TRANSFORMACAO)) {
				if (transforms == null) {
					transforms = new ArrayList<>();
				}
				transforms.add(valor);
			}
		}
		
		// When no transform key is present, the current transform list stays as it is.
		if (transforms != null) {
			this.setAlgoritmoTransformacao(transforms.toArray(new String[0]));
		}
	}

	
	/**
	 * Searches only the direct children of doc, not deeper descendants: with a name it takes the
	 * first child element with that node name, and without one it takes the first child element
	 * that has an Id attribute.
	 */
	public void assinarDocumento(Node doc, String name) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, MarshalException,
			XMLSignatureException, NullPointerException {
		Element element = null;

		 // doc must be a node inside a document; for a Document node getOwnerDocument returns null
		 // and this line throws NullPointerException.
		 doc.getOwnerDocument().normalizeDocument();

		NodeList children = doc.getChildNodes();

		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				element = (Element) child;
				
				boolean buscaPorNome = (name != null);
				boolean isElementoBuscado;
				
				if(buscaPorNome) {
					isElementoBuscado = element.getNodeName().equals(name);
				} else {
					isElementoBuscado = element.getAttributes().getNamedItem("Id") != null;
				}
				
				if(isElementoBuscado) {
					break;
				}
				// Reset so that element is null if the loop ends with no match, which sends
				// control to the else branch below.
				element = null;
			}
		}

		if (element != null) {
			// A Signature element after the found element means the node counts as already signed,
			// and the method returns without changing anything.
			for (Node sibling = element.getNextSibling(); sibling != null; sibling = sibling.getNextSibling()) {
				if (sibling.getNodeName().equals("Signature")) {
					return;
				}
			}
			
			// Registers Id as an XML ID so the #id reference can be resolved while signing; if a
			// named element has no Id attribute, this call fails with a DOMException.
			element.setIdAttribute("Id", true);
			
			// E.g. Id="NFe123" gives the reference URI "#NFe123".
			this.setUriReferencia("#" + element.getAttributes().getNamedItem("Id").getTextContent());
			
			// The context's parent is doc, so the Signature element is appended as doc's last
			// child, after the signed element.
			DOMSignContext context = new DOMSignContext(this.getChavePrivada(), doc);
			
			this.getSignature().sign(context);
			
		} else {
			// Reached when no child element is the one searched for.
			throw new NullPointerException("O id de referência não foi encontrado no documento XML.");
		}
	}
	
	/**
	 * Uses the same search and Signature check as assinarDocumento, but matches by node name only
	 * and registers no Id. The empty reference URI signs the whole document, and the default
	 * enveloped transform leaves the signature itself out. A null name matches nothing and ends in
	 * the NullPointerException below.
	 */
	public void assinarDocumentoSemId(Node doc, String name) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, MarshalException,
			XMLSignatureException, NullPointerException {

		Element element = null;
		
		doc.getOwnerDocument().normalizeDocument();

		NodeList children = doc.getChildNodes();

		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				element = (Element) child;
				
				boolean isElementoBuscado = element.getNodeName().equals(name);
				
				if(isElementoBuscado) {
					break;
				}
				element = null;
			}
		}

		if (element != null) {
			for (Node sibling = element.getNextSibling(); sibling != null; sibling = sibling.getNextSibling()) {
				if (sibling.getNodeName().equals("Signature")) {
					return;
				}
			}
			
			this.setUriReferencia("");
			
			DOMSignContext context = new DOMSignContext(this.getChavePrivada(), doc);
			
			this.getSignature().sign(context);
		} else {
			throw new NullPointerException("A tag de referência não foi encontrada no documento XML.");
		}
	}

	/**
	 * Signs the first child element of doc that carries an Id attribute.
	 */
	public void assinarDocumento(Node doc) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, MarshalException,
			XMLSignatureException, NullPointerException {
		this.assinarDocumento(doc, null);
	}

	/**
	 * Builds a new signature on every call from the current settings: one Reference to
	 * uriReferencia with the configured digest and the transforms in list order, the
	 * canonicalization and signature methods, and a KeyInfo holding only the certificate. A URI
	 * the factory does not support surfaces here as NoSuchAlgorithmException or
	 * InvalidAlgorithmParameterException.
	 */
	protected XMLSignature getSignature() throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		DigestMethod digest = FACTORY.newDigestMethod(this.getMetodoDigest(), null);
		List<Transform> transforms = new ArrayList<>();
		
		for (String nome : this.getAlgoritmoTransformacao()) {
			transforms.add(FACTORY.newTransform(nome, (TransformParameterSpec) null));
		}
		
		Reference reference = FACTORY.newReference(this.getUriReferencia(), digest, transforms, null, null);
		
		CanonicalizationMethod c14n = FACTORY.newCanonicalizationMethod(this.getMetodoCanonicalizacao(), (C14NMethodParameterSpec) null);
		SignatureMethod method = FACTORY.newSignatureMethod(this.getMetodoAssinatura(), null);
		
		SignedInfo signedInfo = FACTORY.newSignedInfo(c14n, method, Collections.singletonList(reference));

		KeyInfoFactory kiFactory = FACTORY.getKeyInfoFactory();
		List<Object> x509Content = new ArrayList<>();
		x509Content.add(this.getCertificado());
		X509Data data = kiFactory.newX509Data(x509Content);
		KeyInfo keyInfo = kiFactory.newKeyInfo(Collections.singletonList(data));
		
		return FACTORY.newXMLSignature(signedInfo, keyInfo);
	}

	/**
	 * Loads the file at CAMINHO_CERTIFICADO as a JKS keystore, takes its first alias, and builds
	 * the signer from that entry's key and certificate.
	 */
	public static Assinador criarInstancia() throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, IOException, UnrecoverableEntryException, CertificadoNaoEncontradoException, 
			CertificadoInvalidoException, InvalidAlgorithmParameterException, Exception {
		//KeyStore pode ser do tipo JKS ou PKCS12
		
		File arquivo = new File(CAMINHO_CERTIFICADO);
		
		// A missing file gives CertificadoNaoEncontradoException; the catch below turns a file
		// that can't be opened despite existing into the same exception.
		if(! arquivo.exists()) {
			String msg = "Certificado '"+ NOME_CERTIFICADO + "' não encontrado.";
			throw new CertificadoNaoEncontradoException(msg);
		}
		InputStream is = null;
		KeyStore ks = null;
		
		try {
			is = new FileInputStream(CAMINHO_CERTIFICADO);
			
		} catch (FileNotFoundException th) {
			String msg = "Certificado '"+ NOME_CERTIFICADO + "' não encontrado.";
			throw new CertificadoNaoEncontradoException(msg, th);
		}
		
		try {
			ks = KeyStore.getInstance(TIPO_KEYSTORE_JKS);

		} catch (NullPointerException ex) {
			throw new CertificadoInvalidoException("Certificado inválido:", ex);
		}
		
		// A wrong password makes load throw IOException.
		ks.load(is, SENHA_CERTIFICADO);
		
		Enumeration<String> aliases = ks.aliases();
		// Only the first alias is used; an empty keystore makes nextElement throw
		// NoSuchElementException, and an entry that is not a private key entry fails the cast on
		// the next line.
		String alias = aliases.nextElement();
		KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry)ks.getEntry(alias, new KeyStore.PasswordProtection(SENHA_CERTIFICADO));
		
		X509Certificate cert = (X509Certificate)pkEntry.getCertificate();
		PrivateKey privateKey = pkEntry.getPrivateKey();

		return new Assinador(privateKey, cert); 
	}
	
	/**
	 * Checks only that the file exists and logs an alert when it does not; it neither opens nor
	 * validates the keystore, and any exception is logged and reported as false.
	 */
	public static boolean existeCertificado() {
		try {
			File arquivo = new File(CAMINHO_CERTIFICADO);
			if(arquivo.exists()) {
				return true;
			} else {
				Log.alerta(Assinador.class, "Certificado '"+ NOME_CERTIFICADO + "' não encontrado no caminho "+ CAMINHO_CERTIFICADO + ".");
			}
		} catch (Exception ex) {
			Log.erro(Assinador.class, ex, ">>>existeCertificado()");
		}
		return false;
	}
}
