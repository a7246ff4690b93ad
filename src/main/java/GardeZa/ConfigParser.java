package GardeZa;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

abstract class ConfigParser
{
	abstract public ColumnDescriptor2[] getOptions();

	abstract public Vector toNodes(Object input);
	abstract public Object parse(DbSession input) throws Exception;

	/**
	 * Yields null for a missing value, which the typed getters below map to their default.
	 */
	protected Object getValue(DbSession input, int index) throws Exception
	{
		Object inVal = input.getObject(index);
		if (inVal == null)
			inVal = null;
		return inVal;
	}

	protected int getIntValue(DbSession input, int index, int defaultVal) throws Exception
	{
		Object val = getValue(input, index);
		if (val == null)
			return defaultVal;
		// Values are stored as strings; a non-string value here would throw ClassCastException.
		return StringUtil.toInt((String)val, defaultVal);
	}

	protected boolean getBooleanValue(DbSession input, int index, boolean defaultVal) throws Exception
	{
		Object val = getValue(input, index);
		if (val == null)
			return defaultVal;
		return StringUtil.toBoolean((String)val, defaultVal);
	}

	protected String getStringValue(DbSession input, int index, String defaultVal) throws Exception
	{
		Object val = getValue(input, index);
		if (val == null)
			return defaultVal;
		return (String)val;
	}

	/**
	 * Reads the name/value pairs of the /Root/Info elements; empty input gives null, not an empty
	 * table.
	 */
	protected Hashtable loadInfo(String info) 
	{
		if (!StringUtil.isEmpty(info))
		{
			NameAttributeHandler nameAttributeHandler = new NameAttributeHandler();
			nameAttributeHandler.setPath("/Root/Info");
			nameAttributeHandler.parse(info);
			return nameAttributeHandler.getNamedValues();
		}

		return null;
	}

	/**
	 * Inverse of loadInfo: one escaped <Info name="..."> element per entry, in Hashtable order;
	 * null in gives null out.
	 */
	protected String toXml(Hashtable ht)
	{
		if (ht != null)
		{
			StringBuilder node = new StringBuilder();
			node.append("<Root>");
				
			Enumeration en = ht.keys();
			while (en.hasMoreElements())
			{
				String name = (String)en.nextElement();
				String value = (String)ht.get(name);

				node.append("<Info name=\"").append(StringUtil.escapeXml(name)).append("\">");
				node.append(StringUtil.escapeXml(value));
				node.append("</Info>");
			}

			node.append("</Root>");

			return node.toString();
		}

		return null;
	}
}
