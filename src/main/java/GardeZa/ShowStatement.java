package GardeZa;

/**
 * SHOW statement of the MySQL remoting server: what is shown (getKind), the FULL, GLOBAL or
 * SESSION modifier (getType), the table it is about (getDisplayName), the database named by
 * FROM or IN (getDatabaseName) and the LIKE pattern or WHERE condition that filters the rows
 * (getFilter).
 */
class ShowStatement extends AbstractFieldNode
{
	public static final int UNKNOWN = 0;
	public static final int CHARACTER_SET = 2;
	public static final int COLLATION = 3;
	public static final int COLUMNS = 4;
	public static final int CREATE_TABLE = 8;
	public static final int DATABASES = 10;
	public static final int PROCESSLIST = 15;
	public static final int INDEX = 17;
	public static final int STATUS = 25;
	public static final int TABLES = 32;
	public static final int TABLE_STATUS = 33;
	public static final int TRIGGERS = 34;
	public static final int VARIABLES = 35;
	public static final int WARNINGS = 36;

	private int kind = UNKNOWN;
	private String type;
	private String databaseName;
	private BaseExpression target;

	public ShowStatement(StatefulParser parser, SqlTranslator factory) throws Exception
	{
		super(factory);
		// The statement parser may have taken SHOW already.
		if (!parser.getCurrent().equals("SHOW"))
			parser.fetchPrevious();

		Token t = parser.fetchPrevious();
		while (t.equals("FULL") || t.equals("GLOBAL") || t.equals("SESSION") || t.equals("LOCAL"))
		{
			type = t.text.toUpperCase();
			t = parser.fetchPrevious();
		}

		if (t.equals("CHARACTER"))
		{
			parser.fetchPrevious(); // SET
			kind = CHARACTER_SET;
		}
		else if (t.equals("CHARSET"))
			kind = CHARACTER_SET;
		else if (t.equals("COLLATION"))
			kind = COLLATION;
		else if (t.equals("COLUMNS") || t.equals("FIELDS"))
		{
			kind = COLUMNS;
			readTable(parser);
		}
		else if (t.equals("CREATE"))
		{
			Token what = parser.fetchPrevious();
			if (!what.equals("TABLE"))
				throw parser.createError("Syntax error near [" + what.text + "]. Unsupported statement.");
			kind = CREATE_TABLE;
			setFieldSpec(new TableRef(readName(parser)));
		}
		else if (t.equals("DATABASES") || t.equals("SCHEMAS"))
			kind = DATABASES;
		else if (t.equals("PROCESSLIST"))
			kind = PROCESSLIST;
		else if (t.equals("INDEX") || t.equals("INDEXES") || t.equals("KEYS"))
		{
			kind = INDEX;
			readTable(parser);
		}
		else if (t.equals("STATUS"))
			kind = STATUS;
		else if (t.equals("TABLES"))
			kind = TABLES;
		else if (t.equals("TABLE"))
		{
			parser.fetchPrevious(); // STATUS
			kind = TABLE_STATUS;
		}
		else if (t.equals("TRIGGERS"))
			kind = TRIGGERS;
		else if (t.equals("VARIABLES"))
			kind = VARIABLES;
		else if (t.equals("WARNINGS"))
			kind = WARNINGS;
		else
			throw parser.createError("Syntax error near [" + t.text + "]. Unsupported statement.");

		Token next = parser.fetchNext();
		if (next.equals("FROM") || next.equals("IN"))
		{
			parser.fetchPrevious();
			databaseName = readName(parser);
			next = parser.fetchNext();
		}
		if (next.equals("LIKE"))
		{
			parser.fetchPrevious();
			Token pattern = parser.fetchPrevious();
			target = new ComparisonExpression(null, CompareOperator.LIKE, new CellReference(DataType.STRING, pattern.value != null ? pattern.value : pattern.text));
		}
		else if (next.equals("WHERE"))
		{
			parser.fetchPrevious();
			target = SourceUtil.parseCondition(parser, this);
		}
		IdentifierParser.finishStatement(this, parser);
	}

	/**
	 * Empty instance, filled by clone().
	 */
	private ShowStatement()
	{
		super(null);
	}

	/** FROM or IN and the table, which may be written database.table. */
	private void readTable(StatefulParser parser) throws Exception
	{
		Token from = parser.fetchPrevious();
		if (!from.equals("FROM") && !from.equals("IN"))
			throw parser.createError("Syntax error near [" + from.text + "]. Unsupported statement.");
		setFieldSpec(new TableRef(readName(parser)));
	}

	/** A name, of which only the last part is kept when it is written database.name. */
	private String readName(StatefulParser parser) throws Exception
	{
		Token t = parser.fetchPrevious();
		String name = t.value != null ? t.value : t.text;
		while (parser.fetchNext().equals("."))
		{
			parser.fetchPrevious();
			if (databaseName == null)
				databaseName = name;
			t = parser.fetchPrevious();
			name = t.value != null ? t.value : t.text;
		}
		return name;
	}

	public int getKind()
	{
		return kind;
	}

	public String getType()
	{
		return type;
	}

	public String getDatabaseName()
	{
		return databaseName;
	}

	@Override
	public BaseExpression getFilter()
	{
		return target;
	}

	@Override
	public void visit(ExpressionVisitor visitor) throws Exception
	{
		// The filter is matched against the rows the server builds itself.
	}

	@Override
	public Object clone()
	{
		ShowStatement c = new ShowStatement();
		c.copyFrom(this);
		return c;
	}

	@Override
	protected void copyFrom(AbstractFieldNode src)
	{
		super.copyFrom(src);
		ShowStatement from = (ShowStatement) src;
		this.kind = from.kind;
		this.type = from.type;
		this.databaseName = from.databaseName;
		this.target = from.target;
	}
}
