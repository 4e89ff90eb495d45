package br.com.pi.nfce;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.pi.nfce.assinatura.Assinador;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Path;

/**
 * Makes config/CertificadoDigital.jks under the working directory with the JDK's keytool, as the
 * README tells a user to, before the tests sign anything.
 */
public final class CertificadoTeste {

	public static final File ARQUIVO = new File(Assinador.CAMINHO_CERTIFICADO);

	private CertificadoTeste() {
	}

	public static synchronized void criarCertificado() throws Exception {
		if (ARQUIVO.exists()) {
			return;
		}
		ARQUIVO.getParentFile().mkdirs();
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "nfce", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
				"-dname", "CN=EMPRESA DE TESTE LTDA:11222333000181", "-storetype", "JKS", "-keystore", ARQUIVO.getPath(),
				"-storepass", "SENHA_CERTIFICADO", "-keypass", "SENHA_CERTIFICADO")
				.redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
		assertEquals(0, keytool.waitFor());
	}
}
