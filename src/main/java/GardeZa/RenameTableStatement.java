package GardeZa;

public final class RenameTableStatement extends DdlStatement {
    private final TableRef tableName;

    public RenameTableStatement(TableRef tableName) {
        super(Tokenizer.RENAME_TABLE, new CloneableList<QueryNode>(), false, false, false);
        this.tableName = tableName;
    }

    public TableRef getTableName() {
        return this.tableName;
    }
}
