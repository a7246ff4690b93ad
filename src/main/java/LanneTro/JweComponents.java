package LanneTro;

import java.util.Comparator;
import java.util.TreeMap;

/**
 * The value set of an IN subquery: the distinct values of its one column, kept in value order.
 * The set itself is a value, and it is null when it holds nothing.
 */
@SuppressWarnings("serial")
class JweComponents extends TreeMap<Operator, Object>
	implements Operator
{
	private static Object PRESENT = new Object();
	private boolean useKeyId;

	public JweComponents(boolean useKeyId)
	{
		super(new ValueComparator());
		this.useKeyId = useKeyId;
	}

	public void add(Operator value)
	{
		// Skips existing entries so a duplicate never replaces the stored key object.
		if (useKeyId && !value.isNull())
			value = new CodedValue(DriverConfig.getFormat(false).format(value.getValue()));
		if (!this.containsKey(value))
			put(value, PRESENT);
	}

	public boolean contains(Value value)
	{
		// With key ids on, non-null values are compared by their text.
		if (useKeyId && !value.isNull())
			value = new CodedValue(DriverConfig.getFormat(false).format(value.getValue()));
		return this.containsKey(value);
	}

	@Override
	public Object getValue() { return null; }
	@Override
	public void setValue(Object value) { }
	@Override
	public void notifyChanged(Object object) { }

	@Override
	public boolean isNull() { return this.size() == 0; }
	@Override
	public int compareWith(Operator other) { return 0; }

	@Override
	public int getTypeIndex() { return TypedValue2.TypeTag.NULL.getOrdinal(); }

	@Override
	public int getKind() { return -99; }

	public static class ValueComparator
		implements Comparator<Operator>
	{
		@Override
		public int compare(Operator a, Operator b)
		{
			if (a.isNull())
			{
				if (b.isNull())
					return 0;
				else
					return Integer.MIN_VALUE + 1;
			}
			else
			{
				if (b.isNull())
					return Integer.MAX_VALUE;
				else
				{
					return a.compareWith(b);
				}
			}
		}
	}
}
