/*
 * A one-method callback that receives a string key and an integer index.
 */
package LanneTro;

public interface EntryHandler {

	void handleEntry(String key, int index);

}
