package LanneTro;

/**
 * The join by which a table enters a query: its kind, the joined table, the ON condition, and the
 * join's option and flags as the statement gives them.
 */
public class Constraint
{
    private final JoinType joinType;
    private final SqlIdentifier table;
    private final Expression condition;
    private final String joinOption;
    private final int flags;

    public Constraint(JoinType joinType, SqlIdentifier table, Expression condition, String joinOption, int flags)
    {
        this.joinType = joinType;
        this.table = table;
        this.condition = condition;
        this.joinOption = joinOption;
        this.flags = flags;
    }

    public Constraint(JoinType joinType, SqlIdentifier table, Expression condition)
    {
        this(joinType, table, condition, null, 0);
    }

    public JoinType getJoinType() { return joinType; }

    public JoinType getType() { return getJoinType(); }

    public JoinType getName() { return getJoinType(); }

    public SqlIdentifier getTable() { return table; }

    public SqlIdentifier getIdentifier() { return getTable(); }

    public SqlIdentifier getFromItem() { return getTable(); }

    public SqlIdentifier getTarget() { return getTable(); }

    public SqlIdentifier getItem() { return getTable(); }

    public SqlIdentifier getColumn() { return getTable(); }

    public Expression getCondition() { return condition; }

    public Expression getCriteria() { return getCondition(); }

    public Expression getArguments() { return getCondition(); }

    public String getJoinOption() { return joinOption; }

    public String getUsingColumns() { return getJoinOption(); }

    public String getHint() { return getJoinOption(); }

    public String getModifiers() { return getJoinOption(); }

    public int getFlags() { return flags; }

    public int getJoinHint() { return getFlags(); }

    public int getHints() { return getFlags(); }

    public int getOptions() { return getFlags(); }
}
