package LanneTro;

import java.util.List;

/**
 * A node of the query plan's tree: its place among its parent and children, its state flags,
 * and the value it resolves to for a row.
 */
public interface TreeNode3 {

	/**
	 * The parent node, or null at the top of the tree; the state flags of a node are read from
	 * its parent.
	 */
	TreeNode3 duplicate();

	List<StatusSource> getChildren();

	TreeNode3[] getSiblings();

	/**
	 * The column of the child at the index; -1 gives the column of this node.
	 */
	ColumnInfo2 getChild(int index);

	void replaceChild(StatusSource child, StatusSource replacement) throws Exception;

	/**
	 * True when the node stands for the same thing as this one.
	 */
	boolean isAncestorOf(TreeNode3 node) throws Exception;

	boolean isRoot();

	boolean isLocked();

	boolean isExpanded();

	boolean isEnabled();

	boolean isOpen();

	boolean isVisible();

	boolean isSelected();

	String getName();

	String getText();

	String getTooltip();

	int getIndex();

	void setIndex(int index);

	int getDepth();

	void setDepth(int depth);

	void accept(DataSourceSession session) throws Exception;

	Value resolve(Context2 row) throws Exception;

	Value resolveAlt(Context2 row) throws Exception;
}
