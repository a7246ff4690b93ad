/*
 * Presents a QueryResult as a ValueSource so rows and column descriptions can be read through one
 * interface. The constructor reads the column metadata once. After that, hasMore advances the
 * cursor and getValue reads from the current row. getAttributes turns the metadata into Column3
 * entries on first use and caches them. Each failure from the result or statement is rethrown as a
 * ProtocolException carrying code 20 or 0.
 */
package LanneTro;

/*
 * An adapter to read data from a QueryResult to 
 * a ValueSource object.
 */
public class ResultSetAdapter implements ValueSource
{
	private QueryResult metadata;

	private ColumnInfo2[] columns;

	private Column3[] columnInfo;

	private AbstractStatement source;

	private long baseTime;

	public ResultSetAdapter(AbstractStatement source, QueryResult metadata, long baseTime) throws ProtocolException
	{
		this.source = source;
		this.metadata = metadata;

		try
		{
			// Fetching the columns here makes a metadata failure surface at construction time
			// rather than on the first getAttributes call.
			this.columns = this.metadata.getColumns();
		}
		catch (Exception x)
		{
			throw new ProtocolException(20, ServiceException.messageOf(x));
		}

		this.baseTime = baseTime;
	}

	@Override
	public boolean hasMore() throws ProtocolException
	{
		try
		{
			return metadata.next();
		}
		catch (Exception x)
		{
			throw new ProtocolException(0, ServiceException.messageOf(x));
		}
	}

	@Override
	public Object getValue(int offset) throws ProtocolException
	{
		try
		{
			// The offset and the result's columns are both zero-based.
			return metadata.getObject(offset);
		}
		catch (Exception x)
		{
			throw new ProtocolException(20, ServiceException.messageOf(x));
		}
	}

	@Override
	public SqlIdentifier getHeader() throws ProtocolException
	{
		// A missing statement or identifier yields an empty SqlIdentifier instead of an exception.
		if (source == null || source.getIdentifier() == null)
			return new SqlIdentifier("");

		try
		{
			return source.getIdentifier();
		}
		catch (Exception x)
		{
			throw new ProtocolException(20, ServiceException.messageOf(x));
		}
	}

	@Override
	public Column3[] getAttributes() throws ProtocolException
	{
		// The array built on the first call is returned on every later call, so changes to entries
		// are shared between callers.
		if (columnInfo != null)
			return columnInfo;

		// Null column metadata gives an empty array, which is cached like any other result.
		if (this.columns == null)
		{
			columnInfo = new Column3[0];
			return columnInfo;
		}

		// Construct the column information.
		columnInfo = new Column3[this.columns.length];

		for (int i = 0; i < this.columns.length; i++)
		{
			Column3 col = new Column3();
			ColumnInfo2 ci = this.columns[i];

			try
			{
				String fname = ci.getQualifier();

				// Leave the label empty when the column name already starts with the registered qualifier.
				if (fname != null && TypeRegistry.isRegistered(fname))
				{
					// Only the label is upper-cased before the check. For example, label "dbo_x"
					// with registered qualifier "DBO" gets an empty name, while qualifier "dbo"
					// would never match.
					if (ci.getLabel().toUpperCase().startsWith(fname))
						col.name = "";
					else
						col.name = ci.getLabel();
				}
				else
					col.name = ci.getLabel();

				int type = ci.getType();
				int width = ci.getWidth();
				// Precision and scale outside -128..127 wrap under the byte cast.
				byte precision = (byte) ci.getPrecision();
				byte scale = (byte) ci.getScale();

				// Find the data type of the column.
				boolean notNull = !ci.isNullable();
				// The baseTime given to the constructor is passed through to the descriptor lookup
				// for every column.
				DataType jdbcType = TypeDescriptors.getTypeDescriptor(type, baseTime, width, precision, scale, notNull);

				col.type = jdbcType.typeCode;
				col.length = (int)(jdbcType.length);
				col.scale = jdbcType.scale;
				col.precision = jdbcType.precision;
				col.nullable = !notNull;
				col.identity = ci.isAutoIncrement();
				// The final nullable value comes from isNullable, which is the same value already
				// derived from notNull.
				col.nullable = ci.isNullable();
			}
			catch (Exception x)
			{
				throw new ProtocolException(20, ServiceException.messageOf(x));
			}

			columnInfo[i] = col;
		}

		return columnInfo;
	}

	public void close() throws ProtocolException
	{
		try
		{
			metadata.close();
		}
		catch (Exception err)
		{
			throw new ProtocolException(0, StringUtil.errorText(err));
		}
	}
}
