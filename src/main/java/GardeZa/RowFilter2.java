package GardeZa;

import java.util.ArrayList;
import java.util.List;

/**
 * Outer-row values of the correlated columns of a subquery (JoinExpr), handed from the statement
 * through the planner (DataSource3.applyEdit) to the inner query, whose join cursor puts each in
 * as a constant (AbstractJoinCursor.applyIndexes). A leaf of the inner query finds its value by
 * the same node, or by the same column name and table alias.
 */
public class RowFilter2 implements ValueResolver
{
	private List<TreeNode> nodes = new ArrayList<TreeNode>();
	private List<TypedValue> values = new ArrayList<TypedValue>();

	/**
	 * Stores the value of a column node; a node stored before gets the new value.
	 */
	public void put(TreeNode node, TypedValue value) {
		int i = nodes.indexOf(node);
		if (i >= 0) {
			values.set(i, value);
		} else {
			nodes.add(node);
			values.add(value);
		}
	}

	/**
	 * Ready once it holds at least one value.
	 */
	@Override
	public boolean isReady() {
		return !nodes.isEmpty();
	}

	/**
	 * The value stored for the node, or null when no stored column matches it. A column that its
	 * own query has a place for in its row (one of its own tables) keeps it: only one left at the
	 * 'no index' ordinal (Integer.MAX_VALUE) takes the outer value.
	 */
	@Override
	public TypedValue resolve(JoinKey key) {
		if (!(key instanceof TreeNode) || ((TreeNode) key).getFlags() != Integer.MAX_VALUE)
			return null;
		TreeNode node = (TreeNode) key;
		for (int i = 0; i < nodes.size(); i++) {
			TreeNode stored = nodes.get(i);
			if (stored == node)
				return values.get(i);
			if (stored.getName() != null && stored.getName().equalsIgnoreCase(node.getName())
					&& stored.getDescription() != null && stored.getDescription().equalsIgnoreCase(node.getDescription()))
				return values.get(i);
		}
		return null;
	}
}
