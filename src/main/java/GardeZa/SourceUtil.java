package GardeZa;

import java.util.ArrayList;

/**
 * Helpers the statement parsers share: reading qualified names from the tokenizer and testing
 * items and names.
 */
public class SourceUtil {

    /**
     * Reads a dotted name from the next tokens, such as catalog.schema.table; each part is the
     * token's value, so brackets and quotes are removed. Returns the parts read.
     */
    public static String[] readQualifiedName(SqlTokenizer parser, SqlTranslator owner) throws Exception {
        ArrayList<String> parts = new ArrayList<String>();
        Token t = parser.fetchPrevious();
        if (t.isEnd())
            throw parser.createError("Expected a name.");
        parts.add(t.value);
        while (parser.fetchNext().equals(".")) {
            parser.fetchPrevious();
            t = parser.fetchPrevious();
            if (t.isEnd())
                throw parser.createError("Expected a name after [.].");
            parts.add(t.value);
        }
        return parts.toArray(new String[parts.size()]);
    }

    /**
     * Reads a name of up to three parts into catalog, schema and name, in that order; the parts
     * not given are null, so "s.t" gives { null, "s", "t" }.
     */
    public static String[] splitQualifiedName(SqlTokenizer parser) throws Exception {
        String[] parts = readQualifiedName(parser, null);
        if (parts.length > 3)
            throw parser.createError("A name has at most three parts: catalog, schema and name.");
        String[] result = new String[3];
        System.arraycopy(parts, 0, result, 3 - parts.length, parts.length);
        return result;
    }

    public static String[] parseObjectName(SqlTokenizer parser) throws Exception { return splitQualifiedName(parser); }

    /**
     * Reads the table name of a DESCRIBE statement, which may be qualified by its catalog and
     * schema, and makes it the statement's table.
     */
    public static void parseStatement(Statement2 statement, SqlTokenizer parser) throws Exception {
        String[] name = splitQualifiedName(parser);
        statement.setFieldSpec(new TableRef(name[0], name[1], name[2], name[2]));
    }

    public static boolean hasText(String s) { return StringUtil.hasText(s); }

    public static boolean isValid(String name) { return hasText(name); }

    /** A parameter is referred to by name, as "@name" or "?". */
    public static boolean isParameter(AbstractItem item) {
        return item instanceof CellReference && ((CellReference) item).hasName();
    }

    public static boolean isParameterRef(AbstractItem item) { return isParameter(item); }

    /** A literal is a value written in the statement: a reference that carries no name. */
    public static boolean isLiteral(AbstractItem item) {
        return item instanceof CellReference && !((CellReference) item).hasName();
    }

    /** No value at all, or the literal NULL. */
    public static boolean isNullValue(AbstractItem item) {
        return item == null || (isLiteral(item) && ((CellReference) item).getDataType() == DataType.NULL);
    }

    /**
     * True when the select list holds a *, alone or qualified with a table: its columns are not
     * named yet and are expanded from the tables (ObjectStatement.isEmptyQuery).
     */
    public static boolean isEmpty(CloneableList<?> list) {
        if (list != null)
            for (Object column : list)
                if (column instanceof StarColumn)
                    return true;
        return false;
    }

    /** Adds the joins hanging from a table reference, in order, to the list. */
    public static void addJoins(CloneableList<JoinRef> joins, TableRef table) {
        for (TableRef t = table; t != null && t.getRowSource() != null; t = t.getRowSource().getTable())
            joins.add(t.getRowSource());
    }

    /** True when the select reads more than one table, that is when it has join clauses. */
    public static boolean isSpecialStatement(SelectQuery statement) {
        return statement.getJoinClauses().size() > 0;
    }

    /** True when the select reads a single table, so its columns need no table prefix. */
    public static boolean isSimpleSelect(SelectQuery statement) { return !isSpecialStatement(statement); }

