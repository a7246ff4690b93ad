package GardeZa;

/**
 * A range of key or block sizes in bits, under the name some of the cipher files use.
 */
public class CipherKeySpec extends KeySizeRange
{
	public CipherKeySpec(int minSize, int maxSize, int skipSize)
	{
		super(minSize, maxSize, skipSize);
	}
}
