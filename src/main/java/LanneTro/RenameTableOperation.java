package LanneTro;

/**
 * The RENAME TO action of an ALTER TABLE statement: the table's new name.
 */
public final class RenameTableOperation extends BaseOperation
{

	private final SqlIdentifier tableName;

	public RenameTableOperation(SqlIdentifier tableName)
	{
		// A rename carries no column specs, so an empty list is passed.
		super(AlterTableOperation.RENAME_TABLE, new ExpressionList<ColumnSpec>(), false, false, false);
		this.tableName = tableName;
	}

	public SqlIdentifier getTableName()
	{
		return this.tableName;
	}
}
