package LanneTro;

/**
 * A class for rewriting clauses and expressions in a query.
 * 
 *
 */
public class SqlConvertRewriter extends QueryRewriter
{
	private String tableName;
	private boolean nested;
	
	
	/**
	 * Constructs an instance of this class. If a table name is given then
	 * table references are changed to it; otherwise they are left alone.
	 * 
	 * @param tableName An optional replacement table name.
	 */
	public SqlConvertRewriter(String tableName)
		{
		this(tableName, false);
		}
	
	
	/**
	 * Constructs an instance of this class. If a table name is given then
	 * table references are changed to it; otherwise they are left alone.
	 * 
	 * @param tableName An optional replacement table name.
	 * @param nested    True if subquery is nested.
	 */
	private SqlConvertRewriter(String tableName, boolean nested)
		{
		this.tableName = tableName;
		this.nested = nested;
		}


	/**
	 * Rewrites column references and CONVERT and CAST calls.
	 * 
	 * @param item The current expression.
	 * 
	 * @return A replacement expression.
	 * 
	 * @throws Exception Some error occurred.
	 */
	@Override protected QualifiedObject rewriteExpression(QualifiedObject item) throws Exception
		{
		if( item instanceof ColumnRef2 )
			{
			// The parent is rewritten first so a nested CONVERT in it is replaced by its data
			// expression.
			AbstractValue child = rewriteItem(item.getParent());
			
			if( item.getSchema() != null )
				{
				// Inside a subquery the schema qualifier is dropped and only the name, alias and
				// parent are kept.
				if( this.nested )
					{
					if( item.hasDistinctAlias() )
						return new ColumnRef2(item.getName(), item.getAlias(), child);
					else
						return new ColumnRef2(item.getName(), child);
					}
					
				SqlIdentifier tab = item.getSchema();
				// With no replacement name the original qualifier is kept as is.
				if( this.tableName != null )
					{
					tab = new SqlIdentifier(null, this.tableName,
							tab.getColumn(), tab.getAlias());
					}
				
				if( item.hasDistinctAlias() )
					return new ColumnRef2(tab, item.getName(), item.getAlias(), child);
				else return new ColumnRef2(tab, item.getName(), child);
				}

			else if( child != item.getParent() )
				{
				if( item.hasDistinctAlias() )
					return new ColumnRef2(item.getName(), item.getAlias(), child);
				else
					return new ColumnRef2(item.getName(), child);
				}
			}

		else if( item instanceof FunctionCall2 
				&& this.clause == QueryRewriter.Clause.COLUMNS )
			{
			FunctionCall2 call = (FunctionCall2)item;
			
			// Rewrite CONVERT(type, expr) as a CAST.
			if( StringUtil.equalsIgnoreCase(call.getName(), "CONVERT")
					&& call.getArguments().size() >= 2 )
				{
				ExpressionList params = call.getArguments();
				ExpressionList out = new ExpressionList();
				// The first argument is the target type; its name is taken even when it is a call
				// such as VARCHAR(20).
				String dataType = ((QualifiedObject)params.get(0)).getName();
				
				// The second parameter is the data expression.
				out.add(params.get(1));
				
				// Add the data type to convert to.
				out.add(new ResourceBinding(DataType2.STRING, dataType));
				
				// Stays -1 when no precision was given or its value is NULL.
				int precision = -1;
				if( params.get(0) instanceof FunctionCall2 )
					{
					// The precision is the first argument of the data type.
					FunctionCall2 funcCall = (FunctionCall2)params.get(0);
					if( funcCall.getArguments().size() > 0 )
						{
						Expression exp = (Expression)funcCall.getArguments().get(0);
						ColumnValue val = exp.getType();
						if( val != null && DataType2.NULL != val.getType() )
							precision = val.getInt(0);
						}
					}
				
				// Get the type parameter for a float or real.
				int dataTypeParam = -1;
				if( StringUtil.equalsIgnoreCase("float", dataType)
						|| StringUtil.equalsIgnoreCase("real", dataType) )
					{
					// A float or real precision of 1 to 24 maps to 7 and 25 or more to 15; a
					// missing, zero or negative precision leaves -1.
					if( precision >= 1 && precision <= 24 )
						dataTypeParam = 7;
					
					else if( precision >= 25 )
						dataTypeParam = 15;
					}
				
				// Add the precision and data type param.
				out.add(new ResourceBinding(new ColumnValue(DataType2.NUMBER, "" + precision)));
				// The CAST always takes four arguments here: the expression, the type name, the
				// precision and this type parameter.
				out.add(new ResourceBinding(new ColumnValue(DataType2.NUMBER, "" + dataTypeParam)));
				
				// Return a new CAST with the same alias.
				return new FunctionCall2("CAST", item.getAlias(), out);
				}
			else if( StringUtil.equalsIgnoreCase(call.getName(), "CAST")
					&& call.getArguments().size() == 3 )
				{
				// A MAX length in a CAST is replaced by a fixed length.
				AbstractValue exp = call.getArguments().get(2);
				// Only a MAX given as a bare name in the third argument is replaced; the call is
				// changed in place.
				if( exp instanceof ColumnRef2
						&& StringUtil.equalsIgnoreCase("MAX", ((ColumnRef2)exp).getName()) )
					{
					// Remove the max and use 4000 as the field length.
					call.getArguments().remove(exp);
					call.getArguments().add(new ResourceBinding(DataType2.NUMBER, "4000"));
					return call;
					}
				}
			}
		
		return super.rewriteExpression(item);
		}


