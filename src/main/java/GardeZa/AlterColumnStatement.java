/*
 * Wraps a list of query parts as an alter-table specification for the ALTER_COLUMN operation,
 * passing false for all three of the base class's flags.
 */
package GardeZa;

public final class AlterColumnStatement extends AlterSpec
{
	public AlterColumnStatement(CloneableList<QueryNode> parts)
	{
		super(AlterTableOperation.ALTER_COLUMN, parts, false, false, false);
	}
}
