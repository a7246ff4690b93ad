/*
 * A sorted set of values kept as TreeMap keys, each mapped to one shared marker object; the set is
 * also a ValueResult itself. When useKeyId is set, non-null values are converted through the date
 * config before being added or looked up, so both operations compare the same form. As a value it
 * carries no content: getValue returns null, the setters do nothing, its type tag is NULL, and it
 * counts as null only when empty.
 */
package GardeZa;

import java.util.Comparator;
import java.util.TreeMap;

@SuppressWarnings("unchecked")
class KeyNodeSet extends TreeMap<ValueResult, Object>
	implements ValueResult
{
	private static Object PRESENT = new Object();
	private boolean useKeyId;
	
	public KeyNodeSet(boolean useKeyId)
	{
		// Ordering and equality come from NodeComparator, so two values that compare as 0 are kept
		// as a single key.
		super(new NodeComparator());
		this.useKeyId = useKeyId;
	}
	
	public void add(ValueResult value)
	{
		if (useKeyId && !value.isNull())
			value = new ObjectValue(QueryPlanner.getDateConfig(false).convert(value.getValue()));
		// The containsKey check means a duplicate leaves the first stored key object in place.
		if (!this.containsKey(value))
			put(value, PRESENT);
	}

	public boolean contains(ValueResult value)
	{
		if (useKeyId && !value.isNull())
			value = new ObjectValue(QueryPlanner.getDateConfig(false).convert(value.getValue()));
		return this.containsKey(value);
	}
	
	@Override
	public Object getValue() { return null; }
	@Override
	public void setValue(Object value) { }	
	@Override
	public void onChanged(Object newValue) { } 
	
	@Override
	public boolean isNull() { return this.size() == 0; }
	@Override
	public int compareValue(ValueResult other) { return 0; }
	
	@Override
	public int typeIndex() { return DataValue.TypeTag.NULL.index(); }

	@Override
	public int getSqlType() { return -99; }
	
	public static class NodeComparator 
		implements Comparator<ValueResult>	
	{
		@Override
		public int compare(ValueResult a, ValueResult b) 
		{
			// Nulls sort first. Two nulls are equal. A null against a non-null gives a large
			// negative result, and the reverse gives a large positive one. Only two non-null
			// values reach compareValue.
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
					return a.compareValue(b);
				}
			}
		}
	}
}
