package GardeZa;

/**
 * A value produced by evaluation: the value itself, the index of its type in the operator table,
 * its kind, and comparison with another value.
 */
public interface ValueResult {

	public Object getValue();

	public void setValue(Object value);

	/**
	 * Called with the value converted for an operation, such as a date read from text.
	 */
	public void onChanged(Object value);

	public boolean isNull();

	/**
	 * Negative, zero or positive as this value sorts before, with or after the other.
	 */
	public int compareValue(ValueResult other);

	public default int compareWith(ValueResult other) { return compareValue(other); }

	public int typeIndex();

	public int getSqlType();

	// The names callers use for the members above: the type index with the number that goes with
	// it, -99 when there is none.

	public default int getDataType() { return typeIndex(); }

	public default int getTypeCode() { return typeIndex(); }

	public default int getScale() { return getSqlType(); }

	public default int getSize() { return getSqlType(); }

	public default int getTypeModifier() { return getSqlType(); }
}
