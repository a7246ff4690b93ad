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
	void setHandler( JoinKey handler );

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

	/**
	 * Whether the column is a function rather than a column of a table.
	 */
	boolean isExpression();

	boolean hasColumnName();

	String getColumnName();

	/**
	 * Whether the value is one the server computes: a server-side function or a pseudo column.
	 */
	boolean isServerValue();

	boolean isInInsert();

	boolean isInUpdate();

	boolean isInDelete();

	boolean isInWhere();

	boolean hasRowKey();

	String getRowKey();

	/**
	 * The table alias of the column, or the description it was given.
	 */
	String getDescription();

	boolean isExpandable();

	void attach(Object value);

	void setSecondIndex(int index);

	int getSecondIndex();

	// The names callers use for the members above.

	default boolean isConstant() { return hasExpression(); }

	default boolean isFunction() { return isExpression(); }

	/**
	 * The place the column sorts at among the query's columns: its sort key (setMode, getFlags),
	 * which puts the select list first and the hidden columns last.
	 */
	default int getOrdinal() { return getFlags(); }

	default void prepare(DataSource3 context) throws Exception { resolve(context); }

	default String getTableAlias() { return getDescription(); }

	default TreeNode createCopy(int index, ClauseResolver.ColumnMap.ColumnEntry entry) throws Exception { return insertChild(index, entry); }

	default String getExpressionText() throws Exception { return appendTo(new StringBuilder()).toString(); }
}
