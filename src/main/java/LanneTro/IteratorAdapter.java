package LanneTro;

import java.util.Iterator;

/**
 * Adapts an Iterator: each hasValue call advances it and caches one element, which getValue then
 * returns. Calling hasValue twice skips an element.
 */
class IteratorAdapter implements OptionalValue
{
	private Iterator iterator = null;
	private Object current = null;

	IteratorAdapter(Iterator iterator)
	{
		this.iterator = iterator;
	}

	@Override
	public boolean hasValue()
	{
		if (!iterator.hasNext())
			return false;

		current = iterator.next();
		return true;
	}

	@Override
	public Object getValue()
	{
		return current;
	}
}
