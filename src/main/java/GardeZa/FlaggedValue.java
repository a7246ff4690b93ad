/*
 * Holds a named, typed value with a flag byte whose bits 0 and 1 are tested separately.
 */
package GardeZa;

public class FlaggedValue {
	public String name;
	public byte flags;
	public ColumnValue2 valueType;
	public Object value;

	public boolean hasFlag1() {
		return (flags & 1) > 0;
	}

	public boolean hasFlag2() {
		return (flags & 2) > 0;
	}
}
