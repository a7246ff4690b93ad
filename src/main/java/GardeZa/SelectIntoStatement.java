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
