package GardeZa;

/**
 * The "*" of a select list: every column of the query, or of one table as in "t.*".
 */
public final class StarColumn extends TypedFunctionItem
{
	private final TableRef table;

	public StarColumn()
	{
		this(null);
	}

	/**
	 * @param table the table whose columns are meant, or null for every table of the query.
	 */
	public StarColumn(TableRef table)
	{
		super(table, "*");
		this.table = table;
	}

	@Override
	public TableRef getParent()
	{
		return this.table;
	}

	@Override
	public boolean matchesName(String name)
	{
		return "*".equals(name);
	}

	/**
	 * A star is never a constant.
	 */
	@Override
	public boolean isEmpty()
	{
		return false;
	}

	@Override
	public TypedValue getType()
	{
		return TypedValue.empty();
	}

	@Override
	public Object clone()
	{
		// The copy shares the same table.
		StarColumn copy = new StarColumn(this.table);
		copy.copyFrom(this);
		return copy;
	}
}
