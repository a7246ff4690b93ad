/*
 * Record sink that also takes values by tag path (strings, boolean arrays, bytes and string
 * options) and takes a name.
 */
package LanneTro;

public interface ParameterWriter extends RecordSink2
{
	void setString (String tagPath, int isObject, String value);

	void setBooleanArray (String tagPath, int isObject, boolean [] value);

	void setBytes (String tagPath, byte [] value, boolean takeOwner);

	void setStringValue (String tagPath, int isObject, String value);

	void setStringOption (String tagPath, int index, String value);

	void setName (String value);

}
