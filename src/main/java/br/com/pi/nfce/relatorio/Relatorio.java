package br.com.pi.nfce.relatorio;

/**
 * Base of the reports the library fills.
 */
public abstract class Relatorio {

}