    public static String[] parseTableName(SqlTokenizer parser, SqlTranslator owner) throws Exception { return splitQualifiedName(parser); }

    public static String[] parseQualifiedName(SqlTokenizer parser, SqlTranslator owner) throws Exception { return splitQualifiedName(parser); }

    /** Steps past a name, such as the table name of a CREATE TABLE statement. */
    public static void skipIdentifier(SqlTokenizer parser, String dialect) throws Exception {
        readQualifiedName(parser, null);
    }

    /** Reads a comma-separated list of column names, up to the closing parenthesis. */
    public static CloneableList<NamedEntity> parseColumnList(SqlTokenizer parser, Statement2 statement) throws Exception {
        CloneableList<NamedEntity> columns = new CloneableList<NamedEntity>();
        do {
            columns.add(new TypedFunctionItem(readName(parser)));
        } while (skip(parser, ","));
        return columns;
    }

    /**
     * Reads the column definitions of CREATE TABLE into the list: ( name type [(size [, scale])]
     * [NOT NULL | NULL] [PRIMARY KEY] [UNIQUE] [AUTO_INCREMENT | AUTOINCREMENT | IDENTITY]
     * [DEFAULT value], ... ). The translator may read a definition its own way first.
     */
    public static void parseColumnList(StatefulParser parser, CloneableList<QueryNode> columns, SqlTranslator owner) throws Exception {
        parser.expect("(");
        do {
            QueryNode column = owner == null ? null : owner.visitColumnDef(parser);
            if (column == null) {
                column = new QueryNode();
                column.name = readName(parser);
                column.dataType = readName(parser);
                if (skip(parser, "(")) {
                    column.size = parser.fetchPrevious().text;
                    if (skip(parser, ","))
                        column.scale = parser.fetchPrevious().text;
                    parser.expect(")");
                }
                while (true) {
                    if (skip(parser, "NOT")) {
                        parser.expect("NULL");
                        column.nullable = false;
                    } else if (skip(parser, "NULL")) {
                        column.nullable = true;
                    } else if (skip(parser, "PRIMARY")) {
                        parser.expect("KEY");
                        column.primaryKey = true;
                    } else if (skip(parser, "UNIQUE")) {
                        column.unique = true;
                    } else if (skip(parser, "AUTO_INCREMENT") || skip(parser, "AUTOINCREMENT") || skip(parser, "IDENTITY")) {
                        column.autoIncrement = true;
                        column.extra = "AutoIncrement";
                    } else if (skip(parser, "DEFAULT")) {
                        column.defaultValue = parser.fetchPrevious().value;
                        if (column.defaultValue.equals("-") && parser.fetchNext().type == TokenType.Number)
                            column.defaultValue += parser.fetchPrevious().value;
                    } else {
                        break;
                    }
                }
            }
            columns.add(column);
        } while (skip(parser, ","));
        parser.expect(")");
    }

    /** The statement must end after its VALUES list. */
    public static void completeInsert(InsertQuery insert, SqlTokenizer parser) throws Exception {
        IdentifierParser.finishStatement(insert, parser);
    }

    public static AbstractRowSource parseCommand(SqlTokenizer parser, SqlTranslator owner) throws Exception { return parseSelect(parser, owner); }

