package LanneTro;

/**
 * Static helper methods to make working with query constructs easier.
 */
class QueryUtils
{
   protected static final String NO_TABLE_QUERY_TABLE = "NO_TABLE_QUERY_TABLE";

   /**
    * Determines if the specified column name is present in the target
    * list as a reference node, and if so returns that column.
    */
	protected static ColumnRef3 findMatch(ColumnRef3 column, ExpressionList<ColumnRef3> target)
   {
      ColumnRef3 match = null;

      for (ColumnRef3 ref : target)
      {
         if ((column instanceof WildcardName) || StringUtil.namesMatch(column.getName(), ref.getOutputName()))
         {
            match = ref;
            break;
         }
      }

      return match;
   }

   /**
    * Recursively walks a source and its joins, storing the identifiers
    * in a flat list.
    */
   protected static void collectColumns(ExpressionList<SqlIdentifier> columns, SqlIdentifier cursor) throws Exception
   {
      // Walks the left side of joins and then the constraint's table, so every table in a chain is
      // collected in order.
      if (cursor == null)
         return;

      if (cursor.isPlainTable())
      {
		  columns.add(cursor);
      }
      else if (cursor.isJoin())
      {
         if (cursor.hasAlias())
			 columns.add(cursor);

		  collectColumns(columns, cursor.getLeft());
      }
      else
      {
         if (cursor.hasAlias())
				columns.add(new SqlIdentifier(cursor.getName(), cursor.getAlias()));
         else
				columns.add(new SqlIdentifier(cursor.getName()));
      }

      if (cursor.hasConstraint())
		  collectColumns(columns, cursor.getConstraint().getTable());
   }

   /**
    * Gets the flat list of identifiers collected from the sources of the query.
    */
   protected static ExpressionList<SqlIdentifier> getColumns(AbstractSelectQuery select) throws Exception
   {
      ExpressionList<SqlIdentifier> columns = new ExpressionList<SqlIdentifier>();

      // Only a GroupedQuery with more than one source is walked source by source; otherwise only
      // the main table is used.
      if (hasMultipleSources(select))
      {
         for (SqlIdentifier ref : ((GroupedQuery)select).getTables())
            collectColumns(columns, ref);
      }
      else {
         collectColumns(columns, select.getTable());
      }

      return columns;
   }

   /**
    * Determines whether the query uses multiple table sources.
    */
   protected static boolean hasMultipleSources(AbstractSelectQuery select)
   {
      boolean multi = false;

      if (select instanceof GroupedQuery && ((GroupedQuery)select).getTables().size() > 1)
         multi = true;
      
      return multi;
   }

   /**
    * Determines whether this query is an aggregate query without a group by clause,
    * and therefore should return a single row of aggregate values.
    */
   protected static boolean isScalarAggregate(AbstractSelectQuery select)
   {
      // Cant be a scalar aggregate with a group by
      if (select.getGroupBy().size() > 0)
         return false;
		
		boolean hasScalars = false, hasNonScalars = false;

      for (Object column : select.getColumns())
      {
         if (column instanceof FunctionCall2)
         {
            FunctionCall2 function = (FunctionCall2)column;
            String name = function.getName();

            if (StringUtil.areEqual("SUM", StringUtil.normalize(name)) ||
                StringUtil.areEqual("COUNT", StringUtil.normalize(name)) ||
                StringUtil.areEqual("COUNT_BIG", StringUtil.normalize(name)))
            {
               // Can't be a scalar aggregate with regular aggregate functions
               return false;
            }
				else if (FunctionRegistry.isAggregate(name))
            {
               // An aggregate whose first argument is a ResourceBinding counts as scalar; other
               // arguments make the query non-scalar.
               if (function.getArguments().get(0) instanceof ResourceBinding)
                  hasScalars = true;
               else
                  hasNonScalars = true;
            }
         }
			else if (column instanceof ReferenceNode)
         {
				// Plain references count as scalar only when the query has no real table.
				if (null == select.getTable() || StringUtil.areEqual(NO_TABLE_QUERY_TABLE, select.getTableName()))
					hasScalars = true;
         }
			else
			{
				hasNonScalars = true;
         }
      }

		return (!hasNonScalars) && hasScalars;
   }

