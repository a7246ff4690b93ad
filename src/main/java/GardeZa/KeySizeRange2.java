package GardeZa;

/**
 * A range of key or block sizes in bits, under the name some of the cipher files use.
 */
public class KeySizeRange2 extends KeySizeRange
{
	public KeySizeRange2(int minSize, int maxSize, int skipSize)
	{
		super(minSize, maxSize, skipSize);
	}
}
