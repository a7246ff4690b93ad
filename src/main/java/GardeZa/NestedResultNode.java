/*
 * Subquery node that only accepts a result with one row and at most one column, and turns that
 * cell into a single value. createQuery builds more nodes of this same kind.
 */
package GardeZa;

public class NestedResultNode extends DelegatingQuery {

	NestedResultNode(WrapperNode  operator, String constraint, JoinKey joinCondition, ProtocolHandler scope, RemoteFileService remoteFileService)
	{
		super(operator, constraint, joinCondition, scope, remoteFileService, true);
	}

	@Override
	protected AbstractColumn createQuery(WrapperNode  operator, String constraint, JoinKey joinCondition, ProtocolHandler scope, RemoteFileService remoteFileService)
	{
		return new NestedResultNode(operator, constraint, joinCondition, scope, remoteFileService);
	}

	@Override
	protected boolean isValid(ResultCursor queryResult) throws Exception
	{
		// A result with zero columns still passes, because the column test is <= 1.
		return queryResult.getRowCount() == 1 && queryResult.getColumnCount() <= 1;
	}

	@Override
	protected ValueResult runQuery(ResultCursor queryResult) throws Exception
	{
		ValueResult mine = null;

		// Reads row 0 using the data type of the first entry from getRows. A closed cursor gives
		// LabeledValue.EMPTY instead.
		if (queryResult.isOpen()) {
			mine = new ObjectValue(queryResult.getValueAt(0, queryResult.getRows()[0].getDataType()));
		}
		else {
			mine = LabeledValue.EMPTY;
		}
		return mine;
	}
}
