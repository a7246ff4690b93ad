package LanneTro;

import java.util.ArrayList;

/**
 * Reads the parts of an ALTER TABLE statement from the SQL tokenizer: the optional IF EXISTS,
 * the table name, column definitions and lists of column names.
 */
final class ExpressionParser
{
	private ExpressionParser()
	{
	}

	/**
	 * Takes an optional IF EXISTS; true when it was written.
	 */
	public static boolean parseIfExists(Request parser) throws Exception
	{
		if (!parser.getFirstResult().equals("IF"))
			return false;
		parser.getSecondResult();
		parser.update("EXISTS");
		return true;
	}

	/**
	 * Reads a name of up to three parts into catalog, schema and name, in that order; the parts
	 * not given are null, so "s.t" gives { null, "s", "t" }.
	 */
	public static String[] parseQualifiedName(Request parser, ParentContext dialect) throws Exception
	{
		ArrayList<String> parts = new ArrayList<String>();
		parts.add(readName(parser));
		while (skip(parser, "."))
			parts.add(readName(parser));
		if (parts.size() > 3)
			throw parser.computeError("A name has at most three parts: catalog, schema and name.");
		String[] result = new String[3];
		for (int i = 0; i < parts.size(); i++)
			result[3 - parts.size() + i] = parts.get(i);
		return result;
	}

	/**
	 * Reads one column definition: name type [(size [, scale])] [NOT NULL | NULL] [PRIMARY KEY]
	 * [UNIQUE] [AUTO_INCREMENT | AUTOINCREMENT | IDENTITY] [DEFAULT value]. The dialect may read
	 * it its own way first.
	 */
	public static ColumnSpec parseColumnDefinition(Request parser, ParentContext dialect) throws Exception
	{
		ColumnSpec column = dialect == null ? null : dialect.parseColumn(parser);
		if (column != null)
			return column;
		column = new ColumnSpec();
		column.name = readName(parser);
		column.typeName = readName(parser);
		if (skip(parser, "(")) {
			column.size = parser.getSecondResult().text;
			if (skip(parser, ","))
				column.scale = parser.getSecondResult().text;
			parser.update(")");
		}
		while (true) {
			if (skip(parser, "NOT")) {
				if (parser.getSecondResult().type != TokenType.Null)
					throw parser.computeError("Syntax error near [" + parser.getHexString() + "]. Expected [NULL].");
				column.nullable = false;
			} else if (parser.getFirstResult().type == TokenType.Null) {
				parser.getSecondResult();
				column.nullable = true;
			} else if (skip(parser, "PRIMARY")) {
				parser.update("KEY");
				column.primaryKey = true;
			} else if (skip(parser, "UNIQUE")) {
				column.unique = true;
			} else if (skip(parser, "AUTO_INCREMENT") || skip(parser, "AUTOINCREMENT") || skip(parser, "IDENTITY")) {
				column.autoIncrement = true;
				column.extra = "AutoIncrement";
			} else if (skip(parser, "DEFAULT")) {
				column.defaultValue = parser.getSecondResult().text;
			} else {
				break;
			}
		}
		return column;
	}

	/**
	 * Reads a parenthesised, comma-separated list of column definitions into the list.
	 */
	@SuppressWarnings("unchecked")
	public static void parseColumnDefinitions(Request parser, ExpressionList columns, ParentContext dialect) throws Exception
	{
		parser.update("(");
		do {
			columns.add(parseColumnDefinition(parser, dialect));
		} while (skip(parser, ","));
		parser.update(")");
	}

	/**
	 * Reads a comma-separated list of column names, each with an optional table qualifier.
	 */
	public static ExpressionList parseColumnList(Request parser, AbstractStatement statement) throws Exception
	{
		ExpressionList<QualifiedObject> columns = new ExpressionList<QualifiedObject>();
		do {
			String name = readName(parser);
			if (skip(parser, "."))
				columns.add(new ColumnRef4(new SqlIdentifier(name), readName(parser)));
			else
				columns.add(new ColumnRef4(name));
		} while (skip(parser, ","));
		return columns;
	}

	/**
	 * Whether the text is a query (starts with SELECT) rather than a name; text that cannot be
	 * read is no query.
	 */
	public static boolean isQueryText(String text)
	{
		if (text == null)
			return false;
		try {
			return new Request(text).getFirstResult().equals("SELECT");
		} catch (Exception e) {
			return false;
		}
	}

	/** Takes the next token when it is the keyword or symbol given. */
	private static boolean skip(Request parser, String keyword) throws Exception
	{
		SqlToken t = parser.getFirstResult();
		if (t.quoted || t.type == TokenType.Str || t.type == TokenType.Comment || !t.equals(keyword))
			return false;
		parser.getSecondResult();
		return true;
	}

	/** Takes a name: a word or a quoted name. */
	private static String readName(Request parser) throws Exception
	{
		SqlToken t = parser.getSecondResult();
		if (t == SqlToken.EMPTY)
			throw parser.computeError("Expected a name but statement ended prematurely.");
		if (t.type != TokenType.Identifier)
			throw parser.computeError("Syntax error near [" + t.text + "]. Expected a name.");
		return t.text;
	}
}
