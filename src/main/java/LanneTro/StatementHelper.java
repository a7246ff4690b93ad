package LanneTro;

/**
 * An ADD COLUMN alter action; the IF NOT EXISTS flag takes no part in the SQL the dialects write.
 */
public final class StatementHelper extends BaseOperation
{
	public StatementHelper(ExpressionList columns, boolean explicit, boolean ifNotExists)
	{
		super(AlterTableOperation.ADD_COLUMN, columns, false, false, explicit);
	}
}
