package GardeZa;

/**
 * One action of an ALTER TABLE statement: its kind and the column definitions it carries.
 */
public abstract class AlterSpec extends AbstractHandler
{
    private final AlterTableOperation option;
    private CloneableList<QueryNode> columns;
    /** Whether the COLUMN keyword was written. */
    protected final boolean explicit;

    /**
     * The two fixed flags of the subclasses take no part in the SQL the dialects write.
     */
    protected AlterSpec(AlterTableOperation option, CloneableList<QueryNode> columns, boolean fixedFlag1, boolean fixedFlag2, boolean explicit)
    {
        this.option = option;
        this.columns = columns;
        this.explicit = explicit;
    }

    public AlterTableOperation getOption()
    {
        return this.option;
    }

    public CloneableList<QueryNode> getColumns()
    {
        return this.columns;
    }

    public void setColumns(CloneableList<QueryNode> columns)
    {
        this.columns = columns;
    }
}
