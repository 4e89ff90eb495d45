/**
 * Declares the module's dependencies and exports its four br.com.pi.nfce packages to other
 * modules.
 */
module MlogicNFCE {
	requires java.se;
	requires MlogicUtil;
	requires com.google.zxing;
	requires com.google.zxing.javase;
	requires trade;
	
	exports br.com.pi.nfce;
	exports br.com.pi.nfce.servico;
	exports br.com.pi.nfce.assinatura;
	exports br.com.pi.nfce.relatorio;
}
