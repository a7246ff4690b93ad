/*
 * Adapts an Iterator to a cursor. advance pulls the next element into current and reports whether
 * there was one, and getCurrent returns that element, or null before the first advance.
 */
package GardeZa;

import java.util.Iterator;

/**
 * Support for reading data from collections.
 **/
class IteratorCursor implements Enumeration2
{
	private Iterator iterator = null;
	private Object current = null;

	IteratorCursor(Iterator iterator)
	{
		this.iterator = iterator;
	}

	public boolean advance()
	{
		if (iterator.hasNext())
		{
			current = iterator.next();
			return true;
		}
		else
			return false;
	}

	public Object getCurrent()
	{
		return current;
	}
}
