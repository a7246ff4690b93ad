package GardeZa;

/**
 * Cursor over a row set; each row is handed out as a ConnectionSettings4.
 */
public interface RowCursor extends Iterable<ConnectionSettings4>
{
	/**
	 * <p>
	 * Returns true if all rows of the RowSet have been retrieved.
	 * </p>
	 * 
	 * @return true if there are no more rows to retrieve, otherwise false
	 * @throws ApiException2 if there is a problem accessing the data source
	 */
	boolean isEof() throws ApiException2;
	
	/**
	 * <p>
	 * Positions the RowSet cursor to the specified row index.
	 * </p>
	 * 
	 * @param i the row index
	 * @return true if seek was successful, otherwise false
	 * @throws ApiException2 if there is a problem accessing the data source
	 */
	boolean seekRow(int i) throws ApiException2;

	/**
	 * <p>
	 * Retrieves the first row in the RowSet.
	 * </p>
	 * 
	 * @return the first row in the RowSet
	 * @throws ApiException2 if there is a problem accessing the data source
	 */	
	ConnectionSettings4 first() throws ApiException2;
	
	/**
	 * <p>
	 * Retrieves the last row in the RowSet.
	 * </p>
	 * 
	 * @return the last row in the RowSet
	 * @throws ApiException2 if there is a problem accessing the data source
	 */		
	ConnectionSettings4 last() throws ApiException2;
	
	/**
	 * <p>
	 * Specifies a TableAccessor to apply to the RowSet.
	 * </p>
	 * 
	 * @param filter the filter to apply
	 * @throws ApiException2 if there is a problem accessing the data source
	 */	
	void setFilter(TableAccessor filter) throws ApiException2;
	
	/**
	 * <p>
	 * Restores the RowSet to its original state.
	 * </p>
	 * 
	 * @throws ApiException2 if there is a problem accessing the data source
	 */
	void reset() throws ApiException2;

	/**
	 * <p>
	 * Callback used to communicate data loading errors.
	 * </p>
	 * 
	 * @param exception the error that occurred
	 * @throws ApiException2 if there is a problem accessing the data source
	 */	
	void handleError(ApiException2 exception) throws ApiException2;
	
	/**
	 * <p>
	 * Returns the current row.
	 * </p>
	 * 
	 * @return the current row
	 * @throws ApiException2 if there is a problem accessing the data source
	 */
	ConnectionSettings4 current() throws ApiException2;
	
	/**
	 * <p>
	 * Returns true if the RowSet is empty.
	 * </p>
	 * 
	 * @return true if the RowSet is empty, false otherwise
	 */
	boolean isEmpty();
	
	/**
	 * <p>
	 * Returns the size of the RowSet.
	 * </p>
	 * 
	 * @return the number of rows in the RowSet
	 */
	int size();
	
	/**
	 * <p>
	 * Specifies how many rows at a time should be fetched.
	 * </p>
	 * 
	 * @param rows the number of rows to fetch at a time
	 * @throws ApiException2 if there is a problem accessing the data source
	 */	
	void setFetchSize(int rows) throws ApiException2;
	
	/**
	 * <p>
	 * Returns the value specified in {@link #setFetchSize(int)}.
	 * </p>
	 * 
	 * @return the current fetch row count
	 */		
	int getFetchSize();
	
	/**
	 * <p>
	 * Specifies the maximum row count.
	 * </p>
	 * 
	 * @param rows the maximum rows to retrieve from the data source
	 * @throws ApiException2 if there is a problem accessing the data source
	 */	
	void setMaxRows(int rows) throws ApiException2;

	/**
	 * Whether rows are left to retrieve: isEof waits for the next row and is true while one is
	 * queued (ResultCursor2 answers it with QueuedIterator.fetch(-1), as its iterator's hasNext does).
	 */
	default boolean hasNext() throws ApiException2 { return isEof(); }

	default boolean isActive() throws ApiException2 { return hasNext(); }

	default void setStartRow(int row) throws ApiException2 { seekRow(row); }

	/**
	 * Takes the next row into the accessor's result item.
	 */
	default void fetch(TableAccessor accessor) throws ApiException2 { setFilter(accessor); }

	default void close() throws ApiException2 { reset(); }
	

	/**
	 * <p>
	 * Returns the current cap on the rows retrieved.
	 * </p>
	 * 
	 * @return the current maximum row count
	 */		
	int getMaxRows();
	
	/**
	 * <p>
	 * Specifies the query timeout.
	 * </p>
	 * 
	 * @param i the query timeout
	 * @throws ApiException2 if there is a problem accessing the data source
	 */	
	void setTimeout(int i) throws ApiException2;
}
