package GardeZa;

import java.util.List;

/**
 * A column node of an outline: the parent of a step cursor, with the flags a column takes from
 * its parent and its display and secondary indexes.
 */
public interface OutlineNode
{
	void assign(Object value);

	boolean matchesSource(Object source);

	boolean containsAnyItem(List<Object> items);

	String getName();

	String getTitle2();

	String getDescription();

	boolean isReadOnly();

	boolean isNullable2();

	boolean isSearchable();

	boolean isAutoIncrement();

	boolean isCaseSensitive();

	boolean isSigned();

	boolean isExpandable();

	OutlineNode getParent();

	List<StepCursor> getChildren();

	OutlineNode[] asArray();

	boolean isSameAs(OutlineNode other) throws Exception;

	void attach(Object value);

	void setArguments(StepCursor first, StepCursor second);

	/**
	 * Evaluates the secondary expression of this node against the current row.
	 */
	ValueResult evaluateSecondary(NodeList2 cursor) throws Exception;

	void setSecondIndex(int index);

	int getSecondIndex();

	void setDisplayIndex(int index);

	int getDisplayIndex();

	int getDataType();

	int getScale();

	Column createEntry(int ordinal);
}
