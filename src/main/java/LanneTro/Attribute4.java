package LanneTro;

/**
 * An attribute of a markup element as the script tags and the document writer read it: its name,
 * the prefix and namespace it was given, and its value. NamedAttribute is the attribute the
 * element's attribute list holds.
 */
interface Attribute4 {

	String getName();

	String getPrefix();

	String getNamespace();

	String getValue();
}
