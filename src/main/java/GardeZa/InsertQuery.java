/*
 * Parses an INSERT statement from a token stream into a node holding the target table, an optional
 * column list, and either a nested SELECT, DEFAULT VALUES, or a VALUES list. VALUES entries
 * replace the columns as name-value pairs. The parsing constructor runs parseTable, then reads the
 * column list, then the source clause, and parseValues needs that column list already filled. The
 * same values list backs getFieldList, setFields and visit, and clone copies the select, values
 * and filter.
 */
package GardeZa;

public class InsertQuery extends AbstractFieldNode 
{
	protected String keyword = "INSERT";
	private AbstractRowSource select;
	private CloneableList<NamedEntity> values;
	private boolean useDefaults = false;
	private BaseExpression where;
	
	public InsertQuery(SqlTranslator node) 
	{ 
		super(node); 
	}

	@Override
	public void visit(ExpressionVisitor visitor) throws Exception 
	{
		visitor.visit(this);
		
		if (values != null)
		{
			for(NamedEntity item : values)
			{
				item.visit(visitor);
			}
		}
	}

	@Override
	public CloneableList<NamedEntity> getFieldList() 
	{
		if (values != null)
		{
			return values;
		}
		
		return super.getFieldList();
	}
	
	@Override
	public void setFields(CloneableList<NamedEntity> fields) 
	{
		values = fields;
	}
	
	public String getKeyword()
	{
		return keyword;
	}

	public InsertQuery(StatefulParser parser, SqlTranslator owner) throws Exception 
	{
		super(owner);

		parser.fetchPrevious();

		parseTable(parser);

		// DEFAULT VALUES or an optional column list
		Token val = parser.fetchNext();

		// DEFAULT must be followed by VALUES; the useDefaults flag later makes the constructor
		// skip parseValues.
		if(val.equals("DEFAULT"))
		{
			parser.fetchPrevious();
			parser.expect("VALUES");
			useDefaults = true;
		}
		else if(val.equals(Token.LEFT_PAREN))
		{
			parser.consume(Token.LEFT_PAREN.text);
			values = SourceUtil.parseColumnList(parser, this);
			parser.consume(Token.RIGHT_PAREN.text);
		}
		else
		{
			// With no column list the list stays empty, so parseValues fails on the first value
			// because i < values.size() never holds.
			values = new CloneableList();	
		}
		
		Token select = parser.fetchNext();
		
		if(select.equals("SELECT"))
		{
			this.select = SourceUtil.parseSelect(parser, owner);
			
			// An empty column list skips this check, so INSERT INTO t SELECT a, b passes; with (x,
			// y) the select must yield exactly two fields.
			if(values.size() > 0 && this.select.getFieldList().size() != values.size())
			{
				throw parser.createError(MessageBundle3.getString("SQL column count does not match."));
			}

			// Check for "*" error.
			for (int i = 0; i < values.size(); i++) 
			{
				// Index i walks both lists together, which holds because their sizes matched
				// above.
				if (values.get(i).getPrimaryName().equals("*") || this.select.getFieldList().get(i).getPrimaryName().equals("*")) 
				{
					throw MessageBundle3.createException("QueryException", "Column name '*' cannot be used for INSERT-SELECT query.", new Object[] { });
				}
			}
		}
		else if(!this.isDefaultValues())
		{
			parseValues(parser);
			SourceUtil.completeInsert(this, parser);
		}
	}
	
	@Override
	public BaseExpression getFilter()
	{
		return where;
	}
	
	@Override
	public void setFilter(BaseExpression value)
	{
		where = value;
	}
	
	@Override
	public void addFilter(BaseExpression expr)
	{
		// Filters accumulate as AND: adding a, then b, then c yields (a AND b) AND c.
		if(where == null)
		{
			where = expr;
		}
		else
		{
			where = new LogicalExpression(where, LogicalOperator.And, expr);
		}
	}

	@Override
	public Object clone()
	{
		InsertQuery iq = new InsertQuery(null);
		iq.copyFrom(this);
		return iq;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	protected void copyFrom(AbstractFieldNode fromNode)
	{
		super.copyFrom(fromNode);
		
		InsertQuery other = (InsertQuery)fromNode;

		keyword = other.keyword;
		// Each non-null reference field is replaced by its clone instead of being shared with the
		// source node.
		select = other.select == null ? null : (AbstractRowSource)other.select.clone();
		values = other.values == null ? null : (CloneableList)other.values.clone();
		useDefaults = other.useDefaults;
		where = other.where == null ? null : (BaseExpression)other.where.clone();
	}


	private void parseTable(StatefulParser parser) throws Exception
	{
		parser.consume("INTO");

		String[] source = SourceUtil.parseTableName(parser, owner);
		// source[2] holds the table name, which also serves as both alias arguments of the
		// TableRef.
		if (StringUtil2.isNullOrEmpty(source[2]))
		{
			throw parser.createError(MessageBundle3.getString("Expected table name but statement ended prematurely."));
		}

		alias = source[2];
		fieldSpec = new TableRef(source[0], source[1], alias, alias);
	}

	private boolean parseDefault(StatefulParser parser) throws Exception
	{
	    if(parser.fetchNext().equals("DEFAULT"))
	    {
	        parser.fetchPrevious();
	        parser.expect("VALUES");
	        useDefaults = true;
	        return true;
	    }
	    
	    return false;
	}
	
	private void parseValues(StatefulParser parser) throws Exception 
	{
		if (!parser.fetchPrevious().equals("VALUES"))
		{
			throw parser.createError(MessageBundle3.getString("Expected 'VALUES'. Found: {0}", parser.getCurrent()));
		}
		if (!parser.fetchPrevious().equals("("))
		{
			throw parser.createError(MessageBundle3.getString("Expected '('. Found: {0}", parser.getCurrent()));
		}

		AbstractItem value;
		int i = 0;

		for (;;) 
		{
			value = SourceUtil.parseValue(parser, this);
			if (value == null) 
			{
				throw parser.createError(MessageBundle3.getString("Expected value but statement ended prematurely."));
			}

			// A named item in the value list is taken as a string value
			if (value instanceof TypedFunctionItem) 
			{
				value = new CellReference(DataType.STRING, ((TypedFunctionItem) value).getPrimaryName());
			}

			// Each value replaces the column at the same position with a TypedFunctionItem pairing
			// that column's name and the value; a value past the end of the list raises an error.
			if (i < values.size())
			{
				TypedFunctionItem column = (TypedFunctionItem) values.get(i);
				// Pair the column name with its value.
				TypedFunctionItem item = new TypedFunctionItem(column.getPrimaryName(), value);
				values.set(i, item);
			}
			else
				throw parser.createError(MessageBundle3.getString("VALUE clause has more values than the column list."));
			i++;
			// A comma continues the list; any other token ends it, after which a closing
			// parenthesis is required.
			if (!parser.fetchNext().equals(","))
				break;
			parser.fetchPrevious();
		}
		parser.consume(Token.RIGHT_PAREN.text);
		// Fewer values than columns also fails, e.g. columns (a, b, c) with VALUES (1, 2) stops
		// with i at 2.
		if (i < values.size())
		{
			throw parser.createError(MessageBundle3.getString("VALUE clause has more values than the column list."));
		}
	}
	
	public AbstractRowSource getSelect()
	{
		return this.select;
	}
	
	public void setSelect(AbstractRowSource value)
	{
		this.select = value;
	}
	
	public boolean isDefaultValues()
	{
		return this.useDefaults;
	}
}
