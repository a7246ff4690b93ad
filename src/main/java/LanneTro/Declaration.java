package LanneTro;

/**
 * Represents a variable declaration.
 *
 */
class Declaration {
	String name = "";
	String value = "";
	/**
	 * Stays null until a type is assigned.
	 */
	CertificateChoice type = null;
	boolean isFinal = false;
	
}
