package LanneTro;

/**
 * The list of values on the right of IN, used as a value. Like ValueWrapper it has no single value,
 * so it reads with the null type.
 */
public final class ValueListExpression extends AbstractValue
{
	private AbstractValue[] items;

	public ValueListExpression(AbstractValue[] items)
	{
		this.items = items;
	}

	public AbstractValue[] getItems()
	{
		return items;
	}

	@Override
	public boolean isEmpty()
	{
		return items.length == 0;
	}

	@Override
	public ColumnValue getType()
	{
		return ColumnValue.getNull();
	}

	@Override
	public Object clone()
	{
		// The clone holds clones of the values, not the same instances.
		AbstractValue[] copy = new AbstractValue[items.length];
		for (int i = 0; i < items.length; i++)
			copy[i] = (AbstractValue) items[i].clone();
		return new ValueListExpression(copy);
	}

	@Override
	protected void copyFrom(AbstractValue value)
	{
		items = ((ValueListExpression) value).items;
	}
}
