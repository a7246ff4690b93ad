package GardeZa;

/**
 * The join by which a table enters a query: its kind, the joined table, the ON condition, and the
 * join's option and flags as the statement gives them.
 */
public class JoinRef
{
    private final JoinType joinType;
    private final TableRef table;
    private final BaseExpression condition;
    private final String joinOption;
    private final int flags;

    public JoinRef(JoinType joinType, TableRef table, BaseExpression condition, String joinOption, int flags)
    {
        this.joinType = joinType;
        this.table = table;
        this.condition = condition;
        this.joinOption = joinOption;
        this.flags = flags;
    }

    /**
     * A join with no option and no flags.
     */
    public JoinRef(JoinType joinType, TableRef table, BaseExpression condition)
    {
        this(joinType, table, condition, null, 0);
    }

    public JoinType getJoinType() { return joinType; }

    /**
     * The join's kind as it is named in SQL, e.g. "INNER" or "LEFT".
     */
    public String getJoinTypeName() { return joinType.name(); }

    public TableRef getTable() { return table; }

    public TableRef getJoinedRef() { return getTable(); }

    public TableRef getTableRef() { return getTable(); }

    public BaseExpression getCondition() { return condition; }

    public String getJoinOption() { return joinOption; }

    public String getNext() { return getJoinOption(); }

    public String getUsing() { return getJoinOption(); }

    public int getFlags() { return flags; }

    public int getJoinAttribute() { return getFlags(); }
}
