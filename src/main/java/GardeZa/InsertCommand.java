package GardeZa;

/**
 * An InsertQuery whose keyword is fixed to INSERT.
 */
public class InsertCommand extends InsertQuery {
	public InsertCommand(SqlTranslator map) {
		super(map);

		super.keyword = "INSERT";
	}

	public InsertCommand(StatefulParser tok,
			SqlTranslator map) throws Exception {
		super(tok, map);

		super.keyword = "INSERT";
	}

	public void setTable(TableRef table) { setFieldSpec(table); }

	public void setTableRef(TableRef table) { setFieldSpec(table); }

	public CloneableList<NamedEntity> getValues() { return getFieldList(); }

	public void setValues(CloneableList<NamedEntity> values) { setFields(values); }

	/**
	 * The column and value pairs of the statement, each a column name with its value.
	 */
	public void setItems(CloneableList<TypedFunctionItem> items) { setFields((CloneableList) items); }

	public AbstractRowSource getSourceQuery() { return getSelect(); }

	/** A copy that stays an InsertCommand, so a statement copied from the parse cache is still found as an INSERT. */
	@Override
	public Object clone()
	{
		InsertCommand copy = new InsertCommand(null);
		copy.copyFrom(this);
		return copy;
	}
}
