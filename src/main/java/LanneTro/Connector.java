/*
 * Requires subclasses to open a connection, with or without SSL, returning an AttributeBag.
 */
package LanneTro;

public abstract class Connector extends ConnectionBase {
	public abstract AttributeBag open(boolean isSsl) throws ProcessingException;
}
