/*
 * ALTER TABLE operation of kind RENAME_TABLE, with no sub-nodes and every flag false, carrying the
 * table reference it was built with.
 */
package GardeZa;

public final class RenameTableStatement extends AlterSpec {
    private final TableRef tableName;

    public RenameTableStatement(TableRef tableName) {
        super(AlterTableOperation.RENAME_TABLE, new CloneableList<QueryNode>(), false, false, false);
        this.tableName = tableName;
    }

    public TableRef getTableName() {
        return this.tableName;
    }
}
