package GardeZa;

/**
 * A range of key or block sizes in bits: from the minimum to the maximum in steps of skipSize.
 */
public class KeySizeRange
{
	private int minSize;
	private int maxSize;
	private int skipSize;

	public KeySizeRange(int minSize, int maxSize, int skipSize)
	{
		this.minSize = minSize;
		this.maxSize = maxSize;
		this.skipSize = skipSize;
	}

	public int getMinSize()
	{
		return minSize;
	}

	public int getMaxSize()
	{
		return maxSize;
	}

	public int getSkipSize()
	{
		return skipSize;
	}

	public int getMinimum() { return getMinSize(); }

	public int getMin() { return getMinSize(); }

	public int getMaximum() { return getMaxSize(); }

	public int getMax() { return getMaxSize(); }

	public int getIncrement() { return getSkipSize(); }

	public int getStep() { return getSkipSize(); }
}
