/*
 * Records a column rename as an AlterSpec of kind RENAME_COLUMN, holding the old and new column
 * names, which the constructor sets once. The base class receives an empty CloneableList of
 * QueryNode and three false flags.
 */
package GardeZa;

public final class RenameColumnOperation extends AlterSpec
{

    private final NamedEntity oldColumn;
    private final NamedEntity newColumn;

    public RenameColumnOperation(NamedEntity oldColumn, NamedEntity newColumn)
    {
        super(AlterTableOperation.RENAME_COLUMN, new CloneableList<QueryNode>(), false, false, false);
        this.oldColumn = oldColumn;
        this.newColumn = newColumn;
    }

    public NamedEntity getOldColumn()
    {
        return oldColumn;
    }

    public NamedEntity getNewColumn()
    {
        return newColumn;
    }

}
