/*
 * Reports readable, nullable and hidden from bits 1, 4 and 0x10 of the inherited flags field.
 */
package GardeZa;

public class FlaggedItem extends IndexDefinition {
	public FlaggedItem(long id, int kind, ColumnValue2 column, String[] names, String name)
	{
		super(id, kind, column, names, name);
	}

	@Override
	public boolean isReadable() {
		return (1 & flags) > 0;
	}

	@Override
	public boolean isNullable() {
		return (4 & flags) > 0;
	}

	@Override
	public boolean isHidden() {
		return (0x10 & flags) > 0;
	}
}
