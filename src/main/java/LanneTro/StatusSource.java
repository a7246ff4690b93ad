package LanneTro;

/**
 * Both column lookups go through getChild, so overriding getChild changes both.
 */
public interface StatusSource extends Value, TreeNode3
    {
    boolean isClosed();
    boolean isReady();
    boolean isDeterministic();
    boolean isConstant();
    boolean hasColumnName();
    boolean isNullable();
    /**
     * The column of the child at the index; -1 gives the column of this node.
     */
    default ColumnInfo2 getColumnInfo(int index) { return getChild(index); }
    /**
     * Same as getColumnInfo, including -1 for this node.
     */
    default ColumnInfo2 getColumn(int index) { return getChild(index); }
    // The names callers use for the members above: a function (not a column of a table) is ready, a bound column has a column name.
    default boolean isFunction() { return isReady(); }
    default boolean isBound() { return hasColumnName(); }
    }
