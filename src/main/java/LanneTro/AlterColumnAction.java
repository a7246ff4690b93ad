package LanneTro;

/**
 * An ALTER COLUMN alter action on the column definitions given.
 */
public final class AlterColumnAction extends BaseOperation
{
	public AlterColumnAction(ExpressionList columns)
	{
		super(AlterTableOperation.ALTER_COLUMN, columns, false, false, false);
	}
}
