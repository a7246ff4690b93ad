/*
 * Builds JSON text in a ByteBuffer2 and inserts commas through the needComma flag, which every
 * begin, end, name and value call updates. serialize takes a Vector of JsonField entries and sorts
 * them by path. For each entry, ensurePath closes the containers the previous path no longer
 * shares and opens the new ones, and the value is then written raw or quoted according to the
 * field's type. The stack of QuotedIdentifier segments is the open path that ensurePath and
 * serialize share: bracketed segments map to arrays and plain ones to objects. Everything is
 * wrapped in one root object and returned through toBytes.
 */
package GardeZa;

import java.util.Vector;

class JsonWriter4 extends LineConstants
{
	/**
	 * Set after a value or a closed container and cleared after an opening bracket or a name, so
	 * the next item knows whether it needs a separating comma.
	 */
	private boolean needComma;
	private ByteBuffer2 buffer;

	public JsonWriter4()
	{
		super();
		needComma = false;
		buffer = new ByteBuffer2();
	}

	public byte[] toBytes()
	{
		return StringUtil4.toBytes(buffer.getText());
	}

	public void beginObject()
	{
		if(needComma)
			buffer.appendChar(',');
		buffer.appendChar('{');
		needComma = false;
	}

	public void endObject()
	{
		buffer.appendChar('}');
		needComma = true;
	}

	public void beginArray()
	{
		if(needComma)
			buffer.appendChar(',');
		buffer.appendChar('[');
		needComma = false;
	}

	public void endArray()
	{
		buffer.appendChar(']');
		needComma = true;
	}

	/**
	 * Names and quoted values have quotes and backslashes escaped before they are written.
	 */
	public void writeName(String arg_value)
	{
		if(needComma)
			buffer.appendChar(',');
		needComma = false;
		buffer.appendChar('"');
		appendEscaped(arg_value);
		buffer.appendText("\":");
	}

	private void appendEscaped(String arg_value)
	{
		for(int i = 0; i < arg_value.length(); i++)
		{
			char c = arg_value.charAt(i);
			if(c == '"' || c == '\\')
				buffer.appendChar('\\');
			buffer.appendChar(c);
		}
	}

	public void writeValue(String arg_value)
	{
		writeRawValue(arg_value, true);
	}

	public void writeRawValue(String arg_value, boolean arg_quoted)
	{
		if(needComma)
			buffer.appendChar(',');
		if(arg_quoted)
			buffer.appendChar('"');
		if(arg_quoted)
			appendEscaped(arg_value);
		else
			buffer.appendText(arg_value);
		if(arg_quoted)
			buffer.appendChar('"');
		needComma = true;
	}

	public byte[] serialize(Vector arg_paths)
	{
		int index;
		byte[] result;
		Vector stack;
		JsonField field;
		QuotedIdentifier entry;
		beginObject();
		if(arg_paths.size() > 0)
		{
			// Sorting by path puts fields that share a prefix next to each other, so ensurePath
			// can keep their common containers open between them.
			sortFields(arg_paths);
			stack = new Vector();
			index = 0;
			while(index < arg_paths.size())
			{
				field = (JsonField)arg_paths.get(index);
				ensurePath(field.path, stack);
				// these value types are written without quotes
				switch(field.type)
				{
				case 0:
				case 1:
				case 3:
				case 4:
				case 5:
					writeRawValue(field.value, false);
					break;
				default:
					writeValue(field.value);
					break;
				}
				++index;
			}
			// Closes every container still open except the bottom entry, whose name sits directly
			// in the root object that endObject below closes.
			while(stack.size() > 1)
			{
				entry = (QuotedIdentifier)stack.get(stack.size() - 1);
				if(entry.isBracketed())
					endArray();
				else if(entry.isPlain())
					endObject();
				stack.removeElementAt(stack.size() - 1);
			}
		}
		endObject();
		result = toBytes();
		return result;
	}

	private void sortFields(Vector arg_result)
	{
		int last;
		int pass;
		boolean swapped;
		Object moved;
		if(arg_result == null || arg_result.size() <= 1)
			return;
		last = arg_result.size() - 1;
		pass = 0;
		// Each pass walks from the end toward pass and moves an item one place forward when its
		// path compares smaller. Only a strict less-than swaps, so equal paths keep their order,
		// and a pass with no swap ends the sort. String.compareTo is case-sensitive here, while
		// ensurePath matches segments ignoring case.
		while(pass < last)
		{
			swapped = false;
			for(int index = last; index > pass; --index)
				if(((JsonField)arg_result.get(index)).path.compareTo(((JsonField)arg_result.get(index - 1)).path) < 0)
				{
					moved = arg_result.get(index);
					arg_result.removeElementAt(index);
					arg_result.insertElementAt(moved, index - 1);
					swapped = true;
				}
			if(swapped == false)
				break;
			++pass;
		}
	}

	private void ensurePath(String arg_name, Vector arg_stack)
	{
		int count;
		int depth;
		String[] segments;
		QuotedIdentifier segment;
		if(StringUtil.isEmpty(arg_name))
			throw new ProtocolException(906, "Name cannot be empty.");
		// Removes the five-character prefix but keeps the slash after it, so /json/a/b continues
		// as /a/b.
		if(arg_name.toLowerCase().startsWith("/json/") || arg_name.equalsIgnoreCase("/json"))
			arg_name = arg_name.substring(5);
		segments = StringUtil4.split(arg_name, "/");
		// keep the leading part of the open path that matches the new name
		for(depth = 0; depth < arg_stack.size() && depth < segments.length && StringUtil.equalsIgnoreCase(segments[depth], ((QuotedIdentifier)arg_stack.get(depth)).getText()); ++depth);
		// Pops entries above the shared depth; the entry at index depth is removed without a close
		// because its container is the shared parent, which stays open. Example: stack a,b,c and
		// new path a/x give depth 1, popping c closes the object opened under b, and b is only
		// removed.
		while(arg_stack.size() > depth)
		{
			count = arg_stack.size();
			segment = (QuotedIdentifier)arg_stack.get(count - 1);
			if(count - depth > 1)
				if(segment.isBracketed())
					endArray();
				else if(segment.isPlain())
					endObject();
			arg_stack.removeElementAt(arg_stack.size() - 1);
		}
		count = 0;
		while(depth < segments.length)
		{
			segment = new QuotedIdentifier(segments[depth], segments.length > 1);
			if(segment.isBracketed())
				beginArray();
			else
			{
				// The first new segment writes only its name into the container already open;
				// every later one first opens an object under the previous name.
				if(count > 0)
					beginObject();
				writeName(segment.getText());
			}
			++count;
			arg_stack.add(segment);
			++depth;
		}
	}
}
