/*
 * Wraps an AbstractSelectQuery so it can be handled as a value: it never reports empty, gives
 * ColumnValue.getNull() as its type, and clones by cloning the wrapped query.
 */
package LanneTro;

public final class ValueWrapper extends AbstractValue
{
	private final AbstractSelectQuery delegate;
	

	public ValueWrapper(AbstractSelectQuery delegate)
	{
		this.delegate = delegate;
	}
	
	public AbstractSelectQuery getDelegate()
	{
		return delegate;
	}

	@Override
	public boolean isEmpty()
	{
		return false;
	}

	@Override
	public ColumnValue getType()
	{
		return ColumnValue.getNull();
    }
	
	@Override
	public Object clone()
	{
		return new ValueWrapper((AbstractSelectQuery)delegate.clone());
	}
	
	@Override
	protected void copyFrom(AbstractValue value)
	{
		
	}
}
