package GardeZa;

/**
 * A range of key or block sizes in bits, under the name some of the cipher files use.
 */
public class DsaParamCache extends KeySizeRange
{
	public DsaParamCache(int minSize, int maxSize, int skipSize)
	{
		super(minSize, maxSize, skipSize);
	}
}
