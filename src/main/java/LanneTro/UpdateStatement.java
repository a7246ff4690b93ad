/*
 * Parses an UPDATE statement and keeps its table, assigned columns, FROM tables, WHERE clause or
 * select source. The parsing constructor reads the table name and then one of two forms: a
 * parenthesised column list fed by a SELECT, or column = value assignments followed by an optional
 * FROM and a WHERE. clone and copyFrom build deep copies through each part's clone.
 */
package LanneTro;

public class UpdateStatement extends AbstractStatement {
	private AbstractSelectQuery selectSource;
	private ExpressionList<ColumnRef3> columns;
	private Expression whereClause;
	private ExpressionList<SqlIdentifier> fromTables = new ExpressionList<SqlIdentifier>();
	
	/**
	 * コンストラクタ
	 * @param factory CommandFactoryBase
	 */
	public UpdateStatement(ParentContext factory) {
		super(factory);
	}

	/**
	 * コンストラクタ
	 * @param hasher 字句解析器
	 * @param factory CommandFactoryBase
	 * @throws Exception 例外
	 */
	public UpdateStatement(KeyedHasher hasher, ParentContext factory) throws Exception {
		super(factory);

		// The leading token is taken without being checked; getFirstResult looks at the next token
		// and getSecondResult takes it.
		hasher.getSecondResult();

		parseTableName(hasher);

		SqlToken nextToken = hasher.getFirstResult();
		if (nextToken.equals("SET")) {
			hasher.getSecondResult(); // SET
			nextToken = hasher.getFirstResult();
		}
		// A parenthesised column list marks the UPDATE-SELECT form. The select source picks the
		// rows, so this branch parses no WHERE clause; it makes the end check.
		if (nextToken.equals("(")) {
			// 列の指定をしている。UPDATE-SELECT列用。
			hasher.getSecondResult();
			columns = MetadataBinder.parseColumnList(hasher, this);
			// The closing parenthesis goes through updateText and an "=" is taken if present; if
			// no SELECT follows, selectSource stays null.
			hasher.updateText(SqlToken.CLOSE_PAREN.text);
			if (hasher.getFirstResult().equals("=")) hasher.getSecondResult();
			if (MetadataBinder.isSelect(hasher)) {
				selectSource = MetadataBinder.parseSelect(hasher, factory);
				// 列数が同じかをチェック。
				if (selectSource.getSelectedColumns().size() != columns.size())
					throw hasher.syntaxError(Messages3.localize("SQL column count does not match."));
				
				// Columns are paired by position, so a star on either side fails even when the
				// counts match.
				for (int i = 0; i < columns.size(); i++) {
					// 列名 '*' は UPDATE-SELECT では使用できない
					if (columns.get(i).getName().equals("*") || selectSource.getSelectedColumns().get(i).getName().equals("*"))
						throw Messages3.queryError("QueryException", "Column name '*' cannot be used for UPDATE-SELECT query.", new Object[0]);
				}				
			}
				
			MetadataBinder.checkEnd(this, hasher);
		}
		else {
			parseSetClauses(hasher);
			if (hasher.getFirstResult().equals("FROM")) {
				hasher.getSecondResult();
				// A throwaway GroupedQuery only collects the FROM tables, which replace the empty
				// default list.
				GroupedQuery _dummy = new GroupedQuery(null);
				MetadataBinder.parseFrom(_dummy, hasher);
				this.fromTables = _dummy.getTables();
			}
			whereClause = MetadataBinder.parseWhere(hasher, this);
			MetadataBinder.checkEnd(this, hasher);
		}
	}

	/**
	 * ビジターを受け入れる
	 * @param visitor ビジター
	 * @throws Exception 例外
	 */
	public void accept(ElementVisitor visitor) throws Exception {
		// Visits the statement, each column in order, then the WHERE clause, which is passed even
		// when null.
		visitor.visit(this);

		for (ColumnRef3 col : this.columns)
			visitor.visit(col);
		visitor.visit(whereClause);
	}

	/**
	 * カラム参照式
	 * @return カラム参照式
	 */
	@Override
	public ExpressionList<ColumnRef3> getColumns() {
		// A statement whose columns were never set falls back to the base class list.
		if (this.columns != null) {
			return this.columns;
		}
		return super.getColumns();
	}

	/**
	 * カラム参照式
	 * @param columns カラム参照式
	 */
	@Override
	public void setColumns(ExpressionList<ColumnRef3> columns) {
		this.columns = columns;
	}

	/**
	 * Where句
	 * @return Where句
	 */
	@Override
	public Expression getWhere() {
		return this.whereClause;
	}

	/**
	 * Where句
	 * @param where Where句
	 */
	@Override
	public void setWhere(Expression where) {
		this.whereClause = where;
	}

	/**
	 * Where句
	 * @param condition Where句
	 */
	@Override
	public void addWhere(Expression condition) {
		// Repeated calls nest to the left: adding b and then c to a gives (a AND b) AND c.
		if (this.whereClause == null) {
			this.whereClause = condition;
		} else {
			this.whereClause = new LogicalExpression2(this.whereClause, LogicalOp.And, condition);
		}
	}

	public AbstractSelectQuery getSelectSource() {
		return selectSource;
	}

	public ExpressionList<SqlIdentifier> getFromTables() {
		return fromTables;
	}

	/**
	 * クローン
	 * @return クローン
	 */
	@Override
	public Object clone() {
		UpdateStatement copy = new UpdateStatement(null);
		copy.copyFrom(this);
		return copy;
	}

	/**
	 * 対象クエリ
	 * @param query 対象クエリ
	 */
	@Override
	protected void copyFrom(AbstractStatement query) {
      super.copyFrom(query);

      // query must be an UpdateStatement or this cast throws ClassCastException; fromTables is
      // cloned without a null check because it starts as an empty list.
      UpdateStatement uQuery = (UpdateStatement)query;
      this.selectSource = (uQuery.selectSource == null ? null : (AbstractSelectQuery)uQuery.selectSource.clone());
      this.columns = (uQuery.columns == null ? null : (ExpressionList<ColumnRef3>)uQuery.columns.clone());
      this.whereClause = (uQuery.whereClause == null ? null : (Expression)uQuery.whereClause.clone());
      this.fromTables = (ExpressionList<SqlIdentifier>)uQuery.fromTables.clone();
	}
	
	private void parseTableName(KeyedHasher lexer) throws Exception {
		// The third entry must hold the table name; the first two go into the identifier, with the
		// name given as both its third and fourth arguments.
		String[] temp = MetadataBinder.splitTableName(lexer, this.context);
		if (StringUtil.isNullOrEmpty(temp[2])) {
			throw lexer.syntaxError(Messages3.localize("Expected table name but statement ended prematurely."));
		}

		this.tableName = temp[2];
		this.table = new SqlIdentifier(temp[0], temp[1], this.tableName, this.tableName);
	}

	private void parseSetClauses(KeyedHasher lexer) throws Exception {
		this.columns = new ExpressionList<ColumnRef3>();
		// Each pass reads a column name, hands "=" to updateText, parses the value and stores a
		// ColumnRef4; a comma continues the list, so "a = 1, b = 2 WHERE" gives two entries and
		// stops at WHERE.
		while (true) {
			String columnName = lexer.getSecondResult().text;			
			lexer.updateText("=");

			// Right side
			AbstractValue value = MetadataBinder.parseValue(lexer, this);

			// Put them together
			ColumnRef3 cv = new ColumnRef4(columnName, value);

			this.columns.add(cv);

			if (!lexer.getFirstResult().equals(",")) {
				break;
			}
			lexer.getSecondResult();
		}
	}
}
