/*
 * Holds a tag number and a list of key data in final fields, and passes the fixed byte 0xE2 to its
 * base.
 */
package GardeZa;

import java.util.ArrayList;

public final class ListPacket extends ByteTagBase
{
	public final int tagNumber;

	public final ArrayList<KeyData> items;

	public ListPacket(int tagNumber, ArrayList<KeyData> items)
	{
		super((byte)0xE2);
		this.tagNumber = tagNumber;
		this.items = items;
	}
}
