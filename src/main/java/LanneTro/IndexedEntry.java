/*
 * Base for entries that hold a position, which is -1 until setIndex is called.
 */
package LanneTro;

abstract class IndexedEntry
{
	protected int index = -1;

	public void setIndex(int index)
	{
		this.index = index;
	}
}
