package LanneTro;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads whole statements: picks the statement node from the leading keyword, keeps the statements
 * already parsed so that a repeated text is not read again, and reads the clauses, names and
 * values the statement nodes share. Reading a clause leaves the tokenizer after it.
 */
public final class MetadataBinder
{
	/** The number of parsed statements kept. */
	private static final int CACHE_SIZE = 100;

	// Parsed statements by text; each entry holds the dialect and the statement.
	private static final Map<String, Object[]> cache = new LinkedHashMap<String, Object[]>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Object[]> eldest) {
			return size() > CACHE_SIZE;
		}
	};

	private static final String[] KEYWORDS = { "FROM", "WHERE", "GROUP", "HAVING", "ORDER", "LIMIT",
			"OFFSET", "ON", "JOIN", "INNER", "LEFT", "RIGHT", "FULL", "CROSS", "NATURAL", "OUTER",
			"UNION", "ASC", "DESC", "AND", "OR", "NOT", "INTO", "VALUES", "SET", "ROWS", "ROW", "FOR" };

	private MetadataBinder()
	{
	}

	/**
	 * A copy of the statement parsed before from the same text with the same dialect, or null
	 * when the text has to be parsed.
	 */
	public static SqlStatement lookupParsed(String sql, ParentContext dialect)
	{
		Object[] entry;
		synchronized (cache) {
			entry = cache.get(sql);
		}
		if (entry == null || entry[0] != dialect)
			return null;
		return (SqlStatement) ((SqlStatement) entry[1]).clone();
	}

	/**
	 * Parses the next statement of the tokenizer and leaves the tokenizer after it. A statement
	 * that cannot be read comes back with its error set, and the tokenizer is left at the next
	 * delimiter. Where no statement stands, at the end or at a delimiter, the result is null.
	 */
	public static SqlStatement parseNext(KeyedHasher parser, ParentContext dialect)
	{
		String sql = parser.getBase64String();
		int start = 0;
		try {
			skipComments(parser);
			start = parser.getSize();
			SqlToken first = parser.getFirstResult();
			if (parser.isValid() || first.isDelimiter())
				return null;
			AbstractStatement statement = parseStatement(parser, dialect);
			skipComments(parser);
			int end = parser.getSize();
			String text = sql.substring(start, end).trim();
			if (text.endsWith(";"))
				text = text.substring(0, text.length() - 1).trim();
			SqlStatement parsed = new SqlStatement(text, statement, new SqlStatement(statement).getType());
			if (text.equals(sql.trim())) {
				synchronized (cache) {
					cache.put(sql, new Object[] { dialect, parsed.clone() });
				}
			}
			return parsed;
		} catch (Exception e) {
			int end = sql.indexOf(';', start);
			end = end < 0 ? sql.length() : end;
			parser.setSize(end);
			SqlStatement failed = new SqlStatement(sql.substring(Math.min(start, end), end).trim(), null, CommandType.UNKNOWN);
			failed.error = e;
			return failed;
		}
	}

	/** Builds the statement node that the leading keyword names; the node takes the keyword. */
	private static AbstractStatement parseStatement(KeyedHasher parser, ParentContext dialect) throws Exception
	{
		SqlToken t = parser.getFirstResult();
		AbstractStatement statement;
		if (dialect != null) {
			// The dialect may read the statement itself; when it does not, reading starts again.
			int start = parser.getSize();
			statement = dialect.createCommand(parser);
			if (statement != null) {
				statement.setKeyword(t.text.toUpperCase());
				return statement;
			}
			parser.setSize(start);
		}
		if (t.equals("SELECT")) {
			statement = parseSelect(parser, dialect);
			checkEnd(statement, parser);
		} else if (t.equals("INSERT"))
			statement = new InsertStatement2(parser, dialect);
		else if (t.equals("UPDATE"))
			statement = new UpdateStatement(parser, dialect);
		else if (t.equals("DELETE"))
			statement = new DeleteStatement(parser, dialect);
		else if (t.equals("CREATE"))
			statement = new CreateTableStatement2(parser, dialect);
		else if (t.equals("DROP"))
			statement = new CreateTableStatement(parser, dialect);
		else if (t.equals("SET"))
			statement = new SetCommand(parser, dialect);
		else if (t.equals("USE"))
			statement = new UseCommand(parser, dialect);
		else if (t.equals("KILL"))
			statement = new QueryRequest(parser, dialect);
		else if (t.equals("COMMIT"))
			statement = new CommitStatement(parser, dialect);
		else if (t.equals("CALL"))
			statement = parseCall(parser, dialect);
		else if (t.equals("EXEC") || t.equals("EXECUTE"))
			statement = new StoredProcedureCall(parser, dialect);
		else
			throw parser.computeError("Syntax error near [" + t.text + "]. Unsupported statement.");
		statement.setKeyword(t.text.toUpperCase());
		return statement;
	}

	/** Reads CALL name [( value, ... )] and the end of the statement. */
	private static StoredProcedureCall2 parseCall(KeyedHasher parser, ParentContext dialect) throws Exception
	{
		parser.update("CALL");
		String[] name = parseObjectName(parser, dialect);
		ExpressionList<QualifiedObject> parameters = new ExpressionList<QualifiedObject>();
		StoredProcedureCall2 call = new StoredProcedureCall2(new SqlIdentifier(name[0], name[1], name[2], name[2]), parameters, dialect);
		if (skip(parser, "(") && !skip(parser, ")")) {
			do {
				parameters.add(new ColumnRef2("@" + (parameters.size() + 1), parseValue(parser, call)));
			} while (skip(parser, ","));
			parser.update(")");
		}
		checkEnd(call, parser);
		return call;
	}

	/** Steps past the comments that stand before the next token. */
	private static void skipComments(KeyedHasher parser) throws Exception
	{
		while (parser.getFirstResult().type == TokenType.Comment)
			parser.getSecondResult();
	}

	public static void collectComments(SetCommand statement, KeyedHasher parser) throws Exception { skipComments(parser); }

	/** The statement must end here: at the end of the text or at a delimiter, which is taken. */
	public static void checkEnd(AbstractStatement statement, KeyedHasher parser) throws Exception
	{
		skipComments(parser);
		SqlToken t = parser.getFirstResult();
		if (parser.isValid())
			return;
		if (!t.isDelimiter())
			throw parser.computeError("Syntax error near [" + t.text + "]. Expected end of statement.");
		parser.getSecondResult();
	}

	public static void bindInsert(InsertStatement statement, KeyedHasher parser) throws Exception { checkEnd(statement, parser); }

	public static void bindSource(UseCommand statement, KeyedHasher parser) throws Exception { skipComments(parser); }

	public static void bind(AbstractStatement statement, KeyedHasher parser) throws Exception { checkEnd(statement, parser); }

	/**
	 * Reads a dotted name from the next tokens, such as catalog.schema.table; each part is the
	 * token's text, so brackets and quotes are removed. Returns the parts read.
	 */
	public static String[] parseIdentifier(KeyedHasher parser) throws Exception
	{
		ArrayList<String> parts = new ArrayList<String>();
		parts.add(readName(parser));
		while (skip(parser, "."))
			parts.add(readName(parser));
		return parts.toArray(new String[parts.size()]);
	}

	public static String[] splitName(KeyedHasher parser) throws Exception { return parseIdentifier(parser); }

	public static String[] split(KeyedHasher parser) throws Exception { return parseIdentifier(parser); }

	public static String[] resolveNameParts(KeyedHasher parser) throws Exception { return parseIdentifier(parser); }

	/**
	 * Reads a name of up to three parts into catalog, schema and name, in that order; the parts
	 * not given are null, so "s.t" gives { null, "s", "t" }.
	 */
	public static String[] parseObjectName(KeyedHasher parser, ParentContext dialect) throws Exception
	{
		String[] parts = parseIdentifier(parser);
		if (parts.length > 3)
			throw parser.computeError("A name has at most three parts: catalog, schema and name.");
		String[] result = new String[3];
		System.arraycopy(parts, 0, result, 3 - parts.length, parts.length);
		return result;
	}

	public static String[] parseQualifiedName(KeyedHasher parser, ParentContext dialect) throws Exception { return parseObjectName(parser, dialect); }

	public static String[] splitQualifiedName(KeyedHasher parser, ParentContext dialect) throws Exception { return parseObjectName(parser, dialect); }

	public static String[] splitTableName(KeyedHasher parser, ParentContext dialect) throws Exception { return parseObjectName(parser, dialect); }

	public static String[] parseNames(KeyedHasher parser, ParentContext dialect) throws Exception { return parseObjectName(parser, dialect); }

	public static String[] parse(KeyedHasher parser) throws Exception { return parseObjectName(parser, null); }

	/** A name that needs no quoting: a letter or '_' first, then letters, digits, '_', '$' or '#'. */
	public static boolean isIdentifier(String name)
	{
		if (name == null || name.length() == 0)
			return false;
		char c = name.charAt(0);
		if (!Character.isLetter(c) && c != '_')
			return false;
		for (int i = 1; i < name.length(); i++) {
			c = name.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_' && c != '$' && c != '#')
				return false;
		}
		return true;
	}

	/** True when a column of the list is an aggregate call. */
	public static boolean containsAggregate(ExpressionList<ColumnRef3> columns)
	{
		for (Object column : columns)
			if (QueryNormalizer.isAggregateExpression((AbstractValue) column))
				return true;
		return false;
	}

	/** A parameter is a value that carries a name, as "@name" or "?". */
	public static boolean isParameter(AbstractValue value)
	{
		return value instanceof ResourceBinding && ((ResourceBinding) value).getPrefix() != null;
	}

	public static boolean isParameter(Expression value) { return isParameter((AbstractValue) value); }

	/** The texts of all the tokens left, comments and delimiters aside. */
	public static String[] tokenize(KeyedHasher parser) throws Exception
	{
		ArrayList<String> tokens = new ArrayList<String>();
		while (!parser.isValid()) {
			SqlToken t = parser.getSecondResult();
			if (t.type != TokenType.Comment && !t.isDelimiter())
				tokens.add(t.text);
		}
		return tokens.toArray(new String[tokens.size()]);
	}

	/** A bound value whose type is not known yet, such as a parameter given no value type. */
	public static boolean isUntyped(AbstractValue value)
	{
		return value instanceof ResourceBinding && ((ResourceBinding) value).getType().getType() == DataType2.UNKNOWN;
	}

	/** Adds the joins hanging from a table, in order, to the list. */
	public static void collectJoins(ExpressionList<Constraint> joins, SqlIdentifier table)
	{
		for (SqlIdentifier t = table; t != null && t.getJoin() != null; t = t.getJoin().getTable())
			joins.add(t.getJoin());
	}

	/** True when the next token starts a SELECT. */
	public static boolean isSelect(KeyedHasher parser) throws Exception
	{
		return parser.getFirstResult().equals("SELECT");
	}

	/**
	 * Reads a comma-separated list of column names, up to the closing parenthesis. The columns
	 * are ColumnRef4, which the statements keep as QualifiedObject or as ColumnRef3.
	 */
	public static ExpressionList parseColumnList(KeyedHasher parser, AbstractStatement statement) throws Exception
	{
		ExpressionList<ColumnRef4> columns = new ExpressionList<ColumnRef4>();
		do {
			String[] name = parseIdentifier(parser);
			String column = name[name.length - 1];
			columns.add(name.length == 1 ? new ColumnRef4(column) : new ColumnRef4(new SqlIdentifier(name[name.length - 2]), column));
		} while (skip(parser, ","));
		return columns;
	}

	/**
	 * Reads the column definitions of CREATE TABLE into the list: ( name type [(size [, scale])]
	 * [NOT NULL | NULL] [PRIMARY KEY] [UNIQUE] [AUTO_INCREMENT | AUTOINCREMENT | IDENTITY]
	 * [DEFAULT value], ... ). The dialect may read a definition its own way first.
	 */
	public static void parseColumns(KeyedHasher parser, ExpressionList<ColumnSpec> columns, ParentContext dialect) throws Exception
	{
		parser.update("(");
		do {
			ColumnSpec column = dialect == null ? null : dialect.parseColumnDefinition(parser);
			if (column == null) {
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
						if (column.defaultValue.equals("-") && parser.getFirstResult().type == TokenType.Number)
							column.defaultValue += parser.getSecondResult().text;
					} else {
						break;
					}
				}
			}
			columns.add(column);
		} while (skip(parser, ","));
		parser.update(")");
	}

	/**
	 * Reads one SELECT up to its HAVING clause: SELECT [DISTINCT] [TOP n] columns [FROM table
	 * [[AS] alias] [joins]] [WHERE condition] [GROUP BY items [HAVING condition]].
	 */
	private static GroupedQuery parseQuery(KeyedHasher parser, ParentContext dialect) throws Exception
	{
		parser.update("SELECT");
		GroupedQuery query = new GroupedQuery(dialect);
		if (skip(parser, "DISTINCT"))
			query.setDistinct(true);
		if (skip(parser, "TOP"))
			query.setLimit(parsePrimary(parser, query));
		ExpressionList<QualifiedObject> columns = new ExpressionList<QualifiedObject>();
		do {
			columns.add(parseColumn(parser, query));
		} while (skip(parser, ","));
		query.setSelectColumns(columns);
		if (skip(parser, "FROM"))
			parseFrom(query, parser);
		query.setWhere(parseWhere(parser, query));
		if (skip(parser, "GROUP")) {
			parser.update("BY");
			ExpressionList<AbstractValue> groups = new ExpressionList<AbstractValue>();
			do {
				groups.add(parseValue(parser, query));
			} while (skip(parser, ","));
			query.setGroupBy(groups, false);
			if (skip(parser, "HAVING"))
				query.setHaving(parseCondition(parser, query));
		}
		return query;
	}

	/**
	 * Reads a SELECT statement: one or more SELECTs joined by UNION [ALL], then [ORDER BY items
	 * [ASC | DESC]] [LIMIT n [OFFSET m]] [OFFSET m]. Each UNION chains the queries read so far with
	 * the next one, as ChainedSource holds them; the ORDER BY and the limits after the last query
	 * are the whole chain's.
	 */
	public static AbstractSelectQuery parseSelect(KeyedHasher parser, ParentContext dialect) throws Exception
	{
		AbstractSelectQuery query = parseQuery(parser, dialect);
		while (skip(parser, "UNION")) {
			ChainedSource union = new ChainedSource(query, dialect);
			union.setContext(skip(parser, "ALL") ? SetOperator.UNION_ALL : SetOperator.UNION);
			union.setRight(parseQuery(parser, dialect));
			union.getParameters().addAll(query.getParameters());
			union.getParameters().addAll(union.getRight().getParameters());
			// The rewriters read the ORDER BY list of every query; a GroupedQuery starts it empty.
			union.setOrderBy(new ExpressionList<ColumnRef>());
			query = union;
		}
		if (skip(parser, "ORDER")) {
			parser.update("BY");
			if (query instanceof ChainedSource) {
				// The union sorts no rows itself: an ORDER BY of the whole union sorts the rows of
				// a query that reads the union as its table. It names the first query's columns,
				// so that ORDER BY n finds the n-th; other items are read by a star.
				GroupedQuery outer = new GroupedQuery(dialect);
				AbstractSelectQuery first = query;
				while (first instanceof ChainedSource)
					first = ((ChainedSource) first).getLeft();
				ExpressionList<QualifiedObject> columns = new ExpressionList<QualifiedObject>();
				for (Object item : first.getColumns())
					if (item instanceof ColumnRef4)
						columns.add(new ColumnRef4(((ColumnRef4) item).getAlias() != null
								? ((ColumnRef4) item).getAlias() : ((ColumnRef4) item).getName()));
				if (columns.size() != first.getColumns().size()) {
					columns.clear();
					columns.add(new WildcardName());
				}
				outer.setSelectColumns(columns);
				ExpressionList<SqlIdentifier> from = new ExpressionList<SqlIdentifier>();
				from.add(new SqlIdentifier(query, "union_rows"));
				outer.setTables(from);
				outer.getBindings().addAll(query.getBindings());
				outer.getParameters().addAll(query.getParameters());
				query = outer;
			}
			ExpressionList<ColumnRef> items = new ExpressionList<ColumnRef>();
			do {
				int start = parser.getSize();
				AbstractValue value = parseValue(parser, query);
				// A whole number names a select-list item by its position; the builder reads a sort
				// column named by digits as the item's zero-based index.
				String text = parser.getBase64String().substring(start, parser.getSize()).trim();
				if (value instanceof ResourceBinding && text.matches("[0-9]+"))
					value = new ColumnRef4(String.valueOf(Integer.parseInt(text) - 1));
				String name = value instanceof QualifiedObject ? ((QualifiedObject) value).getName()
						: parser.getBase64String().substring(start, parser.getSize()).trim();
				int direction = skip(parser, "DESC") ? BoxUser.Desc : BoxUser.Asc;
				skip(parser, "ASC");
				ColumnRef item = new ColumnRef(name, direction, value);
				// The direction is kept as both type and direction, as an ORDER BY item keeps it.
				item.setDirection(direction);
				items.add(item);
			} while (skip(parser, ","));
			query.setOrderBy(items);
		}
		if (skip(parser, "LIMIT"))
			query.setLimit(parsePrimary(parser, query));
		if (skip(parser, "OFFSET")) {
			query.setOffset(parsePrimary(parser, query));
			if (!skip(parser, "ROWS"))
				skip(parser, "ROW");
		}
		return query;
	}

	/**
	 * A query inside another (FROM, EXISTS, IN): its parameters are the enclosing statement's too,
	 * as a UNION's are (ChainedSource), so that the values given to the statement reach them.
	 */
	private static AbstractSelectQuery parseNested(KeyedHasher parser, AbstractStatement outer) throws Exception
	{
		AbstractSelectQuery nested = parseSelect(parser, outer.getContext());
		outer.getBindings().addAll(nested.getBindings());
		outer.getParameters().addAll(nested.getParameters());
		return nested;
	}

	/** The place of the "?" just read among all the "?" of the text, nested queries' included. */
	private static int markerOrdinal(KeyedHasher parser) throws Exception
	{
		KeyedHasher all = new KeyedHasher(parser.getBase64String());
		int n = 0;
		while (all.getSize() < parser.getSize()) {
			SqlToken t = all.getSecondResult();
			if (t.type == TokenType.Parameter && t.text.equals("?"))
				n++;
		}
		return n;
	}

	/** A parenthesized query, as after WHERE EXISTS. */
	public static AbstractSelectQuery parseSubquery(KeyedHasher parser, ParentContext dialect) throws Exception
	{
		parser.update("(");
		AbstractSelectQuery query = parseSelect(parser, dialect);
		parser.update(")");
		return query;
	}

	/**
	 * Reads the FROM list, after FROM: a table with its alias and the tables joined to it. Each
	 * join hangs from the table before it, so the main table heads the chain.
	 */
	public static void parseFrom(GroupedQuery query, KeyedHasher parser) throws Exception
	{
		ArrayList<SqlIdentifier> tables = new ArrayList<SqlIdentifier>();
		ArrayList<JoinType> types = new ArrayList<JoinType>();
		ArrayList<Expression> conditions = new ArrayList<Expression>();
		tables.add(parseTableSource(parser, query));
		for (JoinType type = parseJoinType(parser); type != JoinType.NONE; type = parseJoinType(parser)) {
			types.add(type);
			tables.add(parseTableSource(parser, query));
			conditions.add(skip(parser, "ON") ? parseCondition(parser, query) : null);
		}
		SqlIdentifier result = tables.get(tables.size() - 1);
		for (int i = tables.size() - 2; i >= 0; i--) {
			SqlIdentifier t = tables.get(i);
			Constraint join = new Constraint(types.get(i), result, conditions.get(i));
			result = new SqlIdentifier(t.getSchema(), t.getTable(), t.getColumn(), t.getAlias(), join);
		}
		ExpressionList<SqlIdentifier> list = new ExpressionList<SqlIdentifier>();
		list.add(result);
		query.setTables(list);
	}

	/** One table of the FROM list: a name or a nested query, with its alias. */
	private static SqlIdentifier parseTableSource(KeyedHasher parser, GroupedQuery query) throws Exception
	{
		if (skip(parser, "(")) {
			AbstractSelectQuery nested = parseNested(parser, query);
			parser.update(")");
			return new SqlIdentifier(nested, parseAlias(parser));
		}
		String[] name = parseObjectName(parser, query.getContext());
		String alias = parseAlias(parser);
		return new SqlIdentifier(name[0], name[1], name[2], alias == null ? name[2] : alias);
	}

	private static JoinType parseJoinType(KeyedHasher parser) throws Exception
	{
		if (skip(parser, ","))
			return JoinType.COMMA;
		JoinType type = JoinType.INNER;
		if (skip(parser, "LEFT"))
			type = JoinType.LEFT;
		else if (skip(parser, "RIGHT"))
			type = JoinType.RIGHT;
		else if (skip(parser, "FULL"))
			type = JoinType.FULL;
		else if (skip(parser, "CROSS"))
			type = JoinType.CROSS;
		else if (skip(parser, "NATURAL"))
			type = JoinType.NATURAL;
		else if (!isWord(parser.getFirstResult(), "INNER") && !isWord(parser.getFirstResult(), "JOIN"))
			return JoinType.NONE;
		skip(parser, "INNER");
		skip(parser, "OUTER");
		parser.update("JOIN");
		return type;
	}

	/** An alias after AS, or a plain name that is no keyword of the clauses that follow. */
	private static String parseAlias(KeyedHasher parser) throws Exception
	{
		if (skip(parser, "AS"))
			return readName(parser);
		SqlToken t = parser.getFirstResult();
		if (t.quoted || t.type == TokenType.Str || (t.type == TokenType.Identifier && !parser.isValid() && !isKeyword(t))) {
			parser.getSecondResult();
			return t.text;
		}
		return null;
	}

	/** One item of a select list: *, table.*, or an expression with an optional alias. */
	private static QualifiedObject parseColumn(KeyedHasher parser, AbstractStatement statement) throws Exception
	{
		int start = parser.getSize();
		AbstractValue value = parseValue(parser, statement);
		if (value == null)
			throw parser.computeError("Expected a column but statement ended prematurely.");
		if (value instanceof WildcardName)
			return (WildcardName) value;
		String alias = parseAlias(parser);
		if (value instanceof ColumnRef4) {
			ColumnRef4 column = (ColumnRef4) value;
			return alias == null ? column : new ColumnRef4(column.getTable(), column.getName(), alias);
		}
		String text = parser.getBase64String().substring(start, parser.getSize()).trim();
		if (value instanceof FunctionCall2) {
			// A call without an alias is labelled with its text, as other expressions are.
			FunctionCall2 call = (FunctionCall2) value;
			return new FunctionCall2(call.getName(), alias == null ? text : alias, call.getArguments());
		}
		// A literal or parameter is a constant column, as the column resolver and the normalizer
		// read it.
		if (value instanceof ResourceBinding)
			return new ReferenceNode(alias == null ? text : alias, (ResourceBinding) value);
		return new ColumnRef4(null, text, alias == null ? text : alias, value);
	}

	/** An optional WHERE clause; null when the statement has none. */
	public static Expression parseWhere(KeyedHasher parser, AbstractStatement statement) throws Exception
	{
		if (!skip(parser, "WHERE"))
			return null;
		return parseCondition(parser, statement);
	}

	public static AbstractValue parseExpression(KeyedHasher parser, AbstractStatement statement) throws Exception { return parseValue(parser, statement); }

	/**
	 * Reads a value expression: operands joined by arithmetic and concatenation operators.
	 * Returns null when the statement or the enclosing list ends where a value would start.
	 */
	public static AbstractValue parseValue(KeyedHasher parser, AbstractStatement statement) throws Exception
	{
		SqlToken t = parser.getFirstResult();
		if (parser.isValid() || t.isDelimiter() || t.type == TokenType.Close)
			return null;
		AbstractValue left = parseTerm(parser, statement);
		while (true) {
			t = parser.getFirstResult();
			ArithmeticOperator op = t.equalsOperator("+") ? ArithmeticOperator.PLUS : t.equalsOperator("-") ? ArithmeticOperator.MINUS
					: t.equalsOperator("||") ? ArithmeticOperator.CONCAT : null;
			if (op == null)
				return left;
			parser.getSecondResult();
			left = arithmetic(parser, op, left, parseTerm(parser, statement));
		}
	}

	private static AbstractValue parseTerm(KeyedHasher parser, AbstractStatement statement) throws Exception
	{
		AbstractValue left = parsePrimary(parser, statement);
		while (true) {
			SqlToken t = parser.getFirstResult();
			ArithmeticOperator op = t.equalsOperator("*") ? ArithmeticOperator.MULTIPLY : t.equalsOperator("/") ? ArithmeticOperator.DIVIDE
					: t.equalsOperator("%") ? ArithmeticOperator.MODULUS : null;
			if (op == null)
				return left;
			parser.getSecondResult();
			left = arithmetic(parser, op, left, parsePrimary(parser, statement));
		}
	}

	/** An arithmetic node; its operands must be expressions, such as literals and parameters. */
	private static AbstractValue arithmetic(KeyedHasher parser, ArithmeticOperator op, AbstractValue left, AbstractValue right) throws Exception
	{
		if (!(left instanceof Expression) || !(right instanceof Expression))
			throw parser.computeError("Syntax error near [" + parser.getHexString() + "]. Arithmetic is supported on literals and parameters only.");
		return new BinaryExpr(op, (Expression) left, (Expression) right);
	}

	/** One operand: a literal, a parameter, a column, a function call or a nested expression. */
	private static AbstractValue parsePrimary(KeyedHasher parser, AbstractStatement statement) throws Exception
	{
		int start = parser.getSize();
		SqlToken t = parser.getSecondResult();
		if (t == SqlToken.EMPTY)
			throw parser.computeError("Expected value but statement ended prematurely.");
		switch (t.type) {
			case Str:
				return new ResourceBinding(DataType2.STRING, t.text);
			case Number:
				return new ResourceBinding(DataType2.NUMBER, t.text);
			case Null:
				return new ResourceBinding(DataType2.NULL, null);
			case Bool:
				return new ResourceBinding(DataType2.BOOLEAN, t.text.toLowerCase());
			case Parameter: {
				// A "?" is named by its position among all the "?" of the text ("@1", "@2" ...), as
				// the parameter list names the values; each parameter is registered with the statement.
				ResourceBinding binding = new ResourceBinding(t.text.equals("?") ? "@" + markerOrdinal(parser) : t.text);
				statement.getBindings().add(binding);
				// The statement's parameters count its markers (a prepared statement's parameters).
				statement.getParameters().add(new ReferenceNode(binding.getName(), binding));
				return binding;
			}
			case Open: {
				if (isSelect(parser))
					throw parser.computeError("Syntax error near [SELECT]. A query is not supported as a value.");
				AbstractValue inner = parseValue(parser, statement);
				parser.update(")");
				return inner;
			}
			default:
				break;
		}
		if (t.type == TokenType.Operator) {
			if (t.equalsOperator("-") && parser.getFirstResult().type == TokenType.Number)
				return new ResourceBinding(DataType2.NUMBER, "-" + parser.getSecondResult().text);
			if (t.equalsOperator("*"))
				return new WildcardName();
			throw parser.computeError("Syntax error near [" + t.text + "].");
		}
		if (t.type != TokenType.Identifier)
			throw parser.computeError("Syntax error near [" + t.text + "].");
		// CASE [value] WHEN ... THEN ... [ELSE ...] END calls CASE(value, when, then, ..., [else]),
		// as TypeInferenceFunction reads it; without a value the WHENs are conditions and the
		// value is null.
		if (isWord(t, "CASE")) {
			ExpressionList<AbstractValue> arguments = new ExpressionList<AbstractValue>();
			boolean searched = isWord(parser.getFirstResult(), "WHEN");
			arguments.add(searched ? null : parseValue(parser, statement));
			while (skip(parser, "WHEN")) {
				arguments.add(searched ? parseCondition(parser, statement) : parseValue(parser, statement));
				parser.update("THEN");
				arguments.add(parseValue(parser, statement));
			}
			if (skip(parser, "ELSE"))
				arguments.add(parseValue(parser, statement));
			parser.update("END");
			return new FunctionCall2("CASE", parser.getBase64String().substring(start, parser.getSize()).trim(), arguments);
		}
		if (!t.quoted && parser.getFirstResult().type == TokenType.Open) {
			parser.getSecondResult();
			ExpressionList<AbstractValue> arguments = new ExpressionList<AbstractValue>();
			if (!skip(parser, ")")) {
				do {
					// COUNT(DISTINCT x) calls DISTINCT(x), which SelectBuilder builds as its DISTINCT node.
					int at = parser.getSize();
					if (skip(parser, "DISTINCT")) {
						ExpressionList<AbstractValue> distinct = new ExpressionList<AbstractValue>();
						distinct.add(parseValue(parser, statement));
						arguments.add(new FunctionCall2("DISTINCT", parser.getBase64String().substring(at, parser.getSize()).trim(), distinct));
					} else
					arguments.add(parseValue(parser, statement));
					// CAST(value AS type[(length[, scale])]): the type's name, length and scale are
					// the further arguments CastFunction2 reads.
					if (skip(parser, "AS")) {
						arguments.add(new ResourceBinding(DataType2.STRING, readName(parser)));
						if (skip(parser, "(")) {
							do {
								arguments.add(parseValue(parser, statement));
							} while (skip(parser, ","));
							parser.update(")");
						}
					}
				} while (skip(parser, ","));
				parser.update(")");
			}
			// A call is labelled with its text, under which the statement's functions are kept.
			return new FunctionCall2(t.text, parser.getBase64String().substring(start, parser.getSize()).trim(), arguments);
		}
		// A column, with the names before the last dot naming its table.
		if (!t.quoted && isKeyword(t))
			throw parser.computeError("Syntax error near [" + t.text + "]. Expected a value.");
		// The star may be quoted ([*]), as the statements built for the sources write it.
		if (t.text.equals("*"))
			return new WildcardName();
		ArrayList<String> parts = new ArrayList<String>();
		parts.add(t.text);
		while (skip(parser, ".")) {
			if (parser.getFirstResult().equalsOperator("*")) {
				parser.getSecondResult();
				return new WildcardName(new SqlIdentifier(parts.get(parts.size() - 1)));
			}
			parts.add(readName(parser));
			if (parts.get(parts.size() - 1).equals("*"))
				return new WildcardName(new SqlIdentifier(parts.get(parts.size() - 2)));
		}
		String name = parts.remove(parts.size() - 1);
		if (parts.isEmpty())
			return new ColumnRef4(name);
		return new ColumnRef4(new SqlIdentifier(parts.get(parts.size() - 1)), name);
	}

	/** Reads a condition: predicates joined by AND and OR, AND binding first. */
	public static Expression parseCondition(KeyedHasher parser, AbstractStatement statement) throws Exception
	{
		Expression left = parseAnd(parser, statement);
		while (skip(parser, "OR"))
			left = new LogicalExpression2(left, LogicalOp.Or, parseAnd(parser, statement));
		return left;
	}

	private static Expression parseAnd(KeyedHasher parser, AbstractStatement statement) throws Exception
	{
		Expression left = parsePredicate(parser, statement);
		while (skip(parser, "AND"))
			left = new LogicalExpression2(left, LogicalOp.And, parsePredicate(parser, statement));
		return left;
	}

	private static Expression parsePredicate(KeyedHasher parser, AbstractStatement statement) throws Exception
	{
		if (skip(parser, "NOT"))
			return new NegatedExpression(parsePredicate(parser, statement));
		// EXISTS (SELECT ...) is the sub-query standing as a condition, as SelectBuilder reads a WrapperValue.
		if (skip(parser, "EXISTS")) {
			parser.update("(");
			WrapperValue exists = new WrapperValue(parseNested(parser, statement));
			parser.update(")");
			return exists;
		}
		if (parser.getFirstResult().type == TokenType.Open) {
			// A parenthesis opens either a nested condition or a value; try the condition first.
			int start = parser.getSize();
			try {
				parser.getSecondResult();
				Expression inner = parseCondition(parser, statement);
				parser.update(")");
				if (compareOperator(parser.getFirstResult()) == null)
					return inner;
			} catch (Exception e) {
				// not a condition: read it again as a value
			}
			parser.setSize(start);
		}
		AbstractValue left = parseValue(parser, statement);
		if (left == null)
			throw parser.computeError("Expected condition but statement ended prematurely.");
		if (skip(parser, "IS")) {
			ComparisonOperator op = skip(parser, "NOT") ? ComparisonOperator.IS_NOT : ComparisonOperator.IS;
			if (parser.getSecondResult().type != TokenType.Null)
				throw parser.computeError("Syntax error near [" + parser.getHexString() + "]. Expected [NULL].");
			return new BinaryExpression2(left, op, new ResourceBinding(DataType2.NULL, null));
		}
		boolean not = skip(parser, "NOT");
		Expression result;
		if (skip(parser, "IN")) {
			parser.update("(");
			if (isSelect(parser)) {
				ProtocolRecord in = new ProtocolRecord(left, parseNested(parser, statement), false, ComparisonOperator.IN);
				parser.update(")");
				return not ? new NegatedExpression(in) : in;
			}
			ArrayList<AbstractValue> items = new ArrayList<AbstractValue>();
			do {
				items.add(parseValue(parser, statement));
			} while (skip(parser, ","));
			parser.update(")");
			return new BinaryExpression2(left, not ? ComparisonOperator.NOT_IN : ComparisonOperator.IN,
					new ValueListExpression(items.toArray(new AbstractValue[items.size()])));
		} else if (skip(parser, "LIKE")) {
			AbstractValue pattern = parseValue(parser, statement);
			result = new BinaryExpression2(left, ComparisonOperator.LIKE, pattern);
		} else if (skip(parser, "BETWEEN")) {
			AbstractValue low = parseValue(parser, statement);
			parser.update("AND");
			result = new LogicalExpression2(new BinaryExpression2(left, ComparisonOperator.BIGGER_EQUAL, low),
					LogicalOp.And, new BinaryExpression2(left, ComparisonOperator.SMALLER_EQUAL, parseValue(parser, statement)));
		} else if (not) {
			throw parser.computeError("Syntax error near [" + parser.getFirstResult().text + "]. Expected [LIKE], [IN] or [BETWEEN].");
		} else {
			SqlToken t = parser.getSecondResult();
			ComparisonOperator op = compareOperator(t);
			if (op == null)
				throw parser.computeError("Syntax error near [" + t.text + "]. Expected a comparison operator.");
			result = new BinaryExpression2(left, op, parseValue(parser, statement));
		}
		return not ? new NegatedExpression(result) : result;
	}

	private static ComparisonOperator compareOperator(SqlToken t)
	{
		if (t.type != TokenType.Operator)
			return null;
		if (t.equals("=") || t.equals("=="))
			return ComparisonOperator.EQUAL;
		if (t.equals("<>") || t.equals("!="))
			return ComparisonOperator.NOT_EQUAL;
		if (t.equals("<"))
			return ComparisonOperator.SMALLER;
		if (t.equals("<=") || t.equals("!>"))
			return ComparisonOperator.SMALLER_EQUAL;
		if (t.equals(">"))
			return ComparisonOperator.BIGGER;
		if (t.equals(">=") || t.equals("!<"))
			return ComparisonOperator.BIGGER_EQUAL;
		return null;
	}

	private static boolean isWord(SqlToken t, String keyword)
	{
		return t.type == TokenType.Identifier && !t.quoted && t.text.equalsIgnoreCase(keyword);
	}

	private static boolean isKeyword(SqlToken t)
	{
		for (int i = 0; i < KEYWORDS.length; i++)
			if (isWord(t, KEYWORDS[i]))
				return true;
		return false;
	}

	/** Takes the next token when it is the keyword or symbol given. */
	private static boolean skip(KeyedHasher parser, String keyword) throws Exception
	{
		SqlToken t = parser.getFirstResult();
		if (t.quoted || t.type == TokenType.Str || t.type == TokenType.Comment || !t.equals(keyword))
			return false;
		parser.getSecondResult();
		return true;
	}

	/** Takes a name: a word or a quoted name. */
	private static String readName(KeyedHasher parser) throws Exception
	{
		SqlToken t = parser.getSecondResult();
		if (t == SqlToken.EMPTY)
			throw parser.computeError("Expected a name but statement ended prematurely.");
		if (t.type != TokenType.Identifier)
			throw parser.computeError("Syntax error near [" + t.text + "]. Expected a name.");
		return t.text;
	}
}
