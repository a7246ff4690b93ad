/*
 * A named tree node that holds a value, a list of string values and a stack of open blocks.
 * beginBlock pushes a PendingEntry and endBlock ends and pops it. While a block is open, the block
 * methods act on the top entry, and addValue keeps its value in the plain list only when exactly
 * one appendToBlock came since beginBlock.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class ElementNode
{
	private String name = "";
	private String value = "";
	private ArrayList<String> values= new ArrayList<String>();
	private Vector<PendingEntry> blockStack= new Vector<PendingEntry>();
	/**
	 * This is the index of the top of blockStack, or -1 when no block is open, and it stays at the
	 * stack size minus one.
	 */
	private int blockDepth= -1;
	private ElementNode parent = null;
	private Vector<ElementNode> children = new Vector<ElementNode>();
	private Hashtable<String, Integer> childIndex = new Hashtable<String, Integer>();

	/** number of values appended to the current block */
	int valueCount= 0;

	public ElementNode(String sName, String sValue)
	{
		this(sName, sValue, null);
	}

	public ElementNode(String sName, String sValue, String value)
	{
		this.name = sName;
		this.value = sValue;
		if (value != null)
			this.values.add(value);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getValueCount()
	{
		return values.size();
	}

	public ArrayList<String> getValues()
	{
		return values;
	}

	public void addValue(String v)
		throws ApiException2
	{
		if (blockDepth >= 0)
		{
			PendingEntry b= blockStack.get(blockDepth);

			b.addValue(v);

			// What results when there are multiple strings inside a block per the API documentation?
			if (valueCount == 1)
				values.add(v);
			else
				clearValues();
		}
		else
			values.add(v);
	}

	public void clearValues()
	{
		values.clear();
	}

	public String peekFirstValue()
	{
		if (blockDepth >= 0)
		{
			// Inside a block this reads the bottom entry at index 0, not the top one.
			return blockStack.get(0).toString();
		}
		else
			return values.get(0);
	}

	public ElementNode getParent() {
		return parent;
	}
	public void setParent(ElementNode parent) {
		this.parent = parent;
	}
	public Vector<ElementNode> getChildren() {
		return children;
	}
	public void addChild(ElementNode child) {
		children.add(child);
		// The index maps each name to 0 and is used only by hasChild, so two children with the
		// same name share one key.
		childIndex.put(child.getName(), 0);
	}
	public boolean hasChild(String name) {
		return childIndex.containsKey(name);
	}

	public boolean isInBlock()
	{
		return blockDepth >= 0;
	}

	public void beginBlock(String name, boolean isBlock)
	{
		blockStack.add(new PendingEntry(name, isBlock));
		blockDepth++;

		valueCount = 0;
	}

	public void endBlock()
		throws ApiException2
	{
		// These block methods need an open block; when blockDepth is -1, Vector.get throws
		// ArrayIndexOutOfBoundsException.
		PendingEntry b= blockStack.get(blockDepth);

		b.end();

		blockStack.remove(blockDepth);
		blockDepth--;
	}

	public void appendToBlock(String value)
		throws ApiException2
	{
		PendingEntry b= blockStack.get(blockDepth);

		b.append(value);

		valueCount++;
	}

	public void clearBlockValue()
		throws ApiException2
	{
		PendingEntry b= blockStack.get(blockDepth);

		b.clearValue();
	}

	public void setBlockAttribute(String name, String value)
		throws ApiException2
	{
		PendingEntry b= blockStack.get(blockDepth);

		b.setAttribute(name, value);
	}

	public void reset()
		throws ApiException2
	{
		name = "";
		value = "";
		values.clear();
		blockStack.clear();
		blockDepth = -1;
		parent = null;
		childIndex.clear();

		// Each child is reset recursively but stays in the children list, and valueCount is left
		// unchanged.
		for(ElementNode child : children)
		{
			child.reset();
		}
	}
}
