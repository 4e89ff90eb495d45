/*
 * Stand-in for Configuracao of the maker's MlogicUtil module: settings read from
 * config/configuracao.properties under the working directory, where a Java system property of
 * the same name wins.
 */
package br.com.pi.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class Configuracao {

	public static final String ARQUIVO = "config" + File.separatorChar + "configuracao.properties";

	private static Configuracao instancia;

	private final Properties propriedades = new Properties();

	/**
	 * A missing file leaves every setting at its default.
	 */
	private Configuracao() {
		File arquivo = new File(System.getProperty("user.dir"), ARQUIVO);
		if (!arquivo.exists()) {
			return;
		}
		try (InputStream entrada = new FileInputStream(arquivo)) {
			propriedades.load(entrada);
		} catch (IOException ex) {
			Log.erro(this, ex, "Falha ao ler o arquivo de configuração " + arquivo + ".");
		}
	}

	public static synchronized Configuracao getInstancia() {
		if (instancia == null) {
			instancia = new Configuracao();
		}
		return instancia;
	}

	public String getString(String chave, String padrao) {
		return System.getProperty(chave, propriedades.getProperty(chave, padrao));
	}

	public Integer getInteger(String chave, Integer padrao) {
		String valor = getString(chave, null);
		return (valor == null) ? padrao : Integer.valueOf(valor.trim());
	}
}
