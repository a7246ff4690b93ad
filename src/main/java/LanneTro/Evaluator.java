/*
 * Pre-evaluates parts of a query while rewriting it. In criteria and column clauses, a function
 * call whose arguments are all empty, or are nested calls that are empty in turn, and whose name
 * differs from the query's name, is run against an empty result set and replaced by a literal
 * binding. In the column clause, a subquery is executed and replaced by a boolean literal that
 * says whether it returned rows. Anything that cannot be pre-evaluated goes to the base rewriter.
 */
package LanneTro;

public class Evaluator extends QueryRewriter
{
	private final RedisConnection2 connection;
	
	public Evaluator(RedisConnection2 connection)
	{
		this.connection = connection;
	}
	
	@Override
	protected AbstractValue rewriteItem(AbstractValue source) throws Exception
	{
		if (source instanceof FunctionCall2 &&
			(this.clause == Clause.CRITERIA || this.clause == Clause.COLUMNS))
		{
			FunctionCall2 func = (FunctionCall2) source;
			String qualName = null;
			
			if (this.query != null)
			{
				qualName = this.query.getName();
			}
			
			// qualName stays null when there is no query, and the dialect's comparison then
			// receives null.
			boolean matches = this.connection.getDialect().namesEqual(qualName, func.getName());
			
			if (Evaluator.isAllNullChildren(func.getArguments()) && matches == false)
			{
				FunctionEvaluator tc = null;
				
				// Failures while building or running the evaluator are swallowed, so the call
				// falls through to the base rewriter instead of failing the rewrite.
				try
				{
					tc = FunctionEvaluator.create(this.connection, this.query, func, null, null, null);
				}
				catch (Exception ex)
				{
					tc = null;
				}
				
				if (tc != null)
				{
					Object value = null;
					boolean success = true;
					
					try
					{
						value = tc.process(new EmptyResultSet());
					}
					catch (Exception ex)
					{
						success = false;
					}
					
					if (success)
					{
						// Only types 93, 91 and 92 consult settings, falling back to the fixed
						// pattern; every other type gets the fixed pattern directly.
						int type = tc.getConfig().getType();
						ColumnValue dv;
						
						// timestamp, date and time values use the configured source format
						if (type == 93 || type == 91 || type == 92)
						{
							dv = new ColumnValue(type, value, ClassCache.settings.getString(ConfigKey.SourceDatetimeStringFormat, "yyyy-MM-dd'T'HH:mm:ss.fffzzz"));
						}
						else
						{
							dv = new ColumnValue(type, value, "yyyy-MM-dd'T'HH:mm:ss.fffzzz");
						}
						
						return new ResourceBinding(dv);
					}
				}
			}
		}
		else if (source instanceof WrapperValue && this.clause == Clause.COLUMNS)
		{
			AbstractSelectQuery q = ((WrapperValue)source).getQuery();
			
			if (q != null)
			{
				SqlBuilder sb = SqlBuilder.create();
				sb.setStatement(q);
				String sql = sb.build();
				StatementFactory sf = new StatementFactory();
				// The subquery runs on the same connection during the rewrite, once for each
				// column expression that wraps it.
				Statement stmt = sf.connect(this.connection, 1, sql);
				
				if (stmt.execute((ParameterList)null).hasRows())
				{
					return new ResourceBinding(DataType2.BOOLEAN, "true");
				}
				else
				{
					return new ResourceBinding(DataType2.BOOLEAN, "false");
				}
			}
		}
		
		return super.rewriteItem(source);
	}
	
	@Override
	protected QualifiedObject rewriteExpression(QualifiedObject source) throws Exception
	{
		// A column whose parent is a function call has that parent passed through rewriteItem,
		// then is rebuilt with the same schema, name and alias, so pre-evaluation also reaches
		// functions that own a column.
		if (this.clause == Clause.COLUMNS && source instanceof ColumnRef4)
		{
			ColumnRef4 col = (ColumnRef4)source;
			AbstractValue parent = col.getParent();
			
			if (parent != null && parent instanceof FunctionCall2)
			{
				AbstractValue subject = this.rewriteItem(parent);
				return new ColumnRef4(col.getSchema(), col.getName(), col.getAlias(), subject);
			}
		}
		
		return super.rewriteExpression(source);
	}
	
	/**
	 * True when every item is null, empty, or a function call whose own arguments pass the same
	 * test recursively; an empty list gives true, and any other item gives false.
	 */
	private static boolean isAllNullChildren(ExpressionList<AbstractValue> items)
	{
		boolean ok = true;
		
		for (AbstractValue item : items)
		{
			if (item instanceof FunctionCall2)
			{
				FunctionCall2 fc = (FunctionCall2) item;
				ok = isAllNullChildren(fc.getArguments());
				
				if (ok)
				{
					continue;
				}
			}
			else if (item == null || item.isEmpty())
			{
				continue;
			}
			
			return false;
		}
		
		return ok;
	}
	
	/**
	 * Result set with no rows and no columns, handed to the evaluator so a function is computed
	 * without row data; reading any value throws.
	 */
	private class EmptyResultSet implements QueryResult
	{
		
		@Override
		public boolean next() throws Exception
		{
			return false;
		}
		
		@Override
		public boolean previous() throws Exception
		{
			return false;
		}
		
		@Override
		public boolean absolute(int col) throws Exception
		{
			return false;
		}
		
		@Override
		public boolean hasRows() throws Exception
		{
			return false;
		}
		
		/** Always before the first row. */
		@Override
		public int getRowIndex()
		{
			return -1;
		}
		
		@Override
		public void close() throws Exception { }
		
		@Override
		public Column[] getColumns() throws Exception
		{
			return new Column[0];
		}
		
		@Override
		public Object getObject(int col) throws Exception
		{
			throw Messages2.createException("PreEvalResultSet", "Feature is not supported.");
		}
		
		@Override
		public Object getValue(int index, int col) throws Exception
		{
			throw Messages2.createException("PreEvalResultSet", "Feature is not supported.");
		}
		
		@Override
		public int getRowCount()
		{
			return 0;
		}
		
		@Override
		public int getColumnCount()
		{
			return 0;
		}

		@Override
		public void accept(Visitor visitor)
		{
		}
		
		@Override
		public void setListener(Listener listener)
		{
		}
		
	}
	
}
