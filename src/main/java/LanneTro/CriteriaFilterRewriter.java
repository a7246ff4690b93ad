package LanneTro;

import java.util.Hashtable;

/**
 * Rewriter that drops from the criteria the comparisons on columns that the column sets of the
 * statement's table do not include (see ColumnInfo2.isIncluded).
 */
public class CriteriaFilterRewriter extends QueryRewriter
{
	private final Hashtable<String, ColumnSet2> filtersByName;
	private final boolean excludeUnmatched;
	private final SqlIdentifier sourceContext;

	/**
	 * @param filtersByName the column sets indexed by lower-cased table name.
	 * @param sourceContext the table for which filtering is performed.
	 * @param excludeUnmatched whether columns that are not included are dropped.
	 */
	public CriteriaFilterRewriter(Hashtable<String, ColumnSet2> filtersByName, SqlIdentifier sourceContext, boolean excludeUnmatched)
	{
		this.filtersByName = filtersByName;
		this.excludeUnmatched = excludeUnmatched;
		this.sourceContext = sourceContext;
	}

	@Override
	protected QualifiedObject rewriteExpression(QualifiedObject item)
		throws Exception
	{
		// Only column references in the criteria clause are filtered; everything else goes
		// through unchanged.
		if (Clause.CRITERIA == clause && item instanceof ColumnRef3 && filtersByName != null)
		{
			String canonicalName = StringUtil.normalizeKey(sourceContext.getName());
			ColumnSet2 columns = filtersByName.get(canonicalName);
			if (columns != null)
			{
				ColumnInfo2 columnFilter = columns.containsColumn(item.getName()) ? columns.getColumn(item.getName()) : null;
				boolean included = columnFilter != null && columnFilter.isIncluded();
				// An item is dropped only when its table has a column set, the column is not
				// included, and excludeUnmatched is set.
				if (!included && excludeUnmatched)
				{
					return null;
				}
			}
		}
		return super.rewriteExpression(item);
	}

	@Override
	protected Expression rewriteCondition(Expression condition)
		throws Exception
	{
		if (condition instanceof LogicalExpression2)
		{
			LogicalExpression2 le = (LogicalExpression2) condition;
			AbstractValue left = rewriteItem(le.getLeft());
			AbstractValue right = rewriteItem(le.getRight());
			// When neither side changes, the original node is returned so no new tree is built.
			if (left == le.getLeft() && right == le.getRight())
			{
				return le;
			}
			if (left != null && right != null)
			{
				return new LogicalExpression2(left, le.getOperator(), right);
			}
			else if (left != null)
			{
				return (Expression) left;
			}
			else if (right != null)
			{
				return (Expression) right;
			}
			return null;
		}

		if (condition instanceof BinaryExpression2)
		{
			BinaryExpression2 be = (BinaryExpression2) condition;
			AbstractValue left = rewriteItem(be.getOperand());
			AbstractValue right = be.getRight() == null ? null : rewriteItem(be.getRight());
			// Both sides are required; a partial comparison is dropped.
			if (left == null || (be.getRight() != null && right == null))
			{
				return null;
			}
			if (left == be.getOperand() && right == be.getRight())
			{
				return be;
			}
			return new BinaryExpression2(left, be.getOperator(), be.getModifier(), right, be.getEscape());
		}

		return super.rewriteCondition(condition);
	}
}
