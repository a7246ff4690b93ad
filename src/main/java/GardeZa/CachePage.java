package GardeZa;

/**
 * One page of rows kept by a PageCache. Closing a page releases its rows; its size stays known.
 */
abstract class CachePage
{
	public abstract void clear();

	public abstract int size4();

	public void close()
	{
		clear();
	}
}
