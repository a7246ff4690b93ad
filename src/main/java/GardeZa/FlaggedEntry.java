package GardeZa;

public class FlaggedEntry
{
	public String label;
	public EntryOrigin origin;
	public short kind;
	public short flags;
	public FlaggedValue[] children;

	/**
	 * Each test checks one bit of flags; isFlagFour checks bit 0x4. Any other bits are ignored.
	 */
	public boolean isFlagOne()
	{
		boolean flagSet = (0x1 & this.flags) > 0;
		return flagSet;
	}

	public boolean isFlagTwo()
	{
		boolean flagSet = (0x2 & this.flags) > 0;
		return flagSet;
	}

	public boolean isFlagFour()
	{
		boolean flagSet = (0x4 & this.flags) > 0;
		return flagSet;
	}
}
