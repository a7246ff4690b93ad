package LanneTro;

/**
 * Represents a key/value pair.
 */
public class KeyValuePair2 {
	/**
	 * Both fields are public and can be null until they are set.
	 */
	public String key;

	public String value;
}
