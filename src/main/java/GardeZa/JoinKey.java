package GardeZa;

import java.util.List;

/**
 * A named node of a SQL expression tree: its arguments and children, where in the statement it
 * stands, and how it is evaluated against a row.
 */
public interface JoinKey
{
	String getName();

	String getLabel();

	JoinKey getParent();

	JoinKey[] getChildren();

	List<StepCursor> getArguments();

	void replaceArgument(StepCursor target, StepCursor replacement) throws Exception;

	boolean isSameAs(JoinKey other) throws Exception;

	/**
	 * Marks the object as one this node stands for; typeOf then finds it.
	 */
	void assign(Object object);

	boolean typeOf(Object object);

	boolean containsAnyItem(List<Object> objects);

	boolean isAggregate();

	String toSql();

	void prepare(DataSource3 context) throws Exception;

	ValueResult evaluate(NodeList2 values) throws Exception;

	/**
	 * Evaluates the node over all the rows of a group.
	 */
	ValueResult evaluateAll(NodeList2 values) throws Exception;

	Column createEntry(int ordinal);

	int getDataType();

	void setDataType(int value);

	int getOrdinal();

	void setOrdinal(int ordinal);

	boolean isInSelect();

	boolean isInWhere();

	boolean isInGroupBy();

	boolean isInHaving();

	boolean isInOrderBy();

	boolean isInJoin();

	default void bind(DataSource3 context) throws Exception { prepare(context); }

	default ValueResult evaluateGrouped(NodeList2 values) throws Exception { return evaluateAll(values); }

	default void setIndex(int ordinal) { setOrdinal(ordinal); }

	default JoinKey[] getComponents() { return getChildren(); }

	default boolean isGroupBy() { return isInGroupBy(); }

	default boolean isJoinCondition() { return isInJoin(); }

	/**
	 * A sort key (ORDER BY) groups rows as a GROUP BY key does, each row kept apart.
	 */
	default boolean isDistinct() { return isInOrderBy(); }

	/**
	 * Whether the node stands outside the select list, as in the other clauses; taken from the parent.
	 */
	default boolean isReadOnly() { return getParent() != null && getParent().isReadOnly(); }

	/**
	 * Whether the node is an aggregate or stands under one.
	 */
	default boolean isSigned() { return isAggregate() || (getParent() != null && getParent().isSigned()); }

	default boolean isSearchable() { return getParent() != null && getParent().isSearchable(); }

	/**
	 * The display index of a node that has no own one is its ordinal.
	 */
	default void setDisplayIndex(int index) { setOrdinal(index); }

	default int getDisplayIndex() { return getOrdinal(); }
}
