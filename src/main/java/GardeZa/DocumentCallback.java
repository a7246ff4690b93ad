/*
 * Receives parsing events for a document: start and end, elements, text, attributes, comments,
 * CDATA, declarations, entities and properties, along with warnings and coded messages. No order
 * of calls is declared here.
 */
package GardeZa;

public interface DocumentCallback
{
	public void handleStart(String coordinate);
	public void handleEnd(String coordinate);
	public void handleElement(String name, String type, String prefix,boolean atStartOfLine);
	public void handleText(String coordinate);
	public void onMessage(int entryCode, String message);
	public void handleAttributes(String key, String[] args);
	public void handleComment(String coordinate);
	public void handleWarning(String message);
	public void handleCdata(String name);
	public void handleProperty(String key, String value);
	public void handleDeclaration(String prefix, String key, String value, boolean atStartOfLine);
	public void handleEntity(String name, String payload);
}
