package GardeZa;

import java.util.Vector;

/**
 * Tracks nested containers on a stack, each with a state and a member count, for writing JSON.
 */
class JsonWriter
{
	private Vector stack = new Vector();
	private StringBuilder buffer = new StringBuilder();
	private PairInfo current = null;
	private int rootValue = 0;

	public void push(int third)
	{
		// Only states 0 and 1 open a container; any other value is ignored and the stack is left
		// unchanged.
		if (third == 0 || third == 1)
		{
			stack.add(new PairInfo(third));
			current = (PairInfo)stack.get(stack.size() - 1);
		}
	}

	public void pop()
	{
		if (stack.size() > 0)
		{
			stack.removeElementAt(stack.size() - 1);
			// After popping the outermost container the root state becomes 4.
			current = (stack.size() > 0) ? (PairInfo)stack.get(stack.size() - 1) : null;
			if (current == null)
				rootValue = 4;
		}
	}

	public void increment()
	{
		// Needs an open container; with an empty stack current is null and this throws.
		current.second++;
	}

	public int getCount()
	{
		return current.second;
	}

	public boolean hasContainer()
	{
		return current != null;
	}

	public void reset()
	{
		stack.clear();
		current = null;
		rootValue = 0;
	}

	public int getState()
	{
		if (current == null)
			return rootValue;
		return current.third;
	}

	public void setState(int third)
	{
		if (current != null)
			current.third = third;
		else
			rootValue = third;
	}

	public String formatNumber(String number)
	{
		buffer.setLength(0);
		ByteBuffer2 dn = new ByteBuffer2();
		dn.append(number);

		dn.trim();
		// An input that is empty or only whitespace is returned as it is after trimming.
		if (dn.length() == 0)
			return dn.getText();

		boolean neg = false;
		boolean zeros = true;
		int i = 0;
		// skip the sign and leading zeros, keeping one zero before a fraction or exponent
		scan:
		for (; i < dn.length() && zeros; i++)
			switch (dn.charAt(i))
			{
			case '-':
				neg = true;
				break;
			case '0':
				break;
			default:
				zeros = false;
				// Steps back one place so the zero before ".5" or "e3" is kept: "-00.5" gives
				// "-0.5".
				if (dn.charAt(i) == '.' || dn.charAt(i) == 'e' || dn.charAt(i) == 'E')
					i--;
				// Only a leading '.' or 'e' drives i to -1; clamping keeps substring in range.
				if (i < 0)
					i = 0;
				break scan;
			}

		// All zeros or signs, such as "-000", print as "0" with the sign dropped.
		if (zeros)
		{
			buffer.append("0");
		}
		else
		{
			if (neg)
				buffer.append('-');
			buffer.append(dn.substring(i));
		}

		return buffer.toString();
	}

	public String escapeString(String s)
	{
		buffer.setLength(0);
		String H = "0123456789ABCDEF";

		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);

			// Quote, backslash and slash each get a backslash in front.
			if (c == '"' || c == '\\' || c == '/')
				buffer.append('\\');

			if (c == '\b')
				buffer.append("\\b");
			else if (c == '\f')
				buffer.append("\\f");
			else if (c == '\n')
				buffer.append("\\n");
			else if (c == '\r')
				buffer.append("\\r");
			else if (c == '\t')
				buffer.append("\\t");
			else if ((c & 0xffff) >= 0x20 && ((c & 0xffff) <= 0x7e || (c & 0xffff) >= 0xff))
				buffer.append(c);
			else
			{
				buffer.append("\\u00");
				buffer.append(H.charAt((c & 0xff) >> 4));
				buffer.append(H.charAt((c & 0x0f)));
			}
		}
		return buffer.toString();
	}

}
