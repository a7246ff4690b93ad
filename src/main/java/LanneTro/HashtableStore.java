package LanneTro;

import java.util.Hashtable;

/**
 * Loads and saves an array of Hashtable under a string key.
 */
interface HashtableStore
{
	public Hashtable[] loadTables(String key);
	
	public void saveTables(String key, Hashtable[] tables);
}
