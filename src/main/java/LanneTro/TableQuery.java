/*
 * Extends GroupedQuery with a source identifier and a condition binding. The two full constructors
 * differ only in whether fqtn is a list or a single identifier. toBase rebuilds a plain
 * GroupedQuery from the inherited getters and leaves out both extra fields, while clone
 * deep-copies them.
 */
package LanneTro;

public class TableQuery extends GroupedQuery {
    private SqlIdentifier source;
    private ResourceBinding condition;

    public TableQuery(ParentContext parent) {
        super(parent);
    }

    public TableQuery(SqlIdentifier source, ResourceBinding condition, ExpressionList<QualifiedObject> sources, Expression joins, Expression where, ExpressionList<ColumnRef> columns, ExpressionList<AbstractValue> groups, boolean distinct, ExpressionList<SqlIdentifier> fqtn, ExpressionList<ResourceBinding> data, boolean explicit, AbstractValue top, AbstractValue offset, boolean strict, ParentContext parent) {
        super(sources, joins, where, columns, groups, distinct, fqtn, data, explicit, top, offset, strict, parent);
        this.source = source;
        this.condition = condition;
    }

    public TableQuery(SqlIdentifier source, ResourceBinding condition, ExpressionList<QualifiedObject> sources, Expression joins, Expression where, ExpressionList<ColumnRef> columns, ExpressionList<AbstractValue> groups, boolean distinct, SqlIdentifier fqtn, ExpressionList<ResourceBinding> data, boolean explicit, AbstractValue top, AbstractValue offset, boolean strict, ParentContext parent) {
        super(sources, joins, where, columns, groups, distinct, fqtn, data, explicit, top, offset, strict, parent);
        this.source = source;
        this.condition = condition;
    }

    public String conditionText() {
        // Formats the condition's target with a null argument; with no condition the result is
        // null.
        if( condition != null )
            return condition.getTarget().format((String) null);

        return null;
    }

    public ResourceBinding getCondition() {
        return condition;
    }

    public SqlIdentifier getSource() {
        return source;
    }

    public GroupedQuery toBase() {
        return new GroupedQuery(getSelectColumnList(), getHaving(), getWhere(), getOrderBy(), getGroupBy(), isWithRollup(), getTables(), getHints(), isForUpdate(), getLimit(), getOffset(), isDistinct(), getContext());
    }

    @Override
    public Object clone() {
        // Starts from an instance with a null parent, and copyFrom then fills in the state.
        TableQuery qf1 = new TableQuery(null);
        qf1.copyFrom(this);
        return qf1;
    }

    @Override
    protected void copyFrom(AbstractStatement fromStatement) {
        super.copyFrom(fromStatement);
        // The cast throws ClassCastException if the other statement is not a TableQuery. Source
        // and condition are cloned so the copy can change without touching the original, and nulls
        // stay null.
        TableQuery opposite = (TableQuery) fromStatement;

        source = (opposite.source == null) ? null : (SqlIdentifier) opposite.source.clone();
        condition = (opposite.condition == null) ? null : (ResourceBinding) opposite.condition.clone();
    }
}
