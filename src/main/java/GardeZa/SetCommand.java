package GardeZa;

import java.util.Vector;

/**
 * SET command
 * Holds the scope, name and value of each assignment in the statement.
 */
class SetCommand extends AbstractFieldNode
{
	/**
	 * Scope keywords that may precede a variable name
	 */
	private static String SCOPES[] = {"GLOBAL", "SESSION", "LOCAL"};

	private String scopes[];
	private String names2[];
	private String values[];
	private int count = 0;

	/**
	 * Create a parser for parsing SET command.
	 * An exception will be thrown if there are syntax errors.
	 * @param tokenizer token generator for parsing
	 * @param m name mapper
	 */
	public SetCommand(SqlTokenizer tokenizer, SqlTranslator m) throws Exception
	{
		// The tokenizer is switched to SET format and advanced before parsing; a statement that
		// yields no assignment is rejected as a syntax error.
		super(m);
		tokenizer.setFormat("SET");
		// SET itself is still to be taken; parse starts at the token after it.
		tokenizer.fetchPrevious();
		tokenizer.fetchPrevious();
		parse(tokenizer);
		if (count == 0)
			MessageBundle2.formatError("sqlSyntaxException", "Syntax error.", new Object[0]);
	}
	/**
	 * Empty instance, filled by clone()
	 */
	private SetCommand()
	{
		super(null);
	}
	/**
	 * Parse set command
	 */
	private void parse(SqlTokenizer t) throws Exception
	{
		// fetchPrevious is what moves forward to the next token here, while fetchNext only looks
		// at the following token.
		String s = t.getCurrent().text;
		if (s.equalsIgnoreCase("OPTION"))
			// option is just a noise word
			s = t.fetchPrevious().text;
		Vector L1 = new Vector();
		Vector L2 = new Vector();
		Vector L3 = new Vector();

		// look for multiple name value pairs
		while (!t.isReady())
	{
			int i;
			String obj = null, names = null, value = null;
			// The loop does not break, so a repeated scope keyword such as GLOBAL SESSION x is
			// consumed as well; the last one sets the scope.
			for (i = 0; i < SCOPES.length; i++)
				if (s.equalsIgnoreCase(SCOPES[i]))
			{
				// scope keyword; the variable name follows
				s = t.fetchPrevious().text;
				obj = SCOPES[i].toUpperCase();
			}
			boolean done = false;
			// The length checks keep a bare "@@" or "@" from becoming an empty name; such tokens
			// fall through to the plain-name branch.
			if (s.startsWith("@@") && s.length() > 2)
		{
				String s2 = s.substring(2);
				// the name may carry its scope as scope.name
				if (s2.contains("."))
			{
					// With more than one dot, only the first part is kept as the name and the
					// scope from a keyword stays in place; @@a.b.c gives name "a".
					String parts[] = s2.split("\\.");
					// override scope
					if (parts.length == 2)
				{
						obj = parts[0].toUpperCase();
						names = parts[1];
					} else
				{
						names = parts[0];
					}
				} else
			{
					names = s2;
				}
			} else if (s.startsWith("@") && s.length() > 1)
		{
				obj = "@";
				names = s.substring(1);
			} else if (s.equalsIgnoreCase("CHARACTER"))
		{
				// CHARACTER not followed by SET leaves names null, which the check below reports
				// as a syntax error.
				if (t.fetchPrevious().text.equalsIgnoreCase("SET"))
			{
					names = "CHARACTER SET";
					done = true;
					IdentifierParser.skipIgnored(this, t);
					value = t.fetchPrevious().text;
				}
			} else if (s.equalsIgnoreCase("NAMES"))
		{
				names = "NAMES";
				done = true;
				IdentifierParser.skipIgnored(this, t);
				s = t.fetchPrevious().text;
				// there is an optional COLLATE clause
				if (!t.isReady() && t.fetchNext().text.equalsIgnoreCase("COLLATE"))
			{
					t.fetchPrevious();
					IdentifierParser.skipIgnored(this, t);
					String s3 = t.fetchPrevious().text;
					// NAMES utf8 COLLATE bin is stored as the value "utf8.bin".
					value = s + "." + s3;
				} else
			{
					value = s;
				}
			} else if (s.equalsIgnoreCase("TRANSACTION"))
		{
				names = "TRANSACTION";
				value = "";
				done = true;
				// Everything after TRANSACTION is consumed, so it must be the last item of the
				// statement.
				while (!t.isReady())
					t.fetchPrevious();
			} else if (s.equalsIgnoreCase("ONE_SHOT"))
		{
				// ONE_SHOT takes no value
				done = true;
			} else
			{
				// plain variable name
				names = s;
			}
			if (!done)
		{
				IdentifierParser.skipIgnored(this, t);
				s = t.fetchPrevious().text; // hopefully, symbol "="
				if (s == null)
					MessageBundle2.formatError("sqlSyntaxException", "Syntax error.", new Object[0]);
				// Every item not handled above needs the form name = value.
				if (!s.equals("="))
					MessageBundle2.formatError("sqlSyntaxException", "Syntax error.", new Object[0]);
				IdentifierParser.skipIgnored(this, t);
				value = t.fetchPrevious().text;
			}
			// validate data
			if (names == null || value == null)
				MessageBundle2.formatError("sqlSyntaxException", "Syntax error.", new Object[0]);
			L1.add(obj);
			L2.add(names);
			L3.add(value);
			if (t.isReady())
				break;
			// there are comma separated continuation items
			IdentifierParser.skipIgnored(this, t);
			// The list separator is only looked at; it is consumed below only when it is a comma.
			s = t.fetchNext().text;
			// only a comma continues the list
			if (!s.equals(","))
				break;
			t.fetchPrevious();
			IdentifierParser.skipIgnored(this, t);
			s = t.fetchPrevious().text;
		}
		// The three arrays run in parallel: index k holds one assignment, and its scope may be
		// null.
		count = L1.size();
		scopes = new String[count];
		names2 = new String[count];
		values = new String[count];
		for (int k = 0; k < count; k++)
	{
			scopes[k] = (String) L1.get(k);
			names2[k] = (String) L2.get(k);
			values[k] = (String) L3.get(k);
		}
	}
	/**
	 * Clone this object; the parsed arrays are shared.
	 */
	@Override
	public Object clone()
	{
		SetCommand obj = new SetCommand();
		obj.copyFrom(this);
		return obj;
	}
	@Override
	protected void copyFrom(Statement2 p)
	{
		super.copyFrom(p);
		SetCommand p2 = (SetCommand) p;
		// The arrays are shared, not copied, so the clone and the original see the same parsed
		// data.
		scopes = p2.scopes;
		names2 = p2.names2;
		values = p2.values;
		count = p2.count;
	}
	/**
	 * A SET command has no child nodes to visit.
	 */
	@Override
	public void visit(ExpressionVisitor v) throws Exception
	{
	}
	public int size()
	{
		return count;
	}
	public String getScope(int i)
	{
		return scopes[i];
	}
	public String getName(int i)
	{
		return names2[i];
	}
	public String getValue(int i)
	{
		return values[i];
	}
}
