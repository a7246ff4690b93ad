/*
 * Runs the statement's query text with its options, parameters and fetch size through the
 * connection's query executor and returns the resulting cursor.
 */
package GardeZa;

class SystemTablesLoader extends AbstractDataStatement {
  //~ Constructors -----------------------------------------------------------------------------------------------------

  /** Creates a new instance of SystemTablesLoader */
  public SystemTablesLoader() {
    super();
  }

  //~ Methods ----------------------------------------------------------------------------------------------------------

  @Override
  protected ResultCursor runQuery()
      throws Exception {
	String tableName = "sys_tables.rsd";
    // A new Query is built on each run from the inherited query2 text and queryOptions.
    Query        tableQuery = new Query(super.query2, super.queryOptions);

    return connection.getQueryExecutor().executeQuery(tableQuery, super.parameters,super.fetchSize);
  }

} // end class SystemTablesLoader
