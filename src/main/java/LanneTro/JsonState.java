package LanneTro;

import java.util.Vector;

/**
 * Collects the JSON text of arrays and objects that are read as one value: the aggregate of a
 * field (its key is the path the field started at) or of a flattened path. Entries nest: one
 * begun inside another is on top and is read first, and every array, object and value seen goes
 * into each open entry, so an outer entry keeps the text of the inner ones. An entry is complete
 * once the array or object it started with is closed again; reset drops it.
 */
public class JsonState
{
	// When false, no entry is begun and all values pass through one by one.
	private boolean aggregate = true;
	// Open entries, the outermost first.
	private Vector<Entry> entries = new Vector<Entry>();

	private static class Entry
	{
		String path;
		StringBuilder text = new StringBuilder();
		// One entry per open array ('[') or object ('{'), the outermost first.
		StringBuilder containers = new StringBuilder();
		// True when the open container already holds an item, so the next one needs a comma.
		boolean needComma = false;
		// True once the first array or object of the entry has been opened.
		boolean started = false;

		Entry(String path)
		{
			this.path = path;
		}

		/**
		 * Writes the comma and, inside an object, the quoted name that come before an item.
		 */
		void beginItem(String name)
		{
			if (containers.length() == 0)
				return;
			if (needComma)
				text.append(',');
			if (containers.charAt(containers.length() - 1) == '{')
				text.append('"').append(JsonEscaper.escape(name)).append("\":");
		}

		void open(char bracket, String name)
		{
			beginItem(name);
			text.append(bracket);
			containers.append(bracket);
			needComma = false;
			started = true;
		}

		void close(char bracket)
		{
			if (containers.length() == 0)
				return;
			text.append(bracket);
			containers.setLength(containers.length() - 1);
			needComma = true;
		}

		void value(String name, String value)
		{
			if (containers.length() == 0)
				return;
			beginItem(name);
			text.append(value);
			needComma = true;
		}
	}

	/**
	 * Turns the collecting of aggregates on or off; off, begin does nothing.
	 */
	public void setAggregate(boolean aggregate)
	{
		this.aggregate = aggregate;
	}

	public void setAutoFlag(boolean value)
	{
		setAggregate(value);
	}

	/**
	 * Begins an entry for the given path on top of the open ones; its first array or object comes
	 * with the next beginArray or beginObject.
	 */
	public void begin(String path)
	{
		if (aggregate)
			entries.add(new Entry(path));
	}

	public void pushName(String path)
	{
		begin(path);
	}

	/**
	 * True when no entry is open, so values pass through one by one.
	 */
	public boolean isEmpty()
	{
		return entries.size() == 0;
	}

	/**
	 * Number of open entries.
	 */
	public int size()
	{
		return entries.size();
	}

	/**
	 * The array or object starts in every open entry; name is the member it is the value of,
	 * written only where it sits inside an object.
	 */
	public void beginArray(String name)
	{
		for (int i = 0; i < entries.size(); i++)
			entries.get(i).open('[', name);
	}

	public void enterArray(String name)
	{
		beginArray(name);
	}

	public void beginObject(String name)
	{
		for (int i = 0; i < entries.size(); i++)
			entries.get(i).open('{', name);
	}

	public void enterObject(String name)
	{
		beginObject(name);
	}

	public void closeArray()
	{
		for (int i = 0; i < entries.size(); i++)
			entries.get(i).close(']');
	}

	public void executeAll()
	{
		closeArray();
	}

	public void closeObject()
	{
		for (int i = 0; i < entries.size(); i++)
			entries.get(i).close('}');
	}

	public void closeAll()
	{
		closeObject();
	}

	/**
	 * A scalar as written in the JSON text (a string keeps its quotes); name is its member name,
	 * written only inside an object.
	 */
	public void addValue(String name, String value)
	{
		for (int i = 0; i < entries.size(); i++)
			entries.get(i).value(name, value);
	}

	/**
	 * True when the top entry's first array or object is closed again.
	 */
	public boolean isComplete()
	{
		if (entries.size() == 0)
			return false;
		Entry top = entries.lastElement();
		return top.started && top.containers.length() == 0;
	}

	public boolean peekFlag()
	{
		return isComplete();
	}

	/**
	 * Path of the top entry.
	 */
	public String getPath()
	{
		return entries.lastElement().path;
	}

	public String peekText()
	{
		return getPath();
	}

	/**
	 * JSON text collected by the top entry.
	 */
	public String getValue()
	{
		return entries.lastElement().text.toString();
	}

	public String peekString()
	{
		return getValue();
	}

	/**
	 * Drops the top entry, so the one it was read inside goes on.
	 */
	public void reset()
	{
		if (entries.size() > 0)
			entries.removeElementAt(entries.size() - 1);
	}

	public void pop()
	{
		reset();
	}
}
