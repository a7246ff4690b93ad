package GardeZa;

/**
 * ALTER COLUMN statement; all three flags are passed as false.
 */
public final class AlterColumnStatement extends AlterStatementBase
{
	public AlterColumnStatement(CloneableList<QueryNode> parts)
	{
		super(Tokenizer.ALTER_COLUMN, parts, false, false, false);
	}
}
