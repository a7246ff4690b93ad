/*
 * Declares the calls an attribute sink takes to add or remove named values and entries, on top of
 * what ResultHandler2 requires.
 */
package LanneTro;

public interface AttributeWriter extends ResultHandler2 {

	/**
	 * The value comes before the name here and in putFlag and putNumber, while putBytes and
	 * putTyped take the name first.
	 */
	void putInt(int attributeValue, String attributeName);

	void putIndexed(final String name, final int index, final String text);

	void putFlag(int attributeValue, String attributeName);

	void putNumber(int attributeValue, String attributeName);

	void putName(String attributeName);

	void putBytes(String attributeName, byte[] attributeValue);

	void putTyped(String attributeName, String attributeValue, byte[] attributeData, boolean[] flags);

	void removeName(String attributeName);

	void putFlagged(String attributeString, String attributeName, byte[] attributeData, boolean[] flags);

	void putEntry(String defaultEntityName, String string, byte[] join);

	void removeEntry(String defaultEntityName);

}
