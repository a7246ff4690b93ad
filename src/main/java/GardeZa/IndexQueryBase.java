package GardeZa;

/**
 * Base of the tables of the sys schema (databases, schemas, objects, columns, indexes, index
 * columns, foreign keys, ...): each builds its rows from the driver on first use, keeps them, and
 * returns them over the columns it was created with.
 */
abstract class IndexQueryBase
{
	protected DatabaseDriver connection;
	protected Column[] columns;

	protected IndexQueryBase(DatabaseDriver connection, Column[] columns)
	{
		this.connection = connection;
		this.columns = columns;
	}

	/**
	 * The rows of the table. Implementations name this member differently: each name hands on to
	 * the next one, so an implementation overrides one of them.
	 */
	public ResultCursor execute() throws Exception { return query(); }
	public ResultCursor query() throws Exception { return open(); }
	public ResultCursor open() throws Exception { return load(); }
	public ResultCursor load() throws Exception { return openCursor(); }
	public ResultCursor openCursor() throws Exception { return buildResultSet(); }
	public ResultCursor buildResultSet() throws Exception { return execute(); }

	/**
	 * Drops the rows kept, so that the next query builds them anew. Implementations override one
	 * of reset, close and clearRows.
	 */
	public void release() throws Exception { reset(); }
	public void reset() throws Exception { close(); }
	public void close() throws Exception { clearRows(); }
	public void clearRows() throws Exception { reset(); }
}
