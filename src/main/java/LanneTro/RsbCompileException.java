package LanneTro;

/**
 * Raised for a script element that cannot be compiled or run, with the file and line of the
 * element.
 */
public class RsbCompileException extends SourceError {

	public RsbCompileException(String code, String msg, XmlNode2 element) {
		super(code, msg, element);
	}

	public void setDetails(String details) {
		setFullMessage(details);
	}
}
