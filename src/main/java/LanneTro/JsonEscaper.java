package LanneTro;

class JsonEscaper
{
	/**
	 * Escapes quotes, backslashes, the slash and the named control characters. Other control
	 * characters pass through unchanged. Null is returned as null.
	 */
	public static String escape(String value)
	{
		if (value == null) return value;
		StringBuilder builder = new StringBuilder();
		for (int c = 0; c < value.length(); c++)
		{
			char appendC = value.charAt(c);
			if (appendC == (char) 34)
			{
				builder.append("\\\"");
			}
			else if (appendC == '\n')
			{
				builder.append("\\n");
			}
			else if (appendC == '\r')
			{
				builder.append("\\r");
			}
			else if (appendC == '\t')
			{
				builder.append("\\t");
			}
			else if (appendC == '\b')
			{
				builder.append("\\b");
			}
			else if (appendC == (char) 0x0c)
			{
				builder.append("\\f");
			}
			else if (appendC == '/')
			{
				builder.append("\\/");
			}
			else if (appendC == '\\')
			{
				builder.append("\\\\");
			}
			else
			{
				builder.append(appendC);
			}
		}
		return builder.toString();
	}
}
