/*
 * Tracks namespace state for one element: its id, a name list and a value list that an Element
 * fills, and a duplicate-free list of namespaces marked as used. Lookups in the used list compare
 * text through TextBuffer3.equalsText, and reset empties everything.
 */
package LanneTro;

class NamespaceState
{
	private int elementId;

	private StringList2 elementNs = new StringList2();;

	private StringList2 declaredNs = new StringList2();;

	private StringList2 usedNs = new StringList2();

	public NamespaceState()
	{
		reset();
	}

	public void reset()
	{
		this.usedNs.clear();
		// -1 means no element has been assigned.
		this.elementId = -1;
		this.elementNs.clear();
		this.declaredNs.clear();
	}

	public int getElementId()
	{
		return this.elementId;
	}

	public void setElementId(int value)
	{
		this.elementId = value;
	}

	/**
	 * Adds the namespaces the element declares to this state's lists.
	 */
	public void copyDeclaredTo(Element target)
	{
		target.getNamespaceNames(this.elementNs);
		target.mergeNamespaceValues(this.declaredNs);
	}

	public boolean isDeclared(String ns, TextBuffer3 TmpBuf)
	{
		// Searches the name and value lists together through Element.findNamespace, passing TmpBuf
		// along.
		return Element.findNamespace(this.elementNs, this.declaredNs, ns, TmpBuf);
	}

	public boolean isUsed(String ns)
	{
		TextBuffer3 TmpBuf = new TextBuffer3();
		TmpBuf.setText(ns);
		for (int i = 0; i < this.usedNs.size(); i++)
		{
			if (TmpBuf.equalsText(this.usedNs.get(i)))
			{
				return true;
			}
		}
		return false;
	}

	public int usedCount()
	{
		return this.usedNs.size();
	}

	public void addUsed(String ns)
	{
		// Keeps usedNs free of duplicates, so usedCount counts distinct entries.
		if (!isUsed(ns))
		{
			this.usedNs.add(ns);
		}
	}

	public void removeUsed(String ns)
	{
		TextBuffer3 TmpBuf = new TextBuffer3();
		TmpBuf.setText(ns);
		// Since addUsed admits no duplicates, at most one entry can match, and the scan stops
		// there.
		for (int i = this.usedNs.size() - 1; i >= 0; i--)
		{
			if (TmpBuf.equalsText(this.usedNs.get(i)))
			{
				this.usedNs.remove(i);
				break;
			}
		}
	}

	public void copyUsedTo(StringList2 list)
	{
		// The target list is cleared first, so it ends as a copy of the used list.
		list.clear();
		for (int i = 0; i < this.usedNs.size(); i++)
		{
			list.add(this.usedNs.get(i));
		}
	}

	@Override
	public String toString()
	{
		TextBuffer3 temp = new TextBuffer3();
		temp.setText("XmlElementId:");
		temp.append(this.elementId + "");
		temp.append(" UsedNS:");
		temp.append(this.usedNs.toString());
		temp.append(" EleNS:");
		temp.append(this.elementNs.toString());
		return temp.toString();
	}
}