   /**
    * Determines whether the query reads no real table: it has none, or only the placeholder table.
    */
   protected static boolean isTableless(AbstractSelectQuery select)
   {
      return null == select.getTable() || StringUtil.areEqual(NO_TABLE_QUERY_TABLE, select.getTableName());
   }

   /**
    * Determines whether a join constraint is purely a join tree.
    */
	protected static boolean isJoinTree(SqlIdentifier table)
   {
		boolean isTree = false;

		if (table.isJoin())
			isTree = true;
		else if (table.hasConstraint())
			isTree = isJoinTree(table.getConstraint().getTable());
		
		return isTree;
   }

   /**
    * Determines whether every join in the tree is based on the columns of the
    * tables it joins, or has no condition.
    */
	protected static boolean isInnerOnly(SqlIdentifier table) 
	{
		
		boolean result, special;
		
		if (table.isJoin())
			result = isInnerOnly(table.getLeft());
		else
			result = true;
		
		if (result)
		{
			if (table.hasConstraint())
			{
				Constraint joinConstr = table.getConstraint();
				SqlIdentifier startTable = table;

				if (table.isJoin())
					startTable = getRightmost(table.getLeft());
					
				SqlIdentifier endTable = getLeftmost(joinConstr.getTable());
				
				special = matchesJoinColumns(joinConstr.getCondition(), startTable, endTable) 
					|| (null == joinConstr.getCondition());
					
				// This result is overwritten on the next line, so the join type does not affect
				// the outcome.
				result = joinConstr.getJoinType() != JoinType.RIGHT;
				
				result = special == true ? true : false;
				
				if (result)
					result = isInnerOnly(endTable);
			}
			else
			{
				result = true;
			}
		}
		
		return result;
	}
		
   /**
    * Determines whether the condition compares columns of the two specified tables.
    */
	protected static boolean matchesJoinColumns(Expression expr, SqlIdentifier first, SqlIdentifier second)
   {
		boolean invert1, invert2, invert3, invert4, result = false;

		if (expr instanceof BinaryExpression2 && isSimpleCondition(expr))
		{
			ColumnRef2 column1 = (ColumnRef2)((BinaryExpression2)expr).getLeft();
			ColumnRef2 column2 = (ColumnRef2)((BinaryExpression2)expr).getRight();

			invert1 = (StringUtil.areEqual(first.getQualifiedName(), column1.getTableName()) &&
                StringUtil.areEqual(second.getQualifiedName(), column2.getTableName()));

			invert2 = (StringUtil.areEqual(first.getQualifiedName(), column2.getTableName()) &&
						 StringUtil.areEqual( second.getQualifiedName(), column1.getTableName()));

			invert3 = (StringUtil.areEqual(first.getAlias(), column1.getTable().getAlias()) &&
						  StringUtil.areEqual(second.getAlias(), column2.getTable().getAlias()));

			invert4 = (StringUtil.areEqual(first.getAlias(), column2.getTable().getAlias()) &&
						  StringUtil.areEqual(second.getAlias(), column1.getTable().getAlias()));

			result = invert1 || invert2 || invert3 || invert4;
		}

		return result;
	}
   
   /**
    * Determines whether every condition in the join tree of the supplied
    * constraint is a simple condition.
    */
	protected static boolean isSupportedJoin(Constraint constraint)
   {
      boolean result = true;

		if (constraint != null)
      {
			result = isSimpleCondition(constraint.getCondition());
         if (result)
				result = isSupportedJoin(constraint.getTable().getConstraint());
      }
		
      return result;
   }

