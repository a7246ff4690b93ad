package GardeZa;

/**
 * One entry of a folder listing or of a file list: its name, its full path, the value stored
 * with it, its kind and whether it is enabled.
 */
public class FileEntry
{
	public String name = "";
	public String path = "";
	public String value = "";
	public int kind = 0;
	public boolean enabled = true;

	public String getName()
	{
		return name;
	}

	public String getPath()
	{
		return path;
	}

	public String getValue()
	{
		return value;
	}

	public int getKind()
	{
		return kind;
	}

	public boolean isEnabled()
	{
		return enabled;
	}
}
