package GardeZa;

/**
 * Defines an element in an outline.
 */
public interface TreeNode extends StepCursor
{
	/**
	 * Kind value for the node, typed as TableRef.
	 */
	TableRef getKind();
	void setKind(TableRef value);

	/**
	 * Returns the branch value.
	 *
	 * @return Branch title.
	 */
	String getTitle();

	/**
	 * Returns the tree body.
	 *
	 * @return Tree body.
	 */
	AbstractItem getBody();

	/**
	 * Returns the tree footer.
	 *
	 * @return Tree footer.
	 */
	AbstractItem getFooter();

	boolean isClosed();

	/**
	 * Sets the node mode.
	 *
	 * @param value Mode value.
	 */
	void setMode(int value);

	int getFlags();

	/**
	 * Sets the priority using the given layout column.
	 */
	void setPriority(int value, Column layout);
	void setHandler( OutlineNode handler );

	/**
	 * Adds a new node to this tree.
	 * @param node Child tree node.
	 */
	void append(TreeNode node)
		throws Exception;

	/**
	 * Inserts a child of the given entry type at the index and returns the new node.
	 */
	TreeNode insertChild(int index, ClauseResolver.ColumnMap.ColumnEntry entry)
		throws Exception;

	/**
	 * Returns the index of this entry within the parent branch.
	 *
	 * @return Child index, if any.
	 */
	int getIndex();

	/**
	 * Returns the type of node that this entry represents.
	 *
	 * @return Entry type;
	 */
	ClauseResolver.ColumnMap.ColumnEntry getType();

	boolean hasExpression();

	/**
	 * Evaluates this node against the current row.
	 */
	ValueResult evaluate(NodeList2 cursor)
		throws Exception;

	void resolve(DataSource3 context)
		throws Exception;

	/**
	 * Appends rendering of element to string buffer.
	 *
	 * @param sb String buffer instance.
	 * @return String buffer instance for chaining.
	 */
	StringBuilder appendTo(StringBuilder sb)
		throws Exception;
}