    /**
     * Reads one SELECT up to its HAVING clause: SELECT [DISTINCT] [TOP n] columns [INTO table]
     * [FROM table [[AS] alias] [joins]] [WHERE condition] [GROUP BY items [HAVING condition]].
     */
    private static SelectQuery parseQuery(SqlTokenizer parser, SqlTranslator owner) throws Exception {
        parser.expect("SELECT");
        SelectQuery query = new SelectQuery(owner);
        if (skip(parser, "DISTINCT"))
            query.setDistinct(true);
        // TOP n is the query's limit, the one the engine applies (nothing reads a TOP expression).
        if (skip(parser, "TOP"))
            query.setLimitExpr(parsePrimary(parser, query));
        CloneableList<NamedEntity> columns = new CloneableList<NamedEntity>();
        do {
            columns.add(parseColumn(parser, query));
        } while (skip(parser, ","));
        query.setFields(columns);
        if (skip(parser, "INTO")) {
            String[] name = splitQualifiedName(parser);
            SelectIntoStatement into = new SelectIntoStatement(owner, new TableRef(name[0], name[1], name[2]));
            into.copyFrom(query);
            into.setTopExpr(query.getTopExpr());
            query = into;
        }
        CloneableList<TableRef> tables = new CloneableList<TableRef>();
        // A query without FROM has no table (the local evaluators read it so).
        if (skip(parser, "FROM"))
            tables.add(parseTableRef(parser, query));
        query.setReferences(tables);
        if (skip(parser, "WHERE"))
            query.setFilter(parseCondition(parser, query));
        if (skip(parser, "GROUP")) {
            parser.expect("BY");
            CloneableList<AbstractItem> groups = new CloneableList<AbstractItem>();
            do {
                groups.add(parseValue(parser, query));
            } while (skip(parser, ","));
            query.setAttributes(groups, false);
            if (skip(parser, "HAVING"))
                query.setKeyInfo(parseCondition(parser, query));
        }
        return query;
    }

    /**
     * Reads a SELECT statement: one or more SELECTs joined by UNION [ALL], then [ORDER BY items]
     * [LIMIT n [OFFSET m]] [OFFSET m]. Each UNION chains the queries read so far with the next
     * one, as ChainedFilter holds them; the ORDER BY and the limits after the last query are the
     * whole chain's.
     */
    public static AbstractRowSource parseSelect(SqlTokenizer parser, SqlTranslator owner) throws Exception {
        AbstractRowSource query = parseQuery(parser, owner);
        while (skip(parser, "UNION")) {
            ChainedFilter union = new ChainedFilter(query, owner);
            union.setContext(skip(parser, "ALL") ? SetOperation.UNION_ALL : SetOperation.UNION);
            union.setSecond(parseQuery(parser, owner));
            query = union;
        }
        if (skip(parser, "ORDER")) {
            parser.expect("BY");
            if (query instanceof ChainedFilter) {
                // The union plan has no sort step: an ORDER BY of the whole union sorts the rows
                // of a query that reads the union as its table. It names the first query's
                // columns, so that ORDER BY n finds the n-th; other items are read by a star.
                SelectQuery outer = new SelectQuery(owner);
                AbstractRowSource first = query;
                while (first instanceof ChainedFilter)
                    first = ((ChainedFilter) first).getFirst();
                CloneableList<NamedEntity> columns = new CloneableList<NamedEntity>();
                for (Object item : first.getFieldList())
                    if (item instanceof TypedFunctionItem)
                        columns.add(new TypedFunctionItem(((TypedFunctionItem) item).getAlias() != null
                                ? ((TypedFunctionItem) item).getAlias() : ((TypedFunctionItem) item).getPrimaryName()));
                if (columns.size() != first.getFieldList().size()) {
                    columns.clear();
                    columns.add(new StarColumn());
                }
                outer.setFields(columns);
                CloneableList<TableRef> from = new CloneableList<TableRef>();
                from.add(new TableRef(query, "union_rows"));
                outer.setReferences(from);
                outer.getTypes().addAll(query.getTypes());
                query = outer;
            }
            parseOrderBy(parser, query);
        }
        if (skip(parser, "LIMIT"))
            query.setLimitExpr(parsePrimary(parser, query));
        if (skip(parser, "OFFSET")) {
            query.setOffsetExpr(parsePrimary(parser, query));
            if (!skip(parser, "ROWS"))
                skip(parser, "ROW");
        }
        return query;
    }

