package GardeZa;

import java.util.ArrayList;
import java.util.List;

/**
 * A correlated sub-query as a condition: TRUE when the inner query returns any row and FALSE
 * otherwise. Its arguments are the columns of the outer query that the inner query refers to.
 */
public class JoinExpr extends DelegatingQuery {
	private SelectQuery owner;
	private List<StepCursor> columns;
	private List<StepCursor> dummyColumns;
	private RowFilter2 cache;

	public JoinExpr(SelectQuery owner, WrapperNode inner, List<TreeNode> columns, String alias,
			JoinKey parent, ProtocolHandler planner, RemoteFileService source) {
		// Without correlated columns the result is the same for every row, so it is kept.
		super(inner, alias, parent, planner, source, columns == null || columns.size() == 0);
		this.owner = owner;
		this.columns = new ArrayList<StepCursor>();

		if (columns != null) {
			for (TreeNode column : columns) {
				column.setHandler(this);
				this.columns.add(column);
			}
		}

		// With no correlated columns, a single dummy column is made so that getArguments never
		// returns an empty list.
		if (this.columns.size() == 0) {
			this.dummyColumns = new ArrayList<StepCursor>();
			this.dummyColumns.add(new ExpressionNode(new FunctionSymbol("dummy", new CloneableList()), this,
					new TableRef("dummy")));
		}
	}

	/**
	 * A condition is read outside the select list (as ExistsExpr is), so neither it nor the
	 * columns under it are result columns.
	 */
	@Override
	public boolean isReadOnly() {
		return true;
	}

	/**
	 * A condition sorts after the columns of the select list, as ExistsExpr does.
	 */
	@Override
	public int getOrdinal() {
		return Integer.MAX_VALUE;
	}

	/**
	 * Only column replacements are taken, because createQuery hands every column on as one.
	 */
	@Override
	public void replaceArgument(StepCursor oldColumn, StepCursor newColumn) {
		if (!(newColumn instanceof TreeNode))
			return;

		for (int i = 0; i < columns.size(); i++) {
			if (oldColumn == columns.get(i)) {
				columns.set(i, newColumn);
				return;
			}
		}

		if (dummyColumns != null) {
			for (int i = 0; i < dummyColumns.size(); i++) {
				if (oldColumn == dummyColumns.get(i)) {
					dummyColumns.set(i, newColumn);
					return;
				}
			}
		}
	}

	@Override
	public List<StepCursor> getArguments() {
		return columns.size() > 0 ? columns : dummyColumns;
	}

	/**
	 * A fresh copy over the same correlated columns.
	 */
	@Override
	protected AbstractColumn createQuery(WrapperNode inner, String alias, JoinKey parent, ProtocolHandler planner,
			RemoteFileService source) {
		List<TreeNode> correlated = new ArrayList<TreeNode>();
		for (StepCursor column : columns) {
			correlated.add((TreeNode) column);
		}
		return new JoinExpr(owner, inner, correlated, alias, parent, planner, source);
	}

	/**
	 * The correlated columns are read on the outer row and their values stored in the cache before
	 * the query runs; bindColumns hands the same cache to the inner query.
	 */
	@Override
	public ValueResult evaluate(NodeList2 row) throws Exception {
		for (StepCursor column : columns) {
			if (cache == null)
				cache = new RowFilter2();
			TreeNode node = (TreeNode) column;
			cache.put(node, new TypedValue(node.createEntry(-1).getDataType(), node.evaluate(row).getValue(), null));
		}
		return super.evaluate(row);
	}

	@Override
	protected RowFilter2 bindColumns(ObjectStatement statement, ExecutionContext context) {
		super.bindColumns(statement, context);
		return cache;
	}

	/**
	 * Any result passes; runQuery then looks only at whether it has rows.
	 */
	@Override
	protected boolean isValid(ResultCursor cursor) throws Exception {
		return cursor != null;
	}

	@Override
	protected ValueResult runQuery(ResultCursor cursor) throws Exception {
		return cursor.hasResult() ? ThreeValuedBoolean.TRUE : ThreeValuedBoolean.FALSE;
	}
}
