package LanneTro;

import java.util.ArrayList;
import java.util.List;

/**
 * Outer-row values of the correlated columns of a subquery, handed through the planner to the
 * inner query: each column node keeps the value of the current outer row. A leaf node of the inner
 * query finds its value by the same node, or by the same column name and table alias.
 */
public class BlockWriter {
	private List<TreeNode3> nodes = new ArrayList<TreeNode3>();
	private List<ColumnValue> values = new ArrayList<ColumnValue>();

	/**
	 * Stores the value of a column node; a node stored before gets the new value.
	 */
	public void put(TreeNode3 node, ColumnValue value) {
		int i = nodes.indexOf(node);
		if (i >= 0) {
			values.set(i, value);
		} else {
			nodes.add(node);
			values.add(value);
		}
	}

	/**
	 * Active once it holds at least one value.
	 */
	public boolean isActive() {
		return !nodes.isEmpty();
	}

	/**
	 * The value stored for the node, or null when no stored column matches it.
	 */
	public ColumnValue lookup(TreeNode3 node) {
		for (int i = 0; i < nodes.size(); i++) {
			TreeNode3 key = nodes.get(i);
			if (key == node)
				return values.get(i);
			if (key.getName() != null && key.getName().equalsIgnoreCase(node.getName())
					&& key.getTooltip() != null && key.getTooltip().equalsIgnoreCase(node.getTooltip()))
				return values.get(i);
		}
		return null;
	}
}
