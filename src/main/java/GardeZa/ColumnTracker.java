package GardeZa;

import java.util.Vector;

/**
 * Collects the JSON text of arrays and objects that are read as one value: the aggregate of a
 * column (its key is the path the column started at) or of a flattened path. Columns nest: one
 * started inside another is on top and is read first, and every array, object and value seen
 * goes into each open column, so an outer column keeps the text of the inner ones. A column is
 * complete once the array or object it started with is closed again; reset drops it.
 */
public class ColumnTracker
{
	// When false, no column is started and all values pass through one by one.
	private boolean aggregate = true;
	// Open columns, the outermost first.
	private Vector<Column> columns = new Vector<Column>();

	private static class Column
	{
		String key;
		StringBuilder text = new StringBuilder();
		// One entry per open array ('[') or object ('{'), the outermost first.
		StringBuilder containers = new StringBuilder();
		// True when the open container already holds an item, so the next one needs a comma.
		boolean needComma = false;
		// True once the first array or object of the column has been opened.
		boolean started = false;

		Column(String key)
		{
			this.key = key;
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
				text.append('"').append(JsonEscaper.escapeJson(name)).append("\":");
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
	 * Turns the collecting of aggregates on or off; off, startColumn does nothing.
	 */
	public void setAggregate(boolean aggregate)
	{
		this.aggregate = aggregate;
	}

	public void setHeaderMode(boolean header)
	{
		setAggregate(header);
	}

	/**
	 * Starts a column for the given key on top of the open ones; its first array or object comes
	 * with the next beginArray or beginObject.
	 */
	public void startColumn(String key)
	{
		if (aggregate)
			columns.add(new Column(key));
	}

	public void setPath(String path)
	{
		startColumn(path);
	}

	/**
	 * True when no column is open, so values pass through one by one.
	 */
	public boolean isIdle()
	{
		return columns.size() == 0;
	}

	public boolean isPassThrough()
	{
		return isIdle();
	}

	/**
	 * Number of open columns.
	 */
	public int getDepth()
	{
		return columns.size();
	}

	/**
	 * The array or object starts in every open column; name is the member it is the value of,
	 * written only where it sits inside an object.
	 */
	public void beginArray(String name)
	{
		for (int i = 0; i < columns.size(); i++)
			columns.get(i).open('[', name);
	}

	public void beginObject(String name)
	{
		for (int i = 0; i < columns.size(); i++)
			columns.get(i).open('{', name);
	}

	public void endArray()
	{
		for (int i = 0; i < columns.size(); i++)
			columns.get(i).close(']');
	}

	public void endObject()
	{
		for (int i = 0; i < columns.size(); i++)
			columns.get(i).close('}');
	}

	/**
	 * A scalar as written in the JSON text (a string keeps its quotes); name is its member name,
	 * written only inside an object.
	 */
	public void addValue(String name, String value)
	{
		for (int i = 0; i < columns.size(); i++)
			columns.get(i).value(name, value);
	}

	/**
	 * True when the top column's first array or object is closed again.
	 */
	public boolean isComplete()
	{
		if (columns.size() == 0)
			return false;
		Column top = columns.lastElement();
		return top.started && top.containers.length() == 0;
	}

	/**
	 * Key of the top column.
	 */
	public String getColumnKey()
	{
		return columns.lastElement().key;
	}

	public String getPath()
	{
		return getColumnKey();
	}

	/**
	 * JSON text collected by the top column.
	 */
	public String getValues()
	{
		return columns.lastElement().text.toString();
	}

	public String getValue()
	{
		return getValues();
	}

	/**
	 * Drops the top column, so the one it was read inside goes on.
	 */
	public void reset()
	{
		if (columns.size() > 0)
			columns.removeElementAt(columns.size() - 1);
	}
}
