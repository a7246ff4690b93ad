/*
 * Holds a CodedSequence range and a list of ItemAttribute entries. clone builds a new collection
 * with fresh ranges copied by start and end for the attributes and for each item, so the copy
 * shares no range objects. collectItems appends the items in order to the given container, casting
 * each to BaseAttribute.
 */
package GardeZa;

import java.util.Vector;

class ItemCollection
		extends MimeBodyBase
		implements Cloneable
	{
	private CodedSequence attributes = new CodedSequence();
	private Vector items = new Vector();

	public ItemCollection()
		{ attributes.reset(); }

	// This method is used when cloning a part.
	void copyAttributes(CodedSequence other)
		{ attributes.setRange(other.getStart(), other.getEnd()); }

	public CodedSequence getAttributes()
		{ return(this.attributes); }

	public void addItem(ItemAttribute item)
		{ items.add(item); }

	public void collectItems(Vector container)
		{
		for(int loop = 0; loop < items.size(); loop++)
			{ container.add((BaseAttribute)items.get(loop)); }
		}

	@Override
	public Object clone()
			throws CloneNotSupportedException
		{
		ItemCollection result = new ItemCollection();
		result.copyAttributes(this.attributes);

		ItemAttribute source;
		ItemAttribute dest;
		for(int loop = 0; loop < items.size(); loop++)
			{
			dest = new ItemAttribute();
			source = (ItemAttribute)items.get(loop);
			dest.setRange(source.getStart(), source.getEnd());
			result.items.add(dest);
			}
		return(result);
		}
	}
