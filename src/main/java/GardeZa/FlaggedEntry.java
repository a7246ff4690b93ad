package GardeZa;

public class FlaggedEntry
{
	public String procName;
	public VariantHeader header;
	public short procId;
	public short optionFlags;
	public FlaggedValue[] parameters;

	/**
	 * Each test checks one bit of optionFlags; isFlagFour checks bit 0x4. Any other bits are ignored.
	 */
	public boolean isFlagOne()
	{
		boolean flagSet = (0x1 & this.optionFlags) > 0;
		return flagSet;
	}

	public boolean isFlagTwo()
	{
		boolean flagSet = (0x2 & this.optionFlags) > 0;
		return flagSet;
	}

	public boolean isFlagFour()
	{
		boolean flagSet = (0x4 & this.optionFlags) > 0;
		return flagSet;
	}

	/** The RPC option bit 0x2 (no metadata): the answer carries no column metadata and counts. */
	public boolean isNoCount() { return isFlagTwo(); }
}
