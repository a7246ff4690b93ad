/*
 * Holds an index, a count and a list of column descriptors under a fixed tag byte; the list is
 * kept as given.
 */
package GardeZa;

import java.util.ArrayList;

public final class ItemGroup extends ByteTagBase
{
	public final int index;
	public final int count;
	public final ArrayList<ColumnDescriptor> items;
	public ItemGroup(int index, int count, ArrayList<ColumnDescriptor> items)
	{
		super((byte)0xEC);
		this.index = index;
		this.count = count;
		this.items = items;
	}
}
