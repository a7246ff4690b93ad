/*
 * Throws DataException, with a message that names the key, when the key is not in the given set;
 * membership uses equals.
 */
package LanneTro;

import java.util.HashSet;

public class PropertyValidator {
	protected void validateProperty(HashSet validKeys, String key) throws DataException {
		if (!validKeys.contains(key)) {
			throw new DataException(Messages2.createException(
				"Connection", "'{0}' is not a valid connection property.", 
				new Object[] { key }).getMessage());
		}
	}
	
}
