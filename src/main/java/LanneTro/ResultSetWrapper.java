/*
 * Wraps a QueryResultSet and passes every call through, except that a null value is checked before
 * it is returned. A null is accepted only if the current row carries a matching "null:" marker;
 * otherwise the column counts as missing.
 */
package LanneTro;

final class ResultSetWrapper implements QueryResult
{
	private QueryResultSet delegate;

	public ResultSetWrapper(QueryResultSet delegate)
	{
		this.delegate = delegate;
	}

	@Override
	public boolean moveNext() throws Exception
	{
		return delegate.moveNext();
	}

	@Override
	public boolean isEmpty() throws Exception
	{
		return delegate.isEmpty();
	}

	@Override
	public boolean seekRow(int index) throws Exception
	{
		return delegate.seekRow(index);
	}

	@Override
	public void close() throws Exception
	{
		delegate.close();
	}

	@Override
	public ColumnInfo2[] getColumns() throws Exception
	{
		return delegate.getColumns();
	}

	@Override
	public Object getValueAt(int index) throws Exception
	{
		// Reads the value using the column's declared data type.
		return getObject(index, delegate.getColumns()[index].getDataType());
	}

	@Override
	public Object getObject(int index, int type) throws Exception
	{
		Object val = delegate.getObject(index, type);
		if (val == null)
		{
			// A null value needs the row's marker before it is returned as a real null.
			throwIfMissing(index);
		}
		return val;
	}

	@Override
	public int getColumnCount()
	{
		return delegate.getColumnCount();
	}

	@Override
	public int getRowIndex()
	{
		return delegate.getRowIndex();
	}

	@Override
	public void setListener(Listener listener)
	{
		delegate.setListener(listener);
	}

	@Override
	public boolean previous() throws Exception
	{
		return delegate.previous();
	}

	@Override
	public int getRowCount()
	{
		return delegate.getRowCount();
	}

	@Override
	public void accept(Visitor visitor)
	{
		delegate.accept(visitor);
	}

	private void throwIfMissing(int index) throws Exception
	{
		MetadataRow row = delegate.getCurrentRow();
		String name = delegate.getColumns()[index].getName();
		// For a column named price the row is asked for "null:price"; with no such property a
		// ColumnNotFoundException is thrown.
		String val = row.getStringProperty("null:" + name);

		if (val == null)
		{
			throw new ColumnNotFoundException(name);
		}
	}
}
