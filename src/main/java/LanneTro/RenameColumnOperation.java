/*
 * Holds the source and target qualified names of a column rename, built on BaseOperation with the
 * RENAME_COLUMN kind, an empty column list and three false flags.
 */
package LanneTro;

public final class RenameColumnOperation extends BaseOperation
{

	private final QualifiedObject m_from;
	private final QualifiedObject m_to;

	public RenameColumnOperation(
		QualifiedObject from,
		QualifiedObject to)
	{
		super(AlterTableOperation.RENAME_COLUMN, new ExpressionList<ColumnSpec>(), false, false, false);
		m_from = from;
		m_to = to;
	}

	public QualifiedObject getFrom()
    {
        return m_from;
	}

	public QualifiedObject getTo()
    {
        return m_to;
	}
}
