/*
 * Translates raw text into friendly messages defined in a properties file, where key mensagem.X
 * holds a regular expression and key traducao.X holds a String.format template filled from that
 * expression's captured groups. Both are loaded once in the constructor into two TreeMaps keyed by
 * X, so matching tries the ids in sorted order and the first full match wins. A file that cannot
 * be read is logged and leaves both maps empty, and every call then returns the default text.
 */
package br.com.pi.nfce;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tradutor {
	private static final Logger LOGGER = Logger.getGlobal();
	private final Map<String, Pattern> patterns;
	private final Map<String, String> traducoes;

	public Tradutor(String arquivoTraducao) {
		this(Tradutor.class.getResource(arquivoTraducao));
	}

	public Tradutor(URL arquivoTraducao) {
		this.patterns = new TreeMap<>();
		this.traducoes = new TreeMap<>();
		this.carregarTraducoes(arquivoTraducao);
	}

	public Map<String, Pattern> getPatterns() {
		return patterns;
	}

	public Map<String, String> getTraducoes() {
		return traducoes;
	}

	private void carregarTraducoes(URL arquivoTraducao) {
		Properties props = new Properties();
		
		try (InputStream entrada = arquivoTraducao.openStream()) {
			props.load(entrada);
		}
		catch (Throwable th) {
			LOGGER.log(Level.WARNING, "Não foi possível carregar o arquivo contendo as definições de traduçãoo. Mensagem: {0}", th);
			return;
		}

		Enumeration<?> chaves = props.keys();

		while (chaves.hasMoreElements()) {
			String chave = (String) chaves.nextElement();
			// Only keys of the form mensagem.<id> start an entry; traducao keys are read only
			// through their matching mensagem key.
			if (!chave.matches("mensagem[.].+")) {
				continue;
			}
			String mensagem = props.getProperty(chave);

			if (mensagem == null) {
				continue;
			}

			try {
				// An invalid expression throws here; the catch below logs it and skips only this
				// id.
				Pattern padrao = Pattern.compile(mensagem);

				chave = chave.replaceFirst("mensagem", "traducao");
				String traducao = props.getProperty(chave);

				if (traducao == null) {
					LOGGER.log(Level.WARNING, "A tradução não existe: {0}", chave);
					continue;
				}

				// The id is everything after the first dot, e.g. traducao.cert.expirado gives
				// cert.expirado, the same id the mensagem key had.
				int pos = chave.indexOf('.');
				String id = chave.substring(pos + 1);
				this.getPatterns().put(id, padrao);
				this.getTraducoes().put(id, traducao);
			} catch (Throwable th) {
				LOGGER.log(Level.WARNING, "Não foi possível interpretar o padrão: " + mensagem, th);
			}
		}
	}

	public String traduzirTexto(String texto) {
		return traduzirTexto(texto, texto);
	}

	public String traduzirTexto(String texto, String textoPadrao) {
		// Tabs and newlines become spaces so a multi-line stack trace can be matched, because
		// matches() below needs the whole text to match and '.' does not match a newline by
		// default.
		texto = texto.replaceAll("\t|\n", " ");
		for (String id : this.getPatterns().keySet()) {
			Pattern regex = this.getPatterns().get(id);
			Matcher matcher = regex.matcher(texto);
			if (! matcher.matches()) {
				continue;
			}
			// Each captured group, in order, becomes one format argument; e.g. groups (a) and (b)
			// fill the first two %s of the template, and a group that took no part is null.
			Object[] argumentos = new Object[matcher.groupCount()];

			for (int g = 1; g <= matcher.groupCount(); g++) {
				argumentos[g - 1] = matcher.group(g);
			}
			String traducao = null;
			
			// A template whose placeholders don't fit the arguments throws here, and the default
			// text is returned at once without trying later ids.
			try {
				traducao = this.getTraducoes().get(id);
				return String.format(traducao, argumentos);
			} catch (Throwable th) {
				LOGGER.log(Level.WARNING, "Falhou a tentativa de traduzir o texto com o seguinte padrão: \""+ traducao +"\"", th);
				return textoPadrao;
			}
		}
		return textoPadrao;
	}
}
