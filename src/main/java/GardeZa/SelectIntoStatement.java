package GardeZa;

/**
 * A SELECT ... INTO statement: a query whose rows go into the table named after INTO.
 */
public class SelectIntoStatement extends SelectQuery {
    private TableRef target;

    public SelectIntoStatement(SqlTranslator owner, TableRef target) {
        super(owner);
        this.target = target;
    }

    /** The table the rows go into. */
    public TableRef getTarget() {
        return target;
    }

    /**
     * Where an export writes to: the INTO target names it, so this is the first non-empty of the
     * target's catalog, schema and name (a name such as [csv://C:/out.csv] is kept whole).
     */
    public String getUrl() {
        if (target == null)
            return null;
        if (!StringUtil.isNullOrEmpty(target.getCatalog()))
            return target.getCatalog();
        if (!StringUtil.isNullOrEmpty(target.getSchema()))
            return target.getSchema();
        return target.getName();
    }

    /**
     * The query alone, without its INTO target, so that it renders as a plain SELECT.
     */
    public SelectQuery getSelect() {
        SelectQuery select = new SelectQuery(getOwner());
        select.copyFrom(this);
        return select;
    }

    @Override
    public Object clone() {
        SelectIntoStatement copy = new SelectIntoStatement(null, null);
        copy.copyFrom(this);
        return copy;
    }

    @Override
    protected void copyFrom(AbstractFieldNode other) {
        super.copyFrom(other);
        if (other instanceof SelectIntoStatement) {
            TableRef from = ((SelectIntoStatement) other).target;
            target = from == null ? null : (TableRef) from.clone();
        }
    }
}
