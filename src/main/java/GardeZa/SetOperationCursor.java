package GardeZa;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * <pre>
 * This class implements behaviors that are unique to the UNION set operation. It extends ResultCursorFactory,
 * which provides the vast majority of the functionality needed.
 * 
 * Only the behaviors unique to SetOperations are defined here.
 * 
 * </pre>
 */
public class SetOperationCursor extends ResultCursorFactory
{
	//  Marker value stored for rows that have already been returned.
	private static Object sentinel = new Object();

	//  The cursors and queries of the top and bottom parts.
	private ResultCursor topResult;
	private ResultCursor bottomResult;
	private AbstractRowSource topQuery;
	private AbstractRowSource bottomQuery;

	//  Hashes of the rows already returned, used to drop duplicates. 
	private Hashtable<Integer, Object> seenRows;

	//  The result columns of the top and bottom queries.
	private Column[] topColumns;
	private Column[] bottomColumns;

	//  The columns widened to the larger size, keyed by lower-case name.
	private Hashtable<String, Column> columnsByName = new Hashtable<String, Column>();

	//  Whether rows are still read from the bottom result.
	private boolean bottomActive;

	/**
	 * Construct an instance from the two queries contained in the input SetQuery.
	 * 
	 * @param parent The connection provider.
	 * @param session The ProtocolHandler that will be active.
	 * @param query The SetQuery holding the top and bottom queries.
	 * @param forcedColumns Passed on to the base class.
	 */

	SetOperationCursor(ConnectionProperties parent, ProtocolHandler session, ChainedFilter query, JoinType forcedColumns) throws Exception
	{
		super(parent, session, query.getFirst().getFieldSpec(), forcedColumns);

		//  Get the SetOperation context.
		SetOperation context = query.getContext();

		//  INTERSECT and EXCEPT are not supported.
		if(context == SetOperation.INTERSECT || context == SetOperation.EXCEPT)
			throw new Exception(context + " is not supported.");
		else if(context == null || context == SetOperation.UNION)
		//  Create the cache of seen rows used to drop duplicates.
		seenRows = new Hashtable<Integer, Object>();

		//  Store the queries; with UNION the top query returns each of its rows once.
		this.topQuery = query.getFirst();
		if(seenRows != null)
			this.topQuery.setDistinct(true);
		this.bottomQuery = query.getSecond();
	}

	@Override
	protected void closeHandle(ResultCursor resultData) throws Exception
	{
		//  Close the top result.
		super.closeHandle(resultData);

		//  Close the bottom result.
		if(bottomResult != null)
		bottomResult.close();
	}

	/**
	 * <pre>
	 * Opens the top and bottom results and returns the top result for processing.
	 * @return the result from the top query.
	 * @throws Exception when there is an error running the query.
	 * </pre>
	 */
	@Override
	protected ResultCursor openHandle(DataSource3 stateEntity, TableRef tableName, Column[] filteredLabels, boolean merge) throws Exception
	{
		//  Both cursors get flag 16 when merging.
		int opflags = (merge ? 16 : 0);

		// Both cursors open now; the bottom one is read only after the top one runs out.
		this.topResult = openStreamCursor(this.topQuery, opflags, stateEntity);

		//  Create the bottom result set.
		this.bottomResult = openStreamCursor(this.bottomQuery, opflags, stateEntity);
		return this.topResult;
	}

	@Override
	protected Column[] describeColumns(ResultCursor resultData, DataSource2 cursorContext) throws Exception
	{
		//  Read the columns of the top result.
		this.topColumns = super.describeColumns(resultData, cursorContext);

		//  Read the columns of the bottom result.
		this.bottomColumns = bottomResult.getRows();

		//  Match the column metadata of both queries.
		this.limitReached();

		return topColumns;
	}

