package LanneTro;

/**
 * Raised when rsb:continue appears outside an enum or call.
 */
public class ContinueException extends SourceError {

	public ContinueException(XmlNode2 ctx) {
		super("rsb:continue", "rsb:continue can only be used within a enum or call", ctx);
	}
}
