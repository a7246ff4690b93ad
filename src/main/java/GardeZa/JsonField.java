package GardeZa;

/**
 * One value of a JSON body built by JsonWriter4: its path, its text and its
 * value type, which tells whether the text is written bare or quoted.
 */
class JsonField
{
	public String path;
	public String value;
	public int type;

	public JsonField(String path, String value, int type)
	{
		this.path = path;
		this.value = value;
		this.type = type;
	}
}
