/*
 * Runs a row source through a two-pass visitor pipeline and exposes the resulting plan node as a
 * forward-only row cursor. open calls execute. execute first visits the source with a statement
 * handler, applies the context, clauses and filter to that handler's result, then visits again
 * with a reader that builds the PlanNode kept in resultBinding. activate rewinds rowIndex to
 * before the first row. isOpen advances it and asks resultBinding for another batch when the
 * loaded rows run out, and the value getters read the current row and convert it to a requested
 * SQL type.
 */
package GardeZa;

import java.util.Date;

/**
 * Link between the QueryPlanner and the cursor environment.
 * Executes a query and returns its results.
 **/
public class ResultSetCursor implements ResultCursor
{
	/**
	 * Result of the last execute. It is null before open and after close, and then getValueAt
	 * returns null and isOpen returns false.
	 */
	private PlanNode resultBinding;

	private RemoteFileService connection;
	private ProtocolHandler session;
	private int rowIndex = 0;
	private ExecutionContext context;
	/**
	 * True until the first batch request after activate. It is passed to resultBinding.advance so
	 * the first fetch can be told apart from later ones.
	 */
	private boolean firstFetch = true;

	ResultSetCursor(RemoteFileService connection, ProtocolHandler session,
					ExecutionContext context) throws Exception
	{
		this.connection = connection;
		this.session = session;
		this.context = context;
	}

	private StatementResultHandler newStatement()
	{
		return new StatementResultHandler(connection);
	}

	private QueryExecutor createResultReader(DataSource3 builder,
										  boolean chained) throws Exception
	{
		return chained ? new StreamingResultBuilder(connection, session, builder) :
			new QueryExecutor(connection, session, builder);
	}

	private ClauseResolver createRowSource(AbstractRowSource source)
	{
		return new ClauseResolver((ConfigSource) connection, session, (SelectQuery) source, null);
	}

	private UnionQueryPlan createCursorSource(AbstractRowSource source)
	{
		return new UnionQueryPlan((ConfigSource) connection, session, (ChainedFilter) source, null);
	}

	private Object getValueAt(int position) throws Exception
	{
		if (resultBinding == null)
			return null;

		// The row is read from the schema items at rowIndex, so this only works after isOpen has
		// moved rowIndex onto a loaded row.
		NodeList row = (NodeList) resultBinding.getSchema().getItems().get(rowIndex);
		return row.getNode(position).getValue();
	}

	private void reset() throws Exception
	{

	}

	private void closeRecords() throws Exception
	{
		// The binding is marked read-only before the reference is dropped, and after that isOpen
		// reports false.
		if (resultBinding != null)
			resultBinding.setReadOnly(true);

		resultBinding = null;
	}

	private NodeTree<ConfigSource> createSource(AbstractRowSource source)
	{
		// ChainedFilter sources are built as a UnionQueryPlan. Any other source must be a
		// SelectQuery because of the cast in createRowSource.
		if (source instanceof ChainedFilter)
			return createCursorSource(source);

		return createRowSource(source);
	}

	void open(AbstractRowSource source, QueryClauses qc, RowFilter2 filter)
			throws Exception
	{
		try
		{
			this.resultBinding = execute(source, context, qc, filter);
			// activate rewinds the position so that the first isOpen call lands on row 0.
			activate();
		}
		catch (Exception ex)
		{
			throw ex;
		}
	}

	/**
	 * Executes the query and returns its result.
	 **/
	protected PlanNode execute(AbstractRowSource source,
							   ExecutionContext context, QueryClauses clauses,
							   RowFilter2 filter)
			throws Exception
	{
		PlanNode result = null;

		reset();

		StatementResultHandler statement = newStatement();
		NodeTree stream = createSource(source);
		// In the first pass the statement handler gathers the query from the source tree, and only
		// then are the clauses and filter applied to its result.
		stream.accept(statement);

		statement.getResult().applyEdit(context,
				clauses, filter);

		// In the second pass the rows are read using the edited statement result. A ChainedFilter
		// source selects the streaming reader.
		QueryExecutor reader = createResultReader(statement.getResult(),
				source instanceof ChainedFilter);
		stream.accept(reader);

		result = reader.getResult();

		return result;
	}

