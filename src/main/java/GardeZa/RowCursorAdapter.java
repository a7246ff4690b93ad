/*
 * Adapts a ResultCursor to ValueSource. The constructor reads the column definitions once. The
 * other methods report whether the cursor is open, fetch a column value, return the owner's field
 * spec, and turn the column definitions into ColumnBinding entries. Cursor failures are rethrown
 * as CodecException.
 */
package GardeZa;

/**
 * Class that wraps the java rowset
 *
 */
public class RowCursorAdapter implements ValueSource
{

	private ResultCursor cursor;
	private Column[] columnDefs;
	private ColumnBinding[] columnCache;
	private AbstractFieldNode owner;
	private long utcOffset;

	public RowCursorAdapter(AbstractFieldNode ow, ResultCursor c, long utcOffset) throws CodecException
	{
		owner = ow;
		cursor = c;
		try
		{
			columnDefs = cursor.getRows();
		}
		catch (Exception ex)
		{
			throw new CodecException(20, ErrorUtil.describe(ex));
		}
		this.utcOffset = utcOffset;
	}

	/**
	 * Tests whether the cursor is open
	 *
	 */
	@Override
	public boolean getTimestamp() throws CodecException
	{
		try
		{
			return cursor.isOpen();
		}
		catch (Exception e)
		{
			throw new CodecException(0, ErrorUtil.describe(e));
		}
	}

	/**
	 * Get data in row at position columnIndex
	 *
	 */
	@Override
	public Object codeToByte(int columnIndex) throws CodecException
	{
		try
		{
			return cursor.getObject(columnIndex);
		}
		catch (Exception e)
		{
			throw new CodecException(20, ErrorUtil.describe(e));
		}
	}

	/**
	 * Get the schema definition
	 *
	 */
	@Override
	public TableRef getBuffer() throws CodecException
	{
		// A null owner or a null field spec yields an empty TableRef rather than null.
		if(owner == null || owner.getFieldSpec() == null)
			return new TableRef("");
		try
		{
			return owner.getFieldSpec();
		}
		catch (Exception e)
		{
			throw new CodecException(20, ErrorUtil.describe(e));
		}
	}

	/**
	 * Returns column definition in a neutral data structure
	 *
	 */
	@Override
	public ColumnBinding[] getListener() throws CodecException
	{
		// After the first call the cached bindings are returned; with no column definitions the
		// cache holds an empty array.
		if(columnCache != null)
			return columnCache;

		if (columnDefs == null)
		{
			columnCache = new ColumnBinding[0];
		}
		else
		{
			columnCache = new ColumnBinding[columnDefs.length];
			for (int i = 0; i < columnDefs.length; ++i)
			{
				ColumnBinding col = new ColumnBinding();
				Column ci = columnDefs[i];
				try
				{
					String fncode = ci.getFunctionName();
					// For a registered function column whose upper-cased name starts with the
					// function code, the binding name is empty; otherwise the column's own name is
					// kept.
					if (fncode != null && SystemFunction.isRegistered(fncode)) // indicates a function
					{
						if (ci.getName().toUpperCase().startsWith(fncode))
							col.name = "";
						else
							col.name = ci.getName();
					}
					else
						col.name = ci.getName();

					int etype = ci.getType();
					int size = ci.getColumnSize(), prec = ci.getPrecision(), scale = ci.getScale();
					boolean isNullable = !ci.isNotNull();

					// Type, size, precision and scale go through ValueConverter2 with the
					// adapter's UTC offset; precision and scale are cast to byte first.
					ColumnValue2 cvd = ValueConverter2.toColumnValue(etype, utcOffset, size, (byte)prec, (byte)scale, isNullable);

					col.tdsType = cvd.typeCode;
					col.size = (int)cvd.length;
					col.scale = cvd.scale;
					col.precision = cvd.precision;
					col.nullable = isNullable;
					col.isKey = ci.isKey();
					col.nullable = !ci.isNotNull();
				}
				catch (Exception e)
				{
					throw new CodecException(20, ErrorUtil.describe(e));
				}
				columnCache[i] = col;
			}
		}
		return columnCache;
	}

	/**
	 * Closes the cursor
	 *
	 */
	public void close() throws CodecException
	{
		try
		{
			cursor.close();
		}
		catch (Exception e)
		{
			throw new CodecException(0, StringUtil.describe(e));
		}
	}

}
