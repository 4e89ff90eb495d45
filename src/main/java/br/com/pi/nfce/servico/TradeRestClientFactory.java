package br.com.pi.nfce.servico;

import br.com.pi.trade2.client.TradeRestClient;
import br.com.pi.util.web.ServidorRemoto;

public final class TradeRestClientFactory {

	/**
	 * Returns a new client on each call, pointed at the URI from getUriBaseConcentrador. Callers
	 * set the timeout themselves.
	 */
	public static TradeRestClient createInstance() {

		// Servidor para onde o Cliente ira enviar as requisições.
		ServidorRemoto servidor = new ServidorRemoto();
		
		String uri = servidor.getUriBaseConcentrador();

		// Instanciar uma nova instancia do cliente.
		TradeRestClient trade = new TradeRestClient();
		trade.setUri(uri);

		return trade;
	}
}