    /**
     * The items of an ORDER BY and their directions: the statement's sort keys (fetchRows), which
     * the resolver sorts by and the writers print.
     */
    private static void parseOrderBy(SqlTokenizer parser, AbstractRowSource query) throws Exception {
        CloneableList<SourceSpec> items = new CloneableList<SourceSpec>();
        do {
            int start = parser.getIndex();
            AbstractItem item = parseValue(parser, query);
            // A whole number names a select-list item by its position; the resolver reads a
            // sort column named by digits as the item's zero-based index.
            String text = parser.getLabel().substring(start, parser.getIndex()).trim();
            if (!(item instanceof NamedEntity) && text.matches("[0-9]+"))
                item = new TypedFunctionItem(String.valueOf(Integer.parseInt(text) - 1));
            boolean descending = !skip(parser, "ASC") && skip(parser, "DESC");
            items.add(new SourceSpec(item, descending ? SortOrder.Desc : SortOrder.Asc, false, false));
        } while (skip(parser, ","));
        query.setResultRows(items);
    }

    /**
     * A query inside another (FROM, value, EXISTS, IN): its parameters are the enclosing
     * statement's too, as a UNION's are (ChainedFilter), so that the values given to the statement
     * reach them.
     */
    private static AbstractRowSource parseNested(SqlTokenizer parser, Statement2 outer) throws Exception {
        AbstractRowSource nested = parseSelect(parser, outer.getOwner());
        outer.getTypes().addAll(nested.getTypes());
        return nested;
    }

    /** The place of the "?" just read among all the "?" of the text, nested queries' included. */
    private static int markerOrdinal(SqlTokenizer parser) throws Exception {
        SqlEngine all = new SqlEngine(parser.getLabel());
        int n = 0;
        while (all.getIndex() < parser.getIndex()) {
            Token t = all.fetchPrevious();
            if (t.type == TokenType.Parameter && t.value.equals("?"))
                n++;
        }
        return n;
    }

    /**
     * Reads the FROM list: a table with its alias and the tables joined to it. Each join hangs
     * from the table before it, so the main table heads the chain.
     */
    private static TableRef parseTableRef(SqlTokenizer parser, SelectQuery query) throws Exception {
        ArrayList<TableRef> tables = new ArrayList<TableRef>();
        ArrayList<JoinType> types = new ArrayList<JoinType>();
        ArrayList<BaseExpression> conditions = new ArrayList<BaseExpression>();
        tables.add(parseTableSource(parser, query));
        for (JoinType type = parseJoinType(parser); type != JoinType.NONE; type = parseJoinType(parser)) {
            types.add(type);
            tables.add(parseTableSource(parser, query));
            conditions.add(skip(parser, "ON") ? parseCondition(parser, query) : null);
        }
        TableRef result = tables.get(tables.size() - 1);
        for (int i = tables.size() - 2; i >= 0; i--) {
            TableRef t = tables.get(i);
            JoinRef join = new JoinRef(types.get(i), result, conditions.get(i), null, 0);
            result = new TableRef(t.getCatalog(), t.getSchema(), t.getName(), t.getAlias(), join, null, t.getNestedRef(), null);
        }
        return result;
    }

    /** One table of the FROM list: a name or a nested query, with its alias. */
    private static TableRef parseTableSource(SqlTokenizer parser, SelectQuery query) throws Exception {
        if (skip(parser, "(")) {
            AbstractRowSource nested = parseNested(parser, query);
            parser.expect(")");
            return new TableRef(nested, parseAlias(parser));
        }
        String[] name = splitQualifiedName(parser);
        String alias = parseAlias(parser);
        return new TableRef(name[0], name[1], name[2], alias == null ? name[2] : alias);
    }

    private static JoinType parseJoinType(SqlTokenizer parser) throws Exception {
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
        else if (!parser.fetchNext().equals("INNER") && !parser.fetchNext().equals("JOIN"))
            return JoinType.NONE;
        skip(parser, "INNER");
        skip(parser, "OUTER");
        parser.expect("JOIN");
        return type;
    }

