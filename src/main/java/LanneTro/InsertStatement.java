/*
 * Holds an INSERT statement's target table, column list, SELECT source, DEFAULT VALUES flag and
 * WHERE expression. The token-stream constructor reads these in order: the target after INTO, then
 * DEFAULT VALUES, a parenthesized column list or nothing, then a SELECT source or a VALUES row.
 * The column list doubles as the value store, because parseValues replaces each entry with a
 * ColumnRef4 pairing the column name with its value.
 */
package LanneTro;

public class InsertStatement extends AbstractStatement {

    protected String keyword = "INSERT";
    private AbstractSelectQuery select;
    private ExpressionList<QualifiedObject> values;
    private boolean useDefaults;
    private Expression where;

    public InsertStatement(ParentContext tsc) {
        super(tsc);
        useDefaults = false;
    }

    @Override
    public java.lang.Object clone() {
        // Starts from an empty statement with a null context and lets copyFrom fill it from this
        // one.
        InsertStatement s = new InsertStatement(null);
        s.copyFrom(this);
        return s;
    }

    @Override
    public void accept(ElementVisitor visitor) throws Exception {
        visitor.visit(this);
        // The statement is visited before its columns; select and where aren't visited here.
        if (values != null) {
            for (QualifiedObject col : values) {
                col.accept(visitor);
            }
        }
    }

    @Override
    public ExpressionList<QualifiedObject> getValues() {
        if (values != null) {
            return values;
        } else {
            return super.getValues();
        }
    }

    @Override
    public void setValues(ExpressionList<QualifiedObject> valueList) {
        values = valueList;
    }

    public String getKeyword() {
        return keyword;
    }

    public InsertStatement(KeyedHasher stateIn, ParentContext tsc)
            throws Exception {
        super(tsc);
        useDefaults = false;
        // The first token is consumed before parseTable, which begins at INTO.
        stateIn.getSecondResult();
        parseTable(stateIn);
        SqlToken wordA = stateIn.getFirstResult();
        // DEFAULT VALUES sets useDefaults and leaves values null, and the VALUES parsing below is
        // then skipped.
        if (wordA.equals("DEFAULT")) {
            stateIn.getSecondResult();
            stateIn.update("VALUES");
            useDefaults = true;
        } else if (wordA.equals(SqlToken.OPEN_PAREN)) {
            stateIn.updateText(SqlToken.OPEN_PAREN.text);
            values = MetadataBinder.parseColumnList(stateIn,
                    this);
            stateIn.updateText(SqlToken.CLOSE_PAREN.text);
        } else {
            // Without a column list values is empty: a SELECT source skips the count check, while
            // a VALUES row fails at its first value because column 0 is not below size 0.
            values = new ExpressionList<QualifiedObject>();
        }
        if (stateIn.getFirstResult().equals("SELECT")) {
            select = MetadataBinder.parseSelect(stateIn,
                    tsc);
            // With columns (a, b), SELECT x fails because 1 select column is set against 2 listed.
            if (values.size() > 0 && select.getColumns().size() != values.size()) {
                throw stateIn.computeError(ErrorFactory.message("SQL column count does not match."));
            }
            // Each listed column and the select column at the same position is checked for '*';
            // with no column list the loop runs zero times.
            for (int i = 0; i < values.size(); i++) {
                if (values.get(i).getName()
                        .equals("*")
                        || ((QualifiedObject) select.getColumns().get(i))
                        .getName().equals("*")) {
                    throw ErrorFactory.create("QueryException",
                            "Column name '*' cannot be used for INSERT-SELECT query.", new java.lang.Object[0]);
                }
            }

        } else if (!isUseDefaults()) {
            // parseValues runs before bindInsert, so binding sees column entries that already
            // carry their values.
            parseValues(stateIn);
            MetadataBinder.bindInsert(this, stateIn);
        }
    }

    @Override
    public Expression getWhere() {
        return where;
    }

    @Override
    public void setWhere(Expression expression) {
        where = expression;
    }

