/*
 * Callback interface for a markup parser, with one method per event: element start and end, empty
 * elements, character data, doctype, attributes, entities, notations, namespaces, prefix mappings,
 * name-value pairs and errors.
 */
package LanneTro;

public interface DocumentHandler
{
	void onCdata(String data);

	void onDoctype(String doctype);

	void onElementStart(String namespaceUri, String prefix, String localName, boolean isAttribute);

	void onElementEnd(String element);

	void onError(int type, String error);

	void onAttributes(String data, String[] attributes);

	void onEntity(String name);

	void onNotation(String data);

	void onNamespace(String prefix);

	void onPair(String name, String value);

	void onEmptyElement(String namespaceUri, String prefix, String localName, boolean isAttribute);

	void onPrefixMapping(String data, String name);

}