	private boolean activate()
	{
		if (resultBinding == null)
			return false;

		rowIndex = BEFORE_FIRST_ROW;
		firstFetch = true;
		return true;
	}

	private int getRowCount4()
	{
		ItemSource keys = (resultBinding == null) ? null : resultBinding.getSchema();
		return (keys == null) ? 0 : keys.getItems().size();
	}

	private boolean fetchNextBatch() throws Exception
	{
		// After a new batch, rowIndex becomes 0 (BEFORE_FIRST_ROW + 1), so reading restarts at the
		// first item of the newly loaded rows.
		rowIndex = BEFORE_FIRST_ROW + 1;
		boolean start = firstFetch;
		firstFetch = false;
		return resultBinding.advance(start);
	}

	/**
	 * Marker position -1. isOpen increments rowIndex before reading, so the first call moves to
	 * row 0.
	 */
	public static int BEFORE_FIRST_ROW = -1;

	@Override
	public boolean isOpen() throws Exception
	{
		if (QueryPlanner.isLoggingEnabled())
		{
			int totalRows = getRowCount4();
			QueryPlanner.logInfo("ExecRS.Cursor: " + (rowIndex + 1) + " of " +
								 totalRows);
		}

		if (resultBinding == null)
		{
			return false;
		}

		// Example: with 3 loaded rows and rowIndex 2, the increment gives 3, which is not below 3,
		// so fetchNextBatch decides whether another row exists.
		int rowCount = resultBinding.getSchema().getItems().size();
		rowIndex++;
		return ((rowIndex < rowCount) || fetchNextBatch());
	}

	@Override
	public boolean hasNext() throws Exception
	{
		return false;
	}

	@Override
	public Column[] getRows() throws Exception
	{
		return resultBinding.getFields();
	}

	@Override
	public void close() throws Exception
	{
		closeRecords();
	}

	@Override
	public int getColumnCount()
	{
		return resultBinding.getPosition();
	}

	@Override
	public boolean moveTo(int rowIndex) throws Exception
	{
		// Only rewinding to BEFORE_FIRST_ROW is handled. Any other target gives false, and so does
		// a rewind when no result is open.
		if (rowIndex == BEFORE_FIRST_ROW)
			return activate();
		else
			return false;
	}

	@Override
	public int getRowCount()
	{
		return resultBinding.size2();
	}

	@Override
	public Object getObject(int position) throws Exception
	{
		// Requests the column's own type, so getValueAt takes its same-type branch.
		int type = getRows()[position].getType();
		return getValueAt(position, type);
	}

	/**
	 * Returns the object, converted to the specified type, if possible.
	 *
	 * @param position the column position (0 based)
	 * @param targetType the target type of the object
	 * @return the converted object
	 */
	@Override
	@SuppressWarnings("static-access")
	public Object getValueAt(int position, int targetType) throws Exception
	{
		Object v = getValueAt(position);

		if (v == null)
			return v;

		Column[] cols = getRows();
		int columnType = cols[position].getType();

		// For the same type the value is returned as it is, except that a Date is wrapped in
		// DateValue2.
		if (targetType == columnType)
		{
			if (v instanceof Date)
			{
				return new DateValue2((Date) v);
			}

			return v;
		}

		// -99 asks for the raw value without any conversion.
		if (targetType == -99)
			return v;

		if (targetType == java.sql.Types.VARCHAR)
		{
			if (v instanceof Date)
				v = new DateValue2((Date) v);

			// TIME columns include milliseconds in the text only when the value's millisecond part
			// is above zero.
			if (columnType == java.sql.Types.TIME)
			{
				String fmt = ((DateValue2) v).getMillisecond() > 0 ?
					"HH:mm:ss.fff" : "HH:mm:ss";
				return QueryPlanner.getDateConfig(true).format(v, fmt);
			}

			return QueryPlanner.getDateConfig(true).format(v);
		}

		// Every other target type is reached through text: the value's string form is converted
		// using the column's scale.
		int scale = cols[position].getScale();

		String text = String.valueOf(v);
		return QueryPlanner.getDateConfig(true).convert(text, targetType, scale);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void setListener(Action2 listener)
	{
		resultBinding.addListener(listener);
	}
}
