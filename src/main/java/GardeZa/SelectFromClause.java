/*
 * Parses the FROM part of a statement into a TableRef with an alias and an optional WHERE
 * expression; clones copy the filter deeply.
 */
package GardeZa;

/**
*	Models a FROM clause: the source table and an optional WHERE filter.
*	
*/

public class SelectFromClause extends AbstractFieldNode
{
	private BaseExpression whereClause;

	@Override
	public void visit(ExpressionVisitor visitor) throws Exception
	{
	}

	// returns the WHERE filter
	@Override
	public BaseExpression getFilter()
	{
		return this.whereClause;
	}

	@Override
	public void setFilter(BaseExpression whereClause)
	{
		this.whereClause = whereClause;
	}

	public SelectFromClause(SqlTokenizer tokenizer, SqlTranslator owner)
			throws Exception
	{
		// input is already partially tokenized
		// pushback from
		super(owner);
		// The table must be parsed before the WHERE clause, because parseWhere reads the token
		// that follows the table name.
		tokenizer.fetchPrevious();
		tokenizer.setLocale("FROM");
		parseTable(tokenizer);
		parseWhere(tokenizer);
	}

	public SelectFromClause(SqlTranslator owner)
	{
		super(owner);

	}

	@Override
	public Object clone()
	{
		SelectFromClause clause = new SelectFromClause(null);
		clause.copyFrom(this);
		return clause;
	}

	@Override
	protected void copyFrom(AbstractFieldNode other)
	{
		super.copyFrom(other);
		SelectFromClause otherCopy = (SelectFromClause) other;
		// The filter is cloned so the copy's WHERE can change without touching the original.
		this.whereClause = otherCopy.whereClause == null ? null : (BaseExpression) otherCopy.whereClause
				.clone();
	}

	private void parseWhere(SqlTokenizer tokenizer) throws Exception
	{
		// Any token other than WHERE leaves the filter null.
		if (tokenizer.fetchNext().equals("WHERE"))
		{
			this.whereClause = IdentifierParser.parseWhereClause(tokenizer, this);
		}
	}

	private void parseTable(SqlTokenizer tokens) throws Exception
	{
		Token nextToken = tokens.fetchNext();
		// Rejects a statement that ends, or reaches WHERE, before a table name.
		if (nextToken.isEnd())
		{
			throw tokens.createError(MessageBundle3.getMessage("Expected table name but statement ended prematurely."));
		}

		if (nextToken.equals("WHERE"))
		{
			throw tokens.createError(MessageBundle3.getMessage("Expected table name before WHERE keyword."));
		}

		String[] parts = IdentifierParser.parseTableName(tokens, this.getOwner());
		// The third part serves as both the alias arguments of the TableRef.
		this.alias = parts[2];
		this.fieldSpec = new TableRef(parts[0], parts[1], this.alias, this.alias);
	}

}
