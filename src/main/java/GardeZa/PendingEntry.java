package GardeZa;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * One open block of an ElementNode: its name, the text appended to it while it is open, the values
 * added inside it and its attributes. toString gives the appended text.
 */
class PendingEntry
{
	private String name = "";
	private boolean isBlock = false;
	private StringBuilder text = new StringBuilder();
	private ArrayList<String> values = new ArrayList<String>();
	private Hashtable<String, String> attributes = new Hashtable<String, String>();
	private boolean ended = false;

	public PendingEntry(String name, boolean isBlock)
	{
		this.name = name;
		this.isBlock = isBlock;
	}

	public void addValue(String v)
	{
		values.add(v);
	}

	public void append(String value)
	{
		text.append(value);
	}

	public void clearValue()
	{
		text.setLength(0);
	}

	public void setAttribute(String name, String value)
	{
		attributes.put(name, value);
	}

	/** Marks the block closed. */
	public void end()
	{
		ended = true;
	}

	@Override
	public String toString()
	{
		return text.toString();
	}
}