    @Override
    public void addWhere(Expression expression) {
        // Conditions are chained to the left: adding B and then C to A gives ((A And B) And C).
        if (where == null) {
            where = expression;
        } else {
            where = new LogicalExpression2(where, LogicalOp.And, expression);
        }
    }

    @Override
    protected void copyFrom(AbstractStatement statementA) {
        super.copyFrom(statementA);
        InsertStatement statement = (InsertStatement) statementA;
        keyword = statement.keyword;
        select = statement.select == null ? null : (AbstractSelectQuery) statement.select
                .clone();
        values = statement.values == null ? null : (ExpressionList) statement.values.clone();
        useDefaults = statement.useDefaults;
        where = statement.where == null ? null : (Expression) statement.where.clone();
    }

    private void parseTable(KeyedHasher stateIn) throws Exception {
        stateIn.updateText("INTO");
        String parts[] = MetadataBinder.parseObjectName(stateIn,
                context);
        // parts[2] is the table name; parts[0] and parts[1] become the first two SqlIdentifier
        // arguments, and the table name fills the last two.
        if (StringUtil.isEmpty(parts[2])) {
            throw stateIn.computeError(ErrorFactory.message("Expected table name but statement ended prematurely."));
        }
        tableName = parts[2];
        table = new SqlIdentifier(parts[0], parts[1], tableName, tableName);
    }

    /**
     * Takes the same DEFAULT then VALUES steps as the parsing constructor and reports whether they
     * were taken.
     */
    private boolean parseDefault(KeyedHasher stateIn) throws Exception {
        if (stateIn.getFirstResult().equals("DEFAULT")) {
            stateIn.getSecondResult();
            stateIn.update("VALUES");
            useDefaults = true;
            return true;
        } else {
            return false;
        }
    }

    private void parseValues(KeyedHasher parseState) throws Exception {
        // The next two tokens must be VALUES and "("; the error shows the token found via
        // getOutput.
        if (!parseState.getSecondResult().equals("VALUES")) {
            throw parseState.computeError(ErrorFactory.message("Expected 'VALUES'. Found: {0}",
                    parseState.getOutput()));
        }
        if (!parseState.getSecondResult().equals("(")) {
            throw parseState.computeError(ErrorFactory.message("Expected '('. Found: {0}",
                    parseState.getOutput()));
        }
        AbstractValue parse = null;
        int column = 0;
        do {
            parse = MetadataBinder.parseValue(parseState, this);
            if (parse == null) {
                throw parseState.computeError(ErrorFactory.message("Expected value but statement ended prematurely."));
            }
            // A bare name given as a value is turned into a STRING ResourceBinding holding that
            // name.
            if (parse instanceof ColumnRef4) {
                parse = new ResourceBinding(DataType2.STRING, ((ColumnRef4) parse).getName());
            }
            if (column >= values.size()) {
                throw parseState.computeError(ErrorFactory.message("VALUE clause has more values than the column list."));
            }
            // Entries must be ColumnRef4; each is replaced by a new ColumnRef4 with the same name
            // and the parsed value.
            ColumnRef4 mType = (ColumnRef4) values.get(column);
            ColumnRef4 param = new ColumnRef4(mType.getName(),
                    parse);
            values.set(column, param);
            column++;
            // A comma continues the list; anything else ends it before the closing parenthesis.
            if (!parseState.getFirstResult().equals(",")) {
                break;
            }
            parseState.getSecondResult();
        } while (true);
        parseState.updateText(SqlToken.CLOSE_PAREN.text);
        // Too few values also fails: columns (a, b) with VALUES (1) leaves column at 1, below size
        // 2.
        if (column < values.size()) {
            throw parseState.computeError(ErrorFactory.message("VALUE clause has more values than the column list."));
        } else {
            return;
        }
    }

    public AbstractSelectQuery getSelect() {
        return select;
    }

    public void setSelect(AbstractSelectQuery selectQuery) {
        select = selectQuery;
    }

    public boolean isUseDefaults() {
        return useDefaults;
    }
}
