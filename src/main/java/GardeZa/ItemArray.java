/*
 * Wraps a fixed array of DeleteHandler items with bounds-checked access; an out-of-range index
 * raises CollectionException code 3 naming the index.
 */
package GardeZa;

class ItemArray
{
	private DeleteHandler[] items;
	
	public ItemArray(DeleteHandler[] items)
	{
		this.items = items;
	}
	
	public int size()
	{
		return items.length;
	}
	
	public DeleteHandler getItem(int index) throws CollectionException
	{
		if (index <= -1 || index >= size())
			throw new CollectionException(3, MessageBundle2.format(
				"The index '{0}' is out of range.", index));
		
		return items[index];
	}
}