	/**
	 * Converts the table name for any table reference.
	 * 
	 * @param table The table to rewrite.
	 * 
	 * @return The rewritten table.
	 * 
	 * @throws Exception Some error occurred.
	 */
	@Override
	protected SqlIdentifier rewriteTableRef(SqlIdentifier table) throws Exception
		{
		// A plain table reference is renamed only when a replacement name was given.
		if( table.getSubquery() == null )
			{
			if( this.tableName == null ) return super.rewriteTableRef(table);
			
			return new SqlIdentifier(null, this.tableName, table.getColumn(), 
										table.getAlias(), table.getFunction(), 
											table.getParent(), null, table.getSource());
			}
		
		AbstractSelectQuery query = table.getSubquery();
		// A grouped subquery that joins tables is rewritten by a nested rewriter, which drops schema
		// qualifiers on its columns.
		if( query instanceof GroupedQuery && ((GroupedQuery)query).hasJoins() )
			{
			SqlConvertRewriter rewriter = new SqlConvertRewriter(this.tableName, true);
			// Wraps the subquery in a SELECT so the nested rewriter can walk it, then takes the
			// rewritten select back out.
			SqlStatement queryNode = new SqlStatement(null, query, CommandType.SELECT);
			rewriter.rewrite(queryNode);
			
			if( this.tableName != null )
				{
				return new SqlIdentifier(
					null, this.tableName, table.getColumn(), table.getAlias(),
					table.getFunction(), table.getParent(), queryNode.getSelect(), table.getSource());
				}
			return new SqlIdentifier(
					null, table.getTable(), table.getColumn(), table.getAlias(),
					table.getFunction(), table.getParent(), queryNode.getSelect(), table.getSource());
			}
		
		return super.rewriteTableRef(table);
		}
	
	
	/**
	 * Replaces a CONVERT() call with its data expression.
	 * 
	 * @param item The item to rewrite.
	 * 
	 * @return The item to use.
	 */
	@Override
	protected AbstractValue rewriteItem(AbstractValue item) throws Exception
		{
		if( item instanceof FunctionCall2 )
			{
			FunctionCall2 call = (FunctionCall2)item;
			// Needs at least two arguments; with fewer the call is handed to the base class
			// unchanged.
			if( StringUtil.equalsIgnoreCase(call.getName(), "CONVERT")
					&& call.getArguments().size() >= 2 )
				return call.getArguments().get(1);
			}
		
		return super.rewriteItem(item);
		}
}
