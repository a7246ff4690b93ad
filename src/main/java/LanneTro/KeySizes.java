package LanneTro;

/**
 * A range of key sizes in bits: from minSize to maxSize in steps of skipSize.
 */
public class KeySizes
{
	public int minSize;
	public int maxSize;
	public int skipSize;

	public KeySizes(int minSize, int maxSize, int skipSize)
	{
		this.minSize = minSize;
		this.maxSize = maxSize;
		this.skipSize = skipSize;
	}

	/** True when bits lies in the range on a step from minSize. */
	public boolean covers(int bits)
	{
		return bits >= minSize && bits <= maxSize && (skipSize == 0 ? bits == minSize : (bits - minSize) % skipSize == 0);
	}
}
