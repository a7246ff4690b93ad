package GardeZa;

/**
 * An UPDATE statement: UPDATE table SET column = value, ... [FROM table, ...] [WHERE condition].
 * A WHERE EXISTS (query) is kept as a subquery instead of a filter.
 */
public class UpdateQuery extends AbstractFieldNode {
	private CloneableList<NamedEntity> values;
	private BaseExpression filter;
	private AbstractRowSource whereSubquery;
	private CloneableList<TableRef> joins = new CloneableList<TableRef>();

	public UpdateQuery(SqlTranslator owner) {
		super(owner);
	}

	public UpdateQuery(StatefulParser parser, SqlTranslator owner) throws Exception {
		super(owner);
		parser.expect("UPDATE");
		String[] name = SourceUtil.parseTableName(parser, owner);
		if (StringUtil.isNullOrEmpty(name[2])) {
			throw parser.createError(MessageBundle3.getString("Expected table name but statement ended prematurely."));
		}
		alias = name[2];
		fieldSpec = new TableRef(name[0], name[1], alias, alias);
		parser.expect("SET");
		values = new CloneableList<NamedEntity>();
		do {
			// Each clause pairs a column name with its new value.
			String column = SourceUtil.readName(parser);
			parser.expect("=");
			AbstractItem value = SourceUtil.parseValue(parser, this);
			if (value == null) {
				throw parser.createError(MessageBundle3.getString("Expected value but statement ended prematurely."));
			}
			values.add(new TypedFunctionItem(column, value));
		} while (SourceUtil.skip(parser, ","));
		if (SourceUtil.skip(parser, "FROM")) {
			do {
				String[] from = SourceUtil.parseTableName(parser, owner);
				String fromAlias = SourceUtil.parseAlias(parser);
				joins.add(new TableRef(from[0], from[1], from[2], fromAlias == null ? from[2] : fromAlias));
			} while (SourceUtil.skip(parser, ","));
		}
		int index = parser.getIndex();
		if (SourceUtil.skip(parser, "WHERE") && SourceUtil.skip(parser, "EXISTS")) {
			whereSubquery = IdentifierParser.parseSubquery(parser, owner);
		} else {
			parser.seek(index);
			filter = IdentifierParser.parseCondition(parser, this);
		}
		IdentifierParser.finishStatement(this, parser);
	}

	@Override
	public void visit(ExpressionVisitor visitor) throws Exception {
		visitor.visit(this);
		for (NamedEntity item : getFieldList()) {
			item.visit(visitor);
		}
		if (filter != null) {
			filter.visit(visitor);
		}
	}

	@Override
	public CloneableList<NamedEntity> getFieldList() {
		return values != null ? values : super.getFieldList();
	}

	@Override
	public void setFields(CloneableList<NamedEntity> fields) {
		values = fields;
	}

	@Override
	public BaseExpression getFilter() {
		return filter;
	}

	@Override
	public void setFilter(BaseExpression value) {
		filter = value;
	}

	/** Each further filter is ANDed onto the existing one. */
	@Override
	public void addFilter(BaseExpression expr) {
		filter = filter == null ? expr : new LogicalExpression(filter, LogicalOperator.And, expr);
	}

	public AbstractRowSource getWhereSubquery() {
		return whereSubquery;
	}

	/** The tables of the FROM clause that the updated table is joined with. */
	public CloneableList<TableRef> getJoins() {
		return joins;
	}

	@Override
	public Object clone() {
		UpdateQuery copy = new UpdateQuery(null);
		copy.copyFrom(this);
		return copy;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void copyFrom(AbstractFieldNode from) {
		super.copyFrom(from);
		UpdateQuery other = (UpdateQuery) from;
		values = other.values == null ? null : (CloneableList<NamedEntity>) other.values.clone();
		filter = other.filter == null ? null : (BaseExpression) other.filter.clone();
		whereSubquery = other.whereSubquery == null ? null : (AbstractRowSource) other.whereSubquery.clone();
		joins = (CloneableList<TableRef>) other.joins.clone();
	}
}
