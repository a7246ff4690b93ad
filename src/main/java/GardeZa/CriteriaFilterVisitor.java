package GardeZa;

import java.util.Hashtable;

/**
 * Visitor that filters or transforms expressions based on the specified filters.
 */
public class CriteriaFilterVisitor extends QueryVisitor {

	private final Hashtable<String, ColumnMetaDataList> filtersByName;
	private final boolean excludeUnmatched;
	private final TableRef sourceContext;

	/**
	 * Creates a filter visitor.
	 * @param filtersByName the filters indexed by fully or partially qualified name.
	 * @param sourceContext the source context for which filtering is performed.
	 * @param excludeUnmatched whether non-matching expressions should be excluded.
	 */
	public CriteriaFilterVisitor(Hashtable<String, ColumnMetaDataList> filtersByName, TableRef sourceContext, boolean excludeUnmatched) {
		this.filtersByName = filtersByName;
		this.excludeUnmatched = excludeUnmatched;
		this.sourceContext = sourceContext;
	}

	@Override
	protected NamedEntity rewriteProjection(NamedEntity nmi)
			throws Exception {
		// Only function items in the criteria clause are filtered; everything else goes through
		// unchanged.
		if (QueryVisitor.Clause.CRITERIA == currentClause && nmi instanceof TypedFunctionItem) {
			String canonicalName = StringUtil.normalizeKey(sourceContext.getName());
			if (filtersByName.containsKey(canonicalName)) {
				Column columnFilter = filtersByName.get(canonicalName).getColumn(nmi.getPrimaryName());
				boolean included = columnFilter != null && columnFilter.isIncluded();
				// An item is dropped only when its table has a filter entry, the column is not
				// included, and excludeUnmatched is set.
				if (!included && excludeUnmatched) {
					return null;
				}
			}
		}
		return super.rewriteProjection(nmi);
	}

	@Override
	protected BaseExpression rewriteCondition(BaseExpression cond)
			throws Exception {
		if (cond instanceof LogicalExpression) {
			LogicalExpression le = (LogicalExpression) cond;
			AbstractItem left = rewriteExpression(le.getLeft());
			AbstractItem right = rewriteExpression(le.getRight());
			// When neither side changes, the original node is returned so no new tree is built.
			if (left == le.getLeft() && right == le.getRight()) {
				return le;
			}

			if (left != null && right != null) {
				return new LogicalExpression(left, le.getOperator(), right);

			} else if (left != null) {
				return (BaseExpression) left;
			} else if (right != null) {
				return (BaseExpression) right;
			}
			return null;
		}

		if (cond instanceof ComparisonExpression) {
			ComparisonExpression be = (ComparisonExpression) cond;
			AbstractItem left = rewriteExpression(be.getLeftExpression());
			AbstractItem right = rewriteExpression(be.getRightExpression());
			if (left == be.getLeftExpression() && right == be.getRightExpression()) {
				return be;
			}

			// both sides are required; a partial comparison is dropped
			if (left != null && right != null) {
				return new ComparisonExpression(left, be.getComparisonOperator(), right);

			}
			return null;
		}

		return super.rewriteCondition(cond);
	}

}
