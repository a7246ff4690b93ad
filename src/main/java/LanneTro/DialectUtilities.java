/*
 * Parses column definitions from a token parser and writes them back as CREATE TABLE text.
 * parseColumn resolves the column name through the context, parseDataType reads the type name and
 * any bracketed arguments, and a trailing PRIMARY marks a key. formatType and
 * buildColumnDefinition rebuild the text from a ColumnSpec.
 */
package LanneTro;

import java.util.ArrayList;

/**
 * Utility methods for dialects maintainers.
 */
final class DialectUtilities
{
	public static FunctionCall parseDataType(KeyedHasher p, String[] typeNames) throws Exception
	{
		SqlToken t1 = p.getSecondResult();
		String typeName = null;
		if (typeNames!=null)
		{
			SqlToken t2 = p.getFirstResult();
			String singleType = null;
			String doubleType = null;
			// Names with a space are compared with the two tokens joined by a space and end the
			// search on a match; one-word names keep the last match. With {"DOUBLE","DOUBLE
			// PRECISION"} and tokens DOUBLE PRECISION, the two-word name wins.
			for(int i = 0; i < typeNames.length; i++)
			{
				String name = typeNames[i];
				if (name.indexOf(" ")>0)
				{
					if (FunctionUtil.textEquals(name, t1.text + " " + t2.text))
					{
						doubleType = name;
                        		// getSecondResult is called once more, for the second word, only
                        		// when a two-word name matches.
                        		p.getSecondResult();
                        		break;
                    		}
				}
				else
				{
					if (FunctionUtil.textEquals(t1.text, name))
						singleType = name;
				}
			}
			if (doubleType != null || singleType != null)
				typeName = doubleType == null?singleType:doubleType;
		}
		else
			typeName = t1.text;
		if (typeName != null)
		{
			t1 = p.getFirstResult();
			ArrayList elements = new ArrayList();
			// Arguments are collected only after "("; commas are skipped and ")" ends the list, so
			// VARCHAR(10,2) gives ["10","2"].
			if (t1.equals("("))
			{
				p.getSecondResult();
				while(!p.isValid())
				{
					SqlToken t2 = p.getSecondResult();
					// A Null token before ")" throws the same error as an unknown type.
					if (t2.type == TokenType.Null)
						throw Messages2.create("DialectUtilities", "Invalid data type formatter.", new Object[0]);
					if (t2.equals(","))
						t2 = p.getSecondResult();
					if (t2.equals(")"))
						break;
					elements.add(t2.text);
				}
			}
			return new FunctionCall(typeName, (String[])elements.toArray(new String[elements.size()]));
		}
		throw Messages2.create("DialectUtilities", "Invalid data type formatter.", new Object[0]);
	}
	
	/**
	 * Returns formatted string of column type.
	 */
	public static String formatType(String name, String len, String precision)
	{
		// An empty len drops the precision too: ("DECIMAL","","2") gives DECIMAL, while
		// ("DECIMAL","10","2") gives DECIMAL(10,2).
		if (FunctionUtil.isNullOrEmpty(len))
			return name;
		if (FunctionUtil.isNullOrEmpty(precision))
			return name + "(" + len + ")";
		return name + "(" + len + "," + precision + ")";
	}
	
	/**
	 * Returns formatted column definition for CREATE TABLE statement.
	 * @param d Column specification.
	 * @param handler Database handler.
	 */
    public static String buildColumnDefinition(ColumnSpec d, DbConnection handler)
    {
        StringBuilder sb = new StringBuilder();
        // The text begins with a space, then the handler-quoted name, the formatted type and an
        // optional PRIMARY KEY.
        sb.append(" ").append(handler.quoteIdentifier(d.name));
        sb.append(" ").append(formatType(d.typeName, d.size, d.scale));
        if (d.primaryKey)
            sb.append(" PRIMARY KEY");
        return sb.toString();
    }
	
	/**
	 * Parses column definition.
	 * @param p Text parser.
	 * @param typeNames Recognized db type names.
	 * @param context Resolving context.
	 */
	public static ColumnSpec parseColumn(KeyedHasher p, String[] typeNames, ParentContext context) throws Exception
	{
		SqlToken t = p.getSecondResult();
		ColumnSpec column = new ColumnSpec();
		column.name = resolveName(t, context);
		FunctionCall dt = parseDataType(p, typeNames);
		column.typeName = dt.getName();
		// The first type argument becomes the size and the second the scale.
		if (dt.getArguments().length>=1)
            column.size = dt.getArguments()[0];
		if (dt.getArguments().length>=2)
            column.scale = dt.getArguments()[1];
		// A PRIMARY token after the type sets primaryKey, and updateText is then called with KEY
		// for the next word.
		if (p.getFirstResult().equals("PRIMARY"))
		{
			p.getSecondResult();
			p.updateText("KEY");
			column.primaryKey = true;
		}
		return column;
	}
	
	/**
	 * Extracts original name of column, table alias or variable.
	 */
	public static String resolveName(SqlToken name, ParentContext context) throws Exception
	{
        String localName = null;
        if (context!=null)
            localName = context.lookupName(name);
        // No context, or a null or empty lookup result, keeps the token's own text.
        if (FunctionUtil.isNullOrEmpty(localName))
            return name.text;
        return localName;
	}
	
	/**
	 * Returns quoted identifier.
	 */
	public static String quote(String name, DbConnection handler)
	{
		name = handler.quoteIdentifier(name);
		return name;
	}
}
