package LanneTro;

import java.util.Vector;

/**
 * Builds a JSON object from a list of fields (SerializedProperty), each with a path, a value and
 * a type code; needComma records whether the next item needs a separating comma.
 */
class JsonSerializer
{
	private boolean needComma = false;
	private StringBuffer buffer = new StringBuffer();

	public JsonSerializer()
	{
	}

	/**
	 * Sorts the fields by path so that fields sharing a prefix are written next to each other. For
	 * example, /a/b, /a/c and /d open "a" once and then close it before "d" is written.
	 */
	public byte[] serialize(Vector fields)
	{
		beginObject();
		if (fields.size() > 0)
		{
			sortFields(fields);
			Vector stack = new Vector();
			for (int index = 0; index < fields.size(); index++)
			{
				SerializedProperty field = (SerializedProperty) fields.get(index);
				ensurePath(field.path, stack);
				// these value types are written without quotes
				switch (field.type)
				{
				case 0:
				case 1:
				case 3:
				case 4:
				case 5:
					writeRawValue(field.value, false);
					break;
				default:
					writeRawValue(field.value, true);
					break;
				}
			}
			// Closes every container still open except the bottom one; the outer object is closed
			// by the endObject below.
			while (stack.size() > 1)
			{
				BracketSpec entry = (BracketSpec) stack.get(stack.size() - 1);
				if (entry.isBracketed())
					endArray();
				else if (entry.isPlain())
					endObject();
				stack.removeElementAt(stack.size() - 1);
			}
		}
		endObject();
		return TextCodec.encode(buffer.toString());
	}

	private void beginObject()
	{
		if (needComma)
			buffer.append(',');
		buffer.append('{');
		needComma = false;
	}

	private void endObject()
	{
		buffer.append('}');
		needComma = true;
	}

	private void beginArray()
	{
		if (needComma)
			buffer.append(',');
		buffer.append('[');
		needComma = false;
	}

	private void endArray()
	{
		buffer.append(']');
		needComma = true;
	}

	/**
	 * Names and quoted values have quotes and backslashes escaped before they are written.
	 */
	private void writeName(String name)
	{
		if (needComma)
			buffer.append(',');
		needComma = false;
		buffer.append('"');
		appendEscaped(name);
		buffer.append("\":");
	}

	private void appendEscaped(String text)
	{
		for (int index = 0; index < text.length(); index++)
		{
			char ch = text.charAt(index);
			if (ch == '"' || ch == '\\')
				buffer.append('\\');
			buffer.append(ch);
		}
	}

	private void writeRawValue(String value, boolean quoted)
	{
		if (needComma)
			buffer.append(',');
		if (quoted)
			buffer.append('"');
		if (quoted)
			appendEscaped(value);
		else
			buffer.append(value);
		if (quoted)
			buffer.append('"');
		needComma = true;
	}

	/**
	 * Stable bubble sort by path, so fields with equal paths keep their input order. It ends early
	 * once a pass makes no swap.
	 */
	private void sortFields(Vector fields)
	{
		if (fields == null || fields.size() <= 1)
			return;
		int last = fields.size() - 1;
		for (int pass = 0; pass < last; pass++)
		{
			boolean swapped = false;
			for (int index = last; index > pass; --index)
				if (((SerializedProperty) fields.get(index)).path.compareTo(((SerializedProperty) fields.get(index - 1)).path) < 0)
				{
					Object moved = fields.get(index);
					fields.removeElementAt(index);
					fields.insertElementAt(moved, index - 1);
					swapped = true;
				}
			if (!swapped)
				break;
		}
	}

	private void ensurePath(String name, Vector stack)
	{
		if (StringUtil5.isEmpty(name))
			throw new DriverException(906, "Name cannot be empty.");
		// A leading "/json" is dropped without regard to case, so "/json/a" and "/a" give the same
		// segments.
		if (name.toLowerCase().startsWith("/json/") || name.equalsIgnoreCase("/json"))
			name = name.substring(5);
		String[] segments = StringUtil5.split(name, "/", false);
		// keep the leading part of the open path that matches the new name
		int depth;
		for (depth = 0; depth < stack.size() && depth < segments.length && StringUtil5.equalsIgnoreCase(segments[depth], ((BracketSpec) stack.get(depth)).getText()); ++depth);
		while (stack.size() > depth)
		{
			int count = stack.size();
			BracketSpec segment = (BracketSpec) stack.get(count - 1);
			// The innermost segment left on the stack is a name whose value is already written, so
			// it only needs popping. Containers below it are closed.
			if (count - depth > 1)
				if (segment.isBracketed())
					endArray();
				else if (segment.isPlain())
					endObject();
			stack.removeElementAt(stack.size() - 1);
		}
		int count = 0;
		while (depth < segments.length)
		{
			// Only the first new segment at this level writes its name into the already-open
			// container. Each further segment first opens an object to hold its name.
			BracketSpec segment = new BracketSpec(segments[depth], segments.length > 1);
			if (segment.isBracketed())
				beginArray();
			else
			{
				if (count > 0)
					beginObject();
				writeName(segment.getText());
			}
			++count;
			stack.add(segment);
			++depth;
		}
	}
}