    /** An alias after AS, or a plain name that is no keyword of the clauses that follow. */
    static String parseAlias(SqlTokenizer parser) throws Exception {
        if (skip(parser, "AS"))
            return readName(parser);
        Token t = parser.fetchNext();
        if (t.type == TokenType.QuotedName || t.type == TokenType.Literal
                || (t.type == TokenType.Word && !isKeyword(t))) {
            parser.fetchPrevious();
            return t.value;
        }
        return null;
    }

    private static final String[] KEYWORDS = { "FROM", "WHERE", "GROUP", "HAVING", "ORDER", "LIMIT",
            "OFFSET", "ON", "JOIN", "INNER", "LEFT", "RIGHT", "FULL", "CROSS", "NATURAL", "OUTER",
            "UNION", "ASC", "DESC", "AND", "OR", "NOT", "INTO", "VALUES", "SET", "ROWS", "ROW" };

    private static boolean isKeyword(Token t) {
        for (int i = 0; i < KEYWORDS.length; i++)
            if (t.equals(KEYWORDS[i]))
                return true;
        return false;
    }

    /** One item of a select list: *, table.*, or an expression with an optional alias. */
    private static NamedEntity parseColumn(SqlTokenizer parser, Statement2 statement) throws Exception {
        if (skip(parser, "*"))
            return new StarColumn();
        int start = parser.getIndex();
        AbstractItem value = parseValue(parser, statement);
        if (value == null)
            throw parser.createError("Expected a column but statement ended prematurely.");
        if (value instanceof StarColumn)
            return (StarColumn) value;
        String alias = parseAlias(parser);
        if (value instanceof TypedFunctionItem && alias != null) {
            TypedFunctionItem column = (TypedFunctionItem) value;
            return new TypedFunctionItem(column.getParent(), column.getPrimaryName(), alias);
        }
        if (value instanceof NamedEntity && alias == null)
            return (NamedEntity) value;
        // A function call takes its alias as its second name, as its aggregate label reads it.
        if (value instanceof FunctionSymbol) {
            FunctionSymbol call = (FunctionSymbol) value;
            return new FunctionSymbol(call.getPrimaryName(), alias, call.getArguments(), call.getReturnType());
        }
        if (value instanceof BinaryExpression2)
            return alias == null ? new ColumnIdentifier((BinaryExpression2) value) : new ColumnIdentifier(alias, (BinaryExpression2) value);
        if (value instanceof WrapperNode)
            return new IdentityItem(alias, (WrapperNode) value);
        if (alias == null)
            alias = parser.getLabel().substring(start, parser.getIndex()).trim();
        // A literal is a named constant, which the resolvers type without a table.
        if (value instanceof CellReference)
            return new NamedSymbolExpression(alias, (CellReference) value);
        return new TypedFunctionItem(alias, value);
    }

    public static AbstractItem parseExpression(SqlTokenizer parser, Statement2 statement) throws Exception { return parseValue(parser, statement); }

    /**
     * Reads a value expression: operands joined by arithmetic and concatenation operators.
     * Returns null when the statement or the enclosing list ends where a value would start.
     */
    public static AbstractItem parseValue(SqlTokenizer parser, Statement2 statement) throws Exception {
        Token t = parser.fetchNext();
        if (t.isEnd() || t.isSeparator() || t.equals(")"))
            return null;
        AbstractItem left = parseTerm(parser, statement);
        while (true) {
            t = parser.fetchNext();
            Operator op = t.equals("+") ? Operator.PLUS : t.equals("-") ? Operator.MINUS : t.equals("||") ? Operator.CONCAT : null;
            if (op == null)
                return left;
            parser.fetchPrevious();
            left = new BinaryExpression2(op, left, parseTerm(parser, statement));
        }
    }

