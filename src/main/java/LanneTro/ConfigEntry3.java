package LanneTro;

/**
 * One name and value pair for a configurable property; it starts with empty strings, no handler,
 * and disabled.
 */
class ConfigEntry3 {
	/** The name of the property to be configured.
	 *
	 */
	String name   = "";

	/** The value to set the property to.
	 *
	 */
	String value   = "";

	/** The handler for the property, if one exists.
	 *
	 */
	CertificateEntry handler = null;

	/** If the entry has been enabled.
	 *
	 */
	boolean        enabled = false;

	/** The certificate of a key store entry, its subject as alias, and its description.
	 *
	 */
	CertificateEntry certificate = null;

	String alias   = "";

	String description   = "";

	/** If the certificate was made for a key that came without one.
	 *
	 */
	boolean        generated = false;
}
