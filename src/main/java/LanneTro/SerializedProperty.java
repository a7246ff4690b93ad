package LanneTro;

/**
 * One field to serialize as JSON: its path, its value as text and its type code, which decides
 * whether the value is written with or without quotes.
 */
class SerializedProperty
{
	public String path;
	public String value;
	public int type;

	public SerializedProperty(String path, String value, int type)
	{
		this.path = path;
		this.value = value;
		this.type = type;
	}
}