    private static AbstractItem parseTerm(SqlTokenizer parser, Statement2 statement) throws Exception {
        AbstractItem left = parsePrimary(parser, statement);
        while (true) {
            Token t = parser.fetchNext();
            Operator op = t.equals("*") ? Operator.MULTIPLY : t.equals("/") ? Operator.DIVIDE : t.equals("%") ? Operator.MODULUS : null;
            if (op == null)
                return left;
            parser.fetchPrevious();
            left = new BinaryExpression2(op, left, parsePrimary(parser, statement));
        }
    }

    /** One operand: a literal, a parameter, a column, a function call or a nested expression. */
    private static AbstractItem parsePrimary(SqlTokenizer parser, Statement2 statement) throws Exception {
        if (statement != null && statement.getOwner() != null && parser instanceof StatefulParser) {
            AbstractItem custom = statement.getOwner().visitValue((StatefulParser) parser);
            if (custom != null)
                return custom;
        }
        Token t = parser.fetchPrevious();
        switch (t.type) {
            case Null:
                throw parser.createError("Expected value but statement ended prematurely.");
            case Literal:
                return new CellReference(DataType.STRING, t.value);
            case Number:
                return new CellReference(DataType.NUMBER, t.value);
            case Parameter:
                CellReference parameter = new CellReference(t.value.equals("?") ? "@" + markerOrdinal(parser) : t.value);
                statement.getTypes().add(parameter);
                return parameter;
            default:
                break;
        }
        if (t.type == TokenType.Symbol) {
            if (t.equals("(")) {
                AbstractItem inner = parser.fetchNext().equals("SELECT")
                        ? new WrapperNode(parseNested(parser, statement))
                        : parseValue(parser, statement);
                parser.expect(")");
                return inner;
            }
            if (t.equals("-") && parser.fetchNext().type == TokenType.Number)
                return new CellReference(DataType.NUMBER, "-" + parser.fetchPrevious().value);
            if (t.equals("*"))
                return new StarColumn();
            throw parser.createError("Syntax error near [" + t.text + "].");
        }
        if (t.type == TokenType.Word && t.equals("NULL"))
            return new CellReference(DataType.NULL, "NULL");
        if (t.type == TokenType.Word && (t.equals("TRUE") || t.equals("FALSE")))
            return new CellReference(DataType.BOOLEAN, t.value.toLowerCase());
        // CASE [value] WHEN ... THEN ... [ELSE ...] END calls CASE(value, when, then, ..., [else]),
        // as CaseFunction reads it; without a value the WHENs are conditions and the value is null.
        if (t.type == TokenType.Word && t.equals("CASE")) {
            CloneableList<AbstractItem> arguments = new CloneableList<AbstractItem>();
            boolean searched = parser.fetchNext().equals("WHEN");
            arguments.add(searched ? null : parseValue(parser, statement));
            while (skip(parser, "WHEN")) {
                arguments.add(searched ? parseCondition(parser, statement) : parseValue(parser, statement));
                parser.expect("THEN");
                arguments.add(parseValue(parser, statement));
            }
            if (skip(parser, "ELSE"))
                arguments.add(parseValue(parser, statement));
            parser.expect("END");
            return new FunctionSymbol("CASE", arguments);
        }
        if (t.type == TokenType.Word && parser.fetchNext().equals("(")) {
            parser.fetchPrevious();
            CloneableList<AbstractItem> arguments = new CloneableList<AbstractItem>();
            if (!skip(parser, ")")) {
                do {
                    // COUNT(DISTINCT x) calls DISTINCT(x), which ClauseResolver builds as its DISTINCT node.
                    if (skip(parser, "DISTINCT")) {
                        CloneableList<AbstractItem> distinct = new CloneableList<AbstractItem>();
                        distinct.add(parseValue(parser, statement));
                        arguments.add(new FunctionSymbol("DISTINCT", distinct));
                    } else
                    arguments.add(skip(parser, "*") ? new StarColumn() : parseValue(parser, statement));
                    // CAST(value AS type[(length[, scale])]): the type's name, length and scale are
                    // the further arguments CastFunction reads.
                    if (skip(parser, "AS")) {
                        arguments.add(new CellReference(DataType.STRING, readName(parser)));
                        if (skip(parser, "(")) {
                            do {
                                arguments.add(parseValue(parser, statement));
                            } while (skip(parser, ","));
                            parser.expect(")");
                        }
                    }
                } while (skip(parser, ","));
                parser.expect(")");
            }
            return new FunctionSymbol(t.value, arguments);
        }
        // A column, with the names before the last dot naming its table.
        if (t.type == TokenType.Word && isKeyword(t) && !t.equals("ASC") && !t.equals("DESC") && !t.equals("SET")
                && !t.equals("ROW") && !t.equals("ROWS"))
            throw parser.createError("Syntax error near [" + t.text + "]. Expected a value.");
        // The star may be quoted ([*]), as the statements built for the sources write it.
        if ("*".equals(t.value))
            return new StarColumn();
        ArrayList<String> parts = new ArrayList<String>();
        parts.add(t.value);
        while (skip(parser, ".")) {
            if (skip(parser, "*"))
                return new StarColumn(new TableRef(parts.get(parts.size() - 1)));
            parts.add(readName(parser));
            if ("*".equals(parts.get(parts.size() - 1)))
                return new StarColumn(new TableRef(parts.get(parts.size() - 2)));
        }
        String name = parts.remove(parts.size() - 1);
        if (parts.isEmpty())
            return new TypedFunctionItem(name);
        return new TypedFunctionItem(new TableRef(parts.get(parts.size() - 1)), name);
    }

