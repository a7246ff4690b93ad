package GardeZa;

import java.util.Vector;

/**
 * A Vector kept in step with the "entry" children of an XML element; the overridden mutators
 * change both.
 */
class EntryVector extends Vector implements Cloneable
{
	XmlElement root; // wrapped root node


	EntryVector(XmlElement tree)
	{
		this.root = tree;
	}


	/**
	 * Returns the child position of the first "entry", or 0 when none exists. With children
	 * [title, id, entry, entry] it returns 2.
	 */
	private int indexOfEntry()
	{
		int p;

		// Note: within Vector, we index from zero, not from
		// the first "entry" in the underlying XML
		int childCount = root.getChildCount();

		for (p = 0; p < childCount; p++)
			if (root.getChildAt(p) == root.findChild("entry"))
				break;

		if (p == childCount)
			p = 0;

		return p;
	}


	// *****************************************************************
	// These functions automatically update the data source.
	// Use the raw functions to change only the vector.
	// *****************************************************************

	@Override
	public void add(int index, Object element)
	{
		int p = indexOfEntry();

		// Vector index 0 maps to the first "entry" child. In the example above, index 1 is
		// inserted at child position 3.
		root.insertChildAt2(((AtomEntry)element).getRoot(), p + index);

		// Always do RAW
		super.add(index, element);
	}


	@Override
	public boolean add(Object element)
	{
		// Appends after all existing children, not only after the last entry.
		root.appendChild(((AtomEntry)element).getRoot());
		// Always do RAW
		return super.add(element);
	}


	/**
	 * Changes only the Vector; the XML tree is left as it is.
	 */
	public void addRaw(Object element)
	{
		// Always do RAW
		super.add(element);
	}


	@Override
	public void clear()
	{
		while (root.findChild("entry") != null)
		{
			root.removeChild("entry");
		}

		// Always do RAW
		super.clear();
	}


	@Override
	public boolean remove(Object o)
	{
		root.unlink(((AtomEntry)o).getRoot());
		// Always do RAW
		return super.remove(o);
	}


	@Override
	public Object remove(int index)
	{
		int p = indexOfEntry();

		root.removeChildAt(p + index);
		// Always do RAW
		return super.remove(index);
	}


	@Override
	public Object set(int index, Object element)
	{
		// Done as a remove followed by an add, so the XML node is replaced at the same position.
		Object prev = remove(index);
		add(index, element);
		return prev;
	}
}
