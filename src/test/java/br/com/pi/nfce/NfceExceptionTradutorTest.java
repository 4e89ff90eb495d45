/*
 * Checks how NfceExceptionTradutor maps failures to Portuguese messages. It matches on the
 * exception or its causes, returns a given default otherwise, and also translates the cause stored
 * inside an NfceException.
 */
package br.com.pi.nfce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.http.HttpTimeoutException;
import java.security.KeyStore;

import org.junit.jupiter.api.Test;

class NfceExceptionTradutorTest {

	private static final String TRADE_RECUSADO = "Não foi possível conectar ao servidor Trade. Verifique se ele está em execução.";

	@Test
	void traduzAsFalhasDaBiblioteca() throws Exception {
		// An empty JKS saved with one password and loaded with another makes the JDK throw its
		// real wrong-password IOException, so no certificate file is needed.
		KeyStore loja = KeyStore.getInstance("JKS");
		loja.load(null, null);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		loja.store(bytes, "SENHA_CERTIFICADO".toCharArray());
		IOException senhaRecusada = assertThrows(IOException.class,
				() -> KeyStore.getInstance("JKS").load(new ByteArrayInputStream(bytes.toByteArray()), "outra".toCharArray()));

		assertEquals("A senha do certificado digital foi recusada.", NfceExceptionTradutor.traduzirExcecao(senhaRecusada, null));
		// The timeout is only the cause of a plain Exception, so the translator is expected to
		// search down the cause chain.
		assertEquals("O servidor Trade não respondeu no tempo esperado.",
				NfceExceptionTradutor.traduzirExcecao(new Exception("Falha", new HttpTimeoutException("request timed out")), null));
	}

	@Test
	void semTraducaoDevolveOPadraoEAPropriaExcecao() {
		Exception excecao = new IllegalStateException("sem tradução");
		assertEquals("padrão", NfceExceptionTradutor.traduzirExcecao(excecao, "padrão"));
		// An exception with no translation is returned as the same instance, not wrapped.
		assertSame(excecao, NfceExceptionTradutor.getExcecaoTraduzida(excecao));
	}

	@Test
	void aCausaDeUmaNfceExceptionChegaTraduzida() {
		ConnectException causa = new ConnectException();
		// NfceException is expected to store a translated exception as its cause, and that
		// exception keeps the original ConnectException as its own cause.
		Throwable traduzida = new NfceException("Falha", causa).getCause();
		assertEquals(TRADE_RECUSADO, traduzida.getMessage());
		assertSame(causa, traduzida.getCause());
	}
}
