package GardeZa;

/**
 * One column of a metadata table: the name it has as an attribute (key) and as a column of the
 * cache table (name), its position in the row, and the type and length of the cache column.
 */
public class ColumnDescriptor2
{
	/** Type and length of a column that gives none. */
	private static final String DEFAULT_TYPE = "string";
	private static final int DEFAULT_SIZE = 2000;

	public String key;
	public String name;
	public int index;
	public String dataType;
	public int size;

	public ColumnDescriptor2(String name, int index)
	{
		this(name, index, DEFAULT_TYPE, DEFAULT_SIZE);
	}

	public ColumnDescriptor2(String name, int index, String dataType, int size)
	{
		this.key = name;
		this.name = name;
		this.index = index;
		this.dataType = dataType;
		this.size = size;
	}
}
