/*
 * Signals that rsb:break was used outside an enum or call element.
 */
package LanneTro;

public class BreakOutsideScopeException extends SourceError {

	public BreakOutsideScopeException(XmlNode2 ctx) {
		super("rsb:break", "rsb:break can only be used within a enum or call", ctx);
	}
}
