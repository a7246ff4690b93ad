package LanneTro;

/**
 * One action of an ALTER TABLE statement: its kind and the column definitions it carries.
 */
public abstract class BaseOperation
{
	private final AlterTableOperation operationType;
	private ExpressionList columns;
	/** Whether the COLUMN keyword was written. */
	protected final boolean explicit;

	/**
	 * The two fixed flags of the subclasses take no part in the SQL the dialects write.
	 */
	protected BaseOperation(AlterTableOperation operationType, ExpressionList columns, boolean fixedFlag1, boolean fixedFlag2, boolean explicit)
	{
		this.operationType = operationType;
		this.columns = columns;
		this.explicit = explicit;
	}

	public AlterTableOperation getOperationType()
	{
		return this.operationType;
	}

	public AlterTableOperation getOperation() { return getOperationType(); }

	public AlterTableOperation actionType() { return getOperationType(); }

	public ExpressionList getColumns()
	{
		return this.columns;
	}

	public ExpressionList columns() { return getColumns(); }

	public ExpressionList getValues() { return getColumns(); }

	public void setValues(ExpressionList columns)
	{
		this.columns = columns;
	}
}