   /**
    * Determines if every binary comparison in the expression is between two
    * column references.  Or expressions are always accepted.
    */
	protected static boolean isSimpleCondition(Expression test)
   {
      boolean result = true;

		if (test instanceof BinaryExpression2)
      {
			BinaryExpression2 expr = (BinaryExpression2)test;
			AbstractValue left = expr.getLeft();
			AbstractValue right = expr.getRight();
			
			if (!(left instanceof ColumnRef2) || !(right instanceof ColumnRef2))
				result = false;
      }
		else if (test instanceof LogicalExpression2)
      {
			LogicalExpression2 expr = (LogicalExpression2)test;

			if (LogicalOp.Or == expr.getOperator())
				result = true;
			else {
				result = isSimpleCondition((Expression)expr.getLeft());
   
				if (result)
					result = isSimpleCondition((Expression)expr.getRight());
			}
      }

      return result;
   }

   /**
    * Determines whether the supplied conditional expression is satisfied by each
    * neighbouring pair of the specified identifiers.
    */
	protected static boolean satisfiesAllPairs(Expression expr, ExpressionList<SqlIdentifier> columns)
   {
		int pos = 0;
		boolean result = true;

		while ((pos + 1) < columns.size())
		{
			result = pairMatchesCondition(expr, columns.get(pos++), columns.get(pos));
			if (!result)
				break;
		}

		return result;
	}

   /**
    * Determines if two identifiers match a pair of expressions in the specified
    * condition.  
    */
	protected static boolean pairMatchesCondition(Expression whereClause, SqlIdentifier first, SqlIdentifier second)
   {
      boolean result = false;

		// Only And combinations are looked into; an Or or other logical operator never matches.
		if (whereClause instanceof LogicalExpression2)
		{
			LogicalExpression2 expr = (LogicalExpression2)whereClause;
			if (expr.getOperator() == LogicalOp.And)
			{
				AbstractValue left = expr.getLeft();
				AbstractValue right = expr.getRight();

				// The right side is only checked when the left side does not match.
				if (left instanceof Expression && isSimpleCondition((Expression)left))
					result = pairMatchesCondition((Expression)left, first, second);

				if (((!result) && right instanceof Expression) && isSimpleCondition((Expression)right))
					result = pairMatchesCondition((Expression)right, first, second);
			}
		}
		else if (whereClause instanceof BinaryExpression2 && isSimpleCondition(whereClause))
      {
			// When both tables are virtual the comparison must join their aliases; otherwise only
			// the table kinds are checked.
			if (QueryAnalyzer.isVirtualTable(first) && QueryAnalyzer.isVirtualTable(second))
				result = isEqualityBetween((BinaryExpression2)whereClause, first.getAlias(), second.getAlias());
			else if (QueryAnalyzer.isVirtualTable(first))
			{
				// Only one side is virtual; accept it when the other is a plain table.
				if (second.isPlainTable())
					result = true;
			}
			else if (QueryAnalyzer.isVirtualTable(second))
			{
				// The same as the previous case, with the sides swapped.
				if (first.isPlainTable())
					result = true;
			}
			else if (first.isPlainTable() && second.isPlainTable())
			{
				result = true;
			}
		}

      return result;
   }

   /**
    * Determines if the two sides of the binary expression match the names
    * passed, in either order.
    */
	protected static boolean isEqualityBetween(BinaryExpression2 expr, String name1, String name2)
   {
      boolean result = false;
		ColumnRef3 column1 = (ColumnRef3)expr.getLeft();
		ColumnRef3 column2 = (ColumnRef3)expr.getRight();

		if (StringUtil.namesMatch(name1, column1.getTableName()) && StringUtil.namesMatch(name2, column2.getTableName()))
			result = true;
		else if (StringUtil.namesMatch(name1, column2.getTableName()) && StringUtil.namesMatch(name2, column1.getTableName()))
			result = true;

      return result;
   }

	/**
	 * Follows constraint tables to the end of the chain.
	 */
	private static SqlIdentifier getRightmost(SqlIdentifier table)
	{
		SqlIdentifier result = table;
		if (table.hasConstraint())
   			result = getRightmost(table.getConstraint().getTable());
			
		return result;
	}
	
	/**
	 * Follows the left side of nested joins down to the first table.
	 */
	private static SqlIdentifier getLeftmost(SqlIdentifier table)
	{
		SqlIdentifier result = table;
		if (table.isJoin())
   			result = getLeftmost(table.getLeft());
			
		return result;
	}
}