    /** Reads a condition: predicates joined by AND and OR, AND binding first. */
    public static BaseExpression parseCondition(SqlTokenizer parser, Statement2 statement) throws Exception {
        BaseExpression left = parseAnd(parser, statement);
        while (skip(parser, "OR"))
            left = new LogicalExpression(left, LogicalOperator.Or, parseAnd(parser, statement));
        return left;
    }

    private static BaseExpression parseAnd(SqlTokenizer parser, Statement2 statement) throws Exception {
        BaseExpression left = parsePredicate(parser, statement);
        while (skip(parser, "AND"))
            left = new LogicalExpression(left, LogicalOperator.And, parsePredicate(parser, statement));
        return left;
    }

    private static BaseExpression parsePredicate(SqlTokenizer parser, Statement2 statement) throws Exception {
        if (skip(parser, "NOT"))
            return new NegatedCondition(parsePredicate(parser, statement));
        // EXISTS (SELECT ...) is the sub-query standing as a condition, as the resolver reads a WrapperNode.
        if (skip(parser, "EXISTS")) {
            parser.expect("(");
            WrapperNode exists = new WrapperNode(parseNested(parser, statement));
            parser.expect(")");
            return exists;
        }
        if (parser.fetchNext().equals("(")) {
            // A parenthesis opens either a nested condition or a value; try the condition first.
            int start = parser.getIndex();
            int parameters = statement.getTypes().size();
            try {
                parser.fetchPrevious();
                BaseExpression inner = parseCondition(parser, statement);
                parser.expect(")");
                if (!isComparisonNext(parser))
                    return inner;
            } catch (Exception e) {
                // not a condition: read it again as a value
            }
            parser.seek(start);
            while (statement.getTypes().size() > parameters)
                statement.getTypes().remove(statement.getTypes().size() - 1);
        }
        AbstractItem left = parseValue(parser, statement);
        if (left == null)
            throw parser.createError("Expected condition but statement ended prematurely.");
        if (skip(parser, "IS")) {
            CompareOperator op = skip(parser, "NOT") ? CompareOperator.IS_NOT : CompareOperator.IS;
            parser.expect("NULL");
            return new ComparisonExpression(left, op, new CellReference(DataType.NULL, "NULL"));
        }
        boolean not = skip(parser, "NOT");
        if (skip(parser, "IN")) {
            parser.expect("(");
            AbstractItem right;
            if (parser.fetchNext().equals("SELECT")) {
                ReferenceNode in = new ReferenceNode(left, parseNested(parser, statement), false, CompareOperator.IN);
                parser.expect(")");
                return not ? new NegatedCondition(in) : in;
            } else {
                ArrayList<AbstractItem> items = new ArrayList<AbstractItem>();
                do {
                    items.add(parseValue(parser, statement));
                } while (skip(parser, ","));
                right = new ArrayExpression(items.toArray(new AbstractItem[items.size()]));
            }
            parser.expect(")");
            return new ComparisonExpression(left, not ? CompareOperator.NOT_IN : CompareOperator.IN, right);
        }
        BaseExpression result;
        if (skip(parser, "LIKE")) {
            AbstractItem pattern = parseValue(parser, statement);
            result = skip(parser, "ESCAPE")
                    ? new ComparisonExpression(left, CompareOperator.LIKE, parseValue(parser, statement), pattern)
                    : new ComparisonExpression(left, CompareOperator.LIKE, pattern);
        } else if (skip(parser, "BETWEEN")) {
            AbstractItem low = parseValue(parser, statement);
            parser.expect("AND");
            result = new LogicalExpression(new ComparisonExpression(left, CompareOperator.BIGGER_EQUAL, low),
                    LogicalOperator.And, new ComparisonExpression(left, CompareOperator.SMALLER_EQUAL, parseValue(parser, statement)));
        } else if (not) {
            throw parser.createError("Syntax error near [" + parser.fetchNext().text + "]. Expected [LIKE], [IN] or [BETWEEN].");
        } else {
            Token t = parser.fetchPrevious();
            CompareOperator op = compareOperator(t);
            if (op == null)
                throw parser.createError("Syntax error near [" + t.text + "]. Expected a comparison operator.");
            result = new ComparisonExpression(left, op, parseValue(parser, statement));
        }
        return not ? new NegatedCondition(result) : result;
    }

