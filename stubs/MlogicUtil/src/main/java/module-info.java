/*
 * Stand-in for the maker's MlogicUtil module, which is not served anywhere: only the members that
 * the NFC-e library calls.
 */
module MlogicUtil {
	requires transitive java.xml;
	requires java.logging;

	exports br.com.pi.util;
	exports br.com.pi.util.web;
	exports br.com.pi.util.xml;
}
