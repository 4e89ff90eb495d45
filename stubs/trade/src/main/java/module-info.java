/*
 * Stand-in for the maker's trade module, the Java client of the Trade server, which is not served
 * anywhere: only the members that the NFC-e library calls.
 */
module trade {
	requires transitive java.xml;
	requires java.net.http;
	requires MlogicUtil;

	exports br.com.pi.trade2.client;
	exports br.com.pi.trade2.domain;
	exports br.com.pi.trade2.domain.factories;
	exports br.com.pi.trade2.util;
}