    private static boolean isComparisonNext(SqlTokenizer parser) throws Exception {
        Token t = parser.fetchNext();
        return compareOperator(t) != null || t.equals("IS") || t.equals("IN") || t.equals("LIKE")
                || t.equals("BETWEEN") || t.equals("NOT") || t.equals("+") || t.equals("-")
                || t.equals("*") || t.equals("/") || t.equals("||");
    }

    private static CompareOperator compareOperator(Token t) {
        if (t.type != TokenType.Symbol)
            return null;
        if (t.equals("=") || t.equals("=="))
            return CompareOperator.EQUAL;
        if (t.equals("<>") || t.equals("!="))
            return CompareOperator.NOT_EQUAL;
        if (t.equals("<") || t.equals("!>"))
            return t.equals("<") ? CompareOperator.SMALLER : CompareOperator.SMALLER_EQUAL;
        if (t.equals(">") || t.equals("!<"))
            return t.equals(">") ? CompareOperator.BIGGER : CompareOperator.BIGGER_EQUAL;
        if (t.equals("<="))
            return CompareOperator.SMALLER_EQUAL;
        if (t.equals(">="))
            return CompareOperator.BIGGER_EQUAL;
        return null;
    }

    /** Takes the next token when it is the keyword or symbol given. */
    static boolean skip(SqlTokenizer parser, String keyword) throws Exception {
        if (!parser.fetchNext().equals(keyword))
            return false;
        parser.fetchPrevious();
        return true;
    }

    /** Takes a name: a word or a quoted name. */
    static String readName(SqlTokenizer parser) throws Exception {
        Token t = parser.fetchPrevious();
        if (t.type != TokenType.Word && t.type != TokenType.QuotedName)
            throw parser.createError(t.isEnd() ? "Expected a name but statement ended prematurely." : "Syntax error near [" + t.text + "]. Expected a name.");
        return t.value;
    }
}