	/**
	 * Checks that both queries return the same number of columns and stores the columns,
	 * widened to the larger column size, by their lower-case name.
	 */
	private void limitReached() throws Exception
	{
		// Columns are paired by position, so the counts must match.
		if(this.topColumns.length != this.bottomColumns.length)
			throw new Exception(String.format("Queries combined using a UNION must have an equal number of items in their target lists. Top query items: %s. Bottom query items: %s", this.topColumns.length, this.bottomColumns.length));

		for(int n = 0; n < this.topColumns.length; n++)
		{
			Column column2 = this.topColumns[n];
			Column column3 = this.bottomColumns[n];

			int column2Type = column2.getColumnSize();
			int column3Type = column3.getColumnSize();

			// The top column takes the bottom size when the bottom is larger or unlimited
			// (negative), e.g. 20 against 50 gives 50; an unlimited top column stays as it is.
			if(column2Type >= 0 && (column2Type < column3Type || column3Type < 0))
			{
				int coerced = column3Type;

				column2 = new Column
						(
								column2.getOrdinal(),
								column2.getCatalogName(),
								column2.getSchemaName(),
								column2.getTableName(),
								column2.getTableAlias(),
								column2.getBaseName(),
								column2.getColumnName(),
								column2.getLabel(),
								column2.getDataType(),
								coerced,
								column2.getPrecision(),
								column2.getScale(),
								column2.getNullable(),
								column2.getAutoIncrement(),
								column2.getCaseSensitive(),
								column2.getReadOnly(),
								column2.getSearchable(),
								column2.getSigned(),
								column2.getCurrency(),
								column2.getPrimaryKey(),
								column2.getDefaultValue(),
								column2.getDescription(),
								column2.getTypeName()
			);
			}

			// Keyed by lower-case name, so two columns differing only in case keep only the last
			// one.
			columnsByName.put(column2.getColumnName().toLowerCase(), column2);
		}
	}

	@Override
	protected void registerTable(TableRef ws, DataSource3 stateEntity, Column[] alias) throws Exception
	{
		List<TableRef> subQueries = new ArrayList<TableRef>();
		subQueries.add(ws);

		stateEntity.runQuery(false, false, subQueries, columnsByName, alias, 0);
	}

	/**
	 * Creates one node per column.
	 */

	private ArrayList<TreeNode> buildNodes(Column[] cder1, UnionQueryPlan.ResultSource datasetEntity) throws Exception
	{
		ArrayList<TreeNode> nodes = new ArrayList<TreeNode>();
		for(Column cd : cder1)
		{
			int ordinal = cd.getOrdinal();
			TreeNode comp = datasetEntity.insertChild(datasetEntity.getIndex(), datasetEntity.getType());

			nodes.add(comp);
			comp.setPriority(ordinal, cd);
		}

		return nodes;
	}

	/**
	 * Reset cursor and initialize with first row from the bottom and top cursors.
	 */
	@Override
	protected void rewindRightSide(ResultCursor c) throws Exception
	{
		super.rewindRightSide(c);

		//  Move the bottom cursor to the first row.
		bottomResult.moveTo(ResultSetCursor.BEFORE_FIRST_ROW);
		bottomActive = true;

		if(seenRows != null)
		{
			//  Clear the cached rows.
			seenRows.clear();
		}
	}

	/**
	 * Returns the next row; bottom rows already returned are skipped.
	 */
	@Override
	protected NodeList2 getForward(ResultCursor resultData, NodeList2 nodes) throws Exception
	{
		NodeList2 nextRow = super.getForward(resultData, nodes);
		if(nextRow == null)
		{

			nodes.clear();

			// Bottom rows whose hash matches a row already returned are skipped.
			while(bottomActive && bottomResult.isOpen())
			{
				int count = bottomResult.getRowCount();
				//  Create a new value node for each column. 

				for(int i = 0; i < count; i++)
				{
					// Values are converted to the top column type when top and bottom types
					// differ, and the node is tagged with the top type.
					ObjectValue value = new ObjectValue(convertValue(i, bottomResult.getObject(i)), topColumns[i].getDataType());
					nodes.addNode(value);
				}

				//  Check if the row has been cached; if it is not, return it, otherwise continue.
				if(seenRows == null || !seenRows.containsKey(this.rowHash(nodes)))
				{
					if(seenRows != null)
						seenRows.put(rowHash(nodes), sentinel);
					return nodes;
				}

				nodes.clear();
			}

			//  Once we collect all the bottom rows, we will return null.
			bottomActive = false;
			return null;
		}
		else if(seenRows != null)
		{
			//  Add the new row to the seen rows.
			seenRows.put(rowHash(nextRow), sentinel);
		}

		return nodes;
	}

	/**
	 * Uses the date converter for any type mismatch between the two queries.
	 */
	private Object convertValue(int ordinal, Object value) throws Exception
	{
		if(topColumns[ordinal].getDataType() == bottomColumns[ordinal].getDataType())
			return value;
		return QueryPlanner.getDateConfig(true).convert(QueryPlanner.getDateConfig(true).format(value),
					topColumns[ordinal].getDataType(), topColumns[ordinal].getScale());
	}

	private Integer rowHash(NodeList2 element)
	{
		return element.hashCode();
	}

	@Override
	protected void onReportRow(ResultCursor cursor, Action2 monitor) {
		cursor.setListener(monitor);
		if(bottomResult != null)
		bottomResult.setListener(monitor);
	}
}
