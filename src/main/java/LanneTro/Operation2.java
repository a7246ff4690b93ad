/*
 * Checks a cache table against its data source. It reads the key columns, and optionally a
 * replication-time column, from both sides into hashtables, then sorts the rows into three lists:
 * missing in the cache, out of date, and missing in the source. It logs each difference and
 * returns the count of differences. In repair mode it then runs one statement for each missing or
 * out-of-date row, and it deletes cache rows that the source no longer holds unless skip-delete is
 * set. The three lists are instance state: compareRows fills them and the repair steps read them.
 * The cache connection is acquired for the whole check and reset and released at the end.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This driver-local operation performs a CHECKCACHE operation.
 */
public class Operation2 {
  private static final String DATE_RANGE_NOT_SUPPORTED = "This table does not support a date range for the CHECKCACHE statement.";
  private static final String NO_PRIMARY_KEY = "Table does not have a primary key which is required for CHECKCACHE to continue";
  private static final String CHECK_COMPLETE = "CheckCache complete.";
  private static final String EXECUTING_QUERY = "Executing query: ";
  private static final String IN_SYNC = "No inconsistencies found. Database is in-sync.";
  /**
   * The {0} placeholder gets the key column names and {1} gets the key values, both comma-joined
   * by logRowDifference.
   */
  private static final String MISSING_IN_CACHE = "Record from source with [{0}] = '{1}' could not be found in the cache.";
  private static final String OUT_OF_DATE = "Record from source with [{0}] = '{1}' is out of date in the cache.";
  private static final String MISSING_IN_SOURCE = "Record from cache with [{0}] = '{1}' could not be found in the data source.";
  private static final String DELETING_FROM_CACHE = "Deleting record(s) from cache with [{0}] = '{1}'";
  private static final String PARAM_PREFIX = "p";
  private RedisConnection2 connection;
  private EntryHandler logger;
  /**
   * Read at the start of each execute; it decides whether the date-range parameters are sent as
   * UTC.
   */
  private boolean convertToGmt;
  private ArrayList<CacheRow> missingInCache = new ArrayList<CacheRow>();
  private ArrayList<CacheRow> missingInSource = new ArrayList<CacheRow>();
  private ArrayList<CacheRow> outOfDate = new ArrayList<CacheRow>();

  public Operation2(RedisConnection2 connection) {
    this.connection = connection;
    logger = connection;
  }

  public QueryResult execute(CheckCacheStatement checkCache) throws Exception {
    convertToGmt = connection.getBooleanProperty("convertdatetimetogmt", false);
    // A source query, when given, decides which table's column metadata is read.
    SqlIdentifier ref = checkCache.getTable();
    if (checkCache.getSourceQuery() != null) {
      ref = checkCache.getSourceQuery().getTable();
    }
    // Get columnInfo[]
    ColumnInfo2[] columns = TypeResolver.getColumns(connection, ref.getSchema(), ref.getTable(), ref.getColumn());

    // Build key column list.
    ExpressionList<QualifiedObject> groupBy = buildKeyColumns(columns);

    // Null when none of the configured check columns exist; in that case out-of-date detection and
    // date ranges are not available.
    String repTimeCol = findReplicationTimeColumn(columns);
    ColumnInfo2 ci = findTimeColumn(columns);
    try {
      connection.getSettingsSource().cacheConnection.acquire();

      ExpressionList<QualifiedObject> queryColumns = groupBy;
      ExpressionList<QualifiedObject> whereColumns = groupBy;

      // When this flag is set and a key column has a reference, the cache is read by that column
      // and the source by the column named after the first '.' in the reference. The source rows'
      // key values are then matched against the cache rows' values.
      if (ClassCache.instance.getBoolean(ConfigKey.CheckCacheUseParentId) && ci != null) {
        ExpressionList<QualifiedObject> timeList = new ExpressionList<QualifiedObject>();
        timeList.add(new ColumnRef2(ci.getName()));
        String partnerCol = FunctionUtil.split(ci.getReference(), true, ".")[1];

        ExpressionList<QualifiedObject> parentTimeList = new ExpressionList<QualifiedObject>();
        parentTimeList.add(new ColumnRef2(partnerCol));
        queryColumns = timeList;
        whereColumns = parentTimeList;
      }

      // Build source and cache query
      AbstractStatement srcQ = buildSourceQuery(checkCache, whereColumns, repTimeCol);
      AbstractStatement cacheQ = buildCacheQuery(checkCache, queryColumns, repTimeCol);

      // LoadCache
      Hashtable<String, CacheRow> cacheRows = loadCacheRows(connection.getSettingsSource().cacheConnection, cacheQ, repTimeCol, checkCache.getStartDate(), checkCache.getEndDate());
      // Both sides are loaded with the same date range, so rows outside it are not compared.
      Hashtable<String, CacheRow> remoteRows = loadCacheRows(connection.getConnection(), srcQ, repTimeCol, checkCache.getStartDate(), checkCache.getEndDate());

      // Compare rows
      int affectRows = compareRows(cacheRows, remoteRows, whereColumns, repTimeCol);
      if (checkCache.isRepair()) {
        // Both lists go through the same statement, one execution per row, and the row totals
        // returned are not used here.
        countRows(checkCache.getTable(), ref, queryColumns, missingInCache);
        countRows(checkCache.getTable(), ref, queryColumns, outOfDate);
      }

      // DeleteCache
      if (checkCache.isRepair() && !checkCache.isSkipDelete())
        deleteFromCache(checkCache.getTable(), ref, queryColumns, missingInSource);

      // no inconsistencies found
      if ((missingInCache.size() == 0 && outOfDate.size() == 0 && missingInSource.size() == 0))
        logger.handleEntry(IN_SYNC, 1);

      logger.handleEntry(CHECK_COMPLETE, 1);
      return new ListCursor(affectRows);
    }
    finally {
      // Runs in finally, so the cache connection is reset and released even when loading or
      // comparing throws.
      connection.getSettingsSource().cacheConnection.reset();
      connection.getSettingsSource().cacheConnection.release();
    }
  }

  /**
   * Runs the query on the given connection and returns its rows keyed by the concatenated key
   * values. For example, key values A and 7 give the key A7. A later row with the same key
   * replaces the earlier one. A date range needs a replication-time column; without one, any start
   * or end date throws. With one, the range filter is only added when both dates are present.
   */
  private Hashtable<String, CacheRow> loadCacheRows(Connection3 cn, AbstractStatement query, String repTimeColumn, Context3 startDate, Context3 endDate) throws Exception {
    boolean hasRepTime = !FunctionUtil.isNullOrEmpty(repTimeColumn);

    ParameterList parms = new ParameterList();
    if (hasRepTime) {
      if (startDate != null && endDate != null) {
        // build date range query
        BinaryExpression2 c1 = new BinaryExpression2(new ColumnRef2(repTimeColumn), ComparisonOperator.BIGGER_EQUAL, new ResourceBinding("@1"));
        BinaryExpression2 c2 = new BinaryExpression2(new ColumnRef2(repTimeColumn), ComparisonOperator.SMALLER_EQUAL, new ResourceBinding("@2"));
        // The range is ANDed onto any existing WHERE condition so the caller's own filter is kept.
        if (query.getWhereExpr() == null)
          query.setWhereExpr(new LogicalExpression2(c1, LogicalOp.And, c2));
        else {
          // add
          LogicalExpression2 lc = new LogicalExpression2(c1, LogicalOp.And, c2);
          query.setWhereExpr(new LogicalExpression2(query.getWhereExpr(), LogicalOp.And, lc));
        }
        // add parameters
        parms.add(new ParamValue("1", 93, (convertToGmt) ? startDate.toUtc() : startDate));
        parms.add(new ParamValue("2", 93, (convertToGmt) ? endDate.toUtc() : endDate));
      }
    }
    else {
      if (startDate != null || endDate != null)
        throw new Exception(DATE_RANGE_NOT_SUPPORTED);
    }

    SqlBuilder builder = SqlBuilder.create();
    builder.append(query);
    SqlStatement statement = SqlStatement.parse(builder.toSql());

    // Execute query.
    QueryResult rs = null;
    try {
      // execute source query
      rs = cn.execute(new CallContext(statement, 1), parms, 0);

      // load data
      Hashtable<String, CacheRow> rows = new Hashtable<String, CacheRow>();
      int colCount = rs.getColumnCount();
      while (rs.isEmpty()) {
        String key = "";
        CacheRow row = new CacheRow();
        // The replication-time value is read from the last column, since the query builders append
        // it after the key columns, and it is kept out of values and out of the key.
        row.values = (hasRepTime) ? new String[colCount - 1] : new String[colCount];
        for (int i = 0; i < colCount; i++) {
          if (hasRepTime && i == colCount - 1) {
            row.dateTime = (Context3) rs.getObject(i, 93);
          }
          else {
            // 12 is the JDBC VARCHAR type code, so every key value is read and compared as a
            // string.
            row.values[i] = (String) rs.getObject(i, 12);
            key += row.values[i];
          }
        }
        rows.put(key, row);
      }
      return rows;
    }
    finally {
      if (rs != null) rs.close();
    }
  }

  /**
   * Uses the caller's source query when there is one and replaces its column list; otherwise it
   * selects from the checked table itself.
   */
  private AbstractStatement buildSourceQuery(CheckCacheStatement checkCache, ExpressionList<QualifiedObject> keyList, String repTimeColumn) {
    // build source and cache queries.
    AbstractStatement srcQ;
    // build source query
    if (checkCache.getSourceQuery() != null) {
      srcQ = checkCache.getSourceQuery();
    }
    else {
      srcQ = new GroupedQuery(null);
      srcQ.setTable(checkCache.getTable());
    }

    // add key columns to the projection list
    // if replication time was not specified then don't include it
    ExpressionList<QualifiedObject> projection = (ExpressionList<QualifiedObject>) keyList.clone();
    if (!FunctionUtil.isNullOrEmpty(repTimeColumn)) projection.add(new ColumnRef2(repTimeColumn));
    srcQ.setColumnList(projection);

    return srcQ;
  }

  private AbstractStatement buildCacheQuery(CheckCacheStatement checkCache, ExpressionList<QualifiedObject> keyList, String repTimeColumn) {
    // build cache query
    AbstractStatement cacheQ = new GroupedQuery(null);
    cacheQ.setTable(checkCache.getTable());
    // add key columns to the projection list
    // if replication time was not specified then don't include it
    ExpressionList<QualifiedObject> projection = (ExpressionList<QualifiedObject>) keyList.clone();
    if (!FunctionUtil.isNullOrEmpty(repTimeColumn)) projection.add(new ColumnRef2(repTimeColumn));
    cacheQ.setColumnList(projection);
    return cacheQ;
  }

  /**
   * Keeps the key columns in metadata order; that order fixes the order of row values and of the
   * p0, p1 parameters.
   */
  private ExpressionList<QualifiedObject> buildKeyColumns(ColumnInfo2[] columns) {
    // Build key column list.
    ExpressionList<QualifiedObject> groupBy = new ExpressionList<QualifiedObject>();
    for (int i = 0; i < columns.length; i++) {
      ColumnInfo2 c = columns[i];
      String name = c.getName();
      if (c.isKey()) groupBy.add(new ColumnRef2(name));
    }
    return groupBy;
  }

  /**
   * Returns the first key column that has a non-empty reference, or null when there is none.
   */
  private ColumnInfo2 findTimeColumn(ColumnInfo2[] columns) {
    for (int i = 0; i < columns.length; i++) {
      ColumnInfo2 c = columns[i];
      String ns = c.getReference();
      if (c.isKey() && !FunctionUtil.isNullOrEmpty(ns)) {
        return c;
      }
    }
    return null;
  }

  /**
   * The configured order wins over the table's column order. For example, with the setting [A, B]
   * on a table holding B then A, the result is A. Names must match exactly.
   */
  private String findReplicationTimeColumn(ColumnInfo2[] columns) throws FunctionException {
    String checkColumns[] = ClassCache.instance.getStringArray(ConfigKey.ReplicationTimeCheckColumns, new String[]{});

    String repTimeColumn = null;
    for (String col : checkColumns) {
      for (ColumnInfo2 c : columns) {
        String name = c.getName();
        if (col.equals(name)) {
          repTimeColumn = col;
          break;
        }
      }
      if (!FunctionUtil.isNullOrEmpty(repTimeColumn)) break;
    }
    return repTimeColumn;
  }

  /**
   * Removes each matched key from cacheRows, so whatever is left after the first loop exists only
   * in the cache. For example, source keys {k1, k2} and cache keys {k2, k3} give k1 missing in the
   * cache and k3 missing in the source, for a count of 2, plus 1 if k2's times differ.
   */
  private int compareRows(Hashtable<String, CacheRow> cacheRows, Hashtable<String, CacheRow> remoteRows, ExpressionList<QualifiedObject> keyList, String repTimeColumn) throws Exception {

    Enumeration< String> en = remoteRows.keys();
    boolean lookForOutOfDate = !FunctionUtil.isNullOrEmpty(repTimeColumn);

    // compareRows
    int affectedRows = 0;
    while (en.hasMoreElements()) {
      String key = en.nextElement();

      CacheRow row = remoteRows.get(key);
      if (cacheRows.containsKey(key)) {
        if (lookForOutOfDate) {
          CacheRow cacheRow = cacheRows.get(key);
          // Rows without a replication-time column keep the default dateTime, but this branch only
          // runs when that column exists.
          if (!cacheRow.dateTime.isSameAs(row.dateTime)) {
            // add to out of date list
            outOfDate.add(row);
            // mark it out of date.
            logRowDifference(OUT_OF_DATE, keyList, row, 4);
            affectedRows++;
          }
        }
        // remove from list
        cacheRows.remove(key);
      }
      else {
        // mark it missing in cache
        logRowDifference(MISSING_IN_CACHE, keyList, row, 4);
        missingInCache.add(row);
        affectedRows++;
      }
    }

    // remaining rows in the cache are missing from the remote source
    if (cacheRows.size() > 0) {
      en = cacheRows.keys();
      while (en.hasMoreElements()) {
        CacheRow row = cacheRows.get(en.nextElement());
        missingInSource.add(row);
        // log it as missing in source
        logRowDifference(MISSING_IN_SOURCE, keyList, row, 4);
        affectedRows++;
      }
    }

    return affectedRows;
  }

  /**
   * Builds a SELECT * from objectRef filtered on the key parameters, wrapped in a CommandRequest
   * whose table is objectRefacc, and returns its SQL text.
   */
  private String buildCompareSql(SqlIdentifier objectRefacc, SqlIdentifier objectRef, ExpressionList<QualifiedObject> keyList) throws Exception {
    GroupedQuery q = new GroupedQuery(null);
    q.setTable(objectRef);
    ExpressionList projection = new ExpressionList();
    projection.add(new WildcardName());
    q.setColumnList(projection);
    q.setWhereExpr(buildKeyFilter(keyList));
    
    CommandRequest s = new CommandRequest(null);
    s.setTable(objectRefacc);
    s.setQuery(q);

    SqlBuilder builder = SqlBuilder.create();
    builder.append((AbstractStatement) s);
    return builder.toSql();
  }

  private String buildDeleteSql(SqlIdentifier objectRef, ExpressionList<QualifiedObject> keyList) throws Exception {
    DeleteStatement d = new DeleteStatement(null);
    d.setTable(objectRef);
    d.setWhereExpr(buildKeyFilter(keyList));
    SqlBuilder builder = SqlBuilder.create();
    builder.append((AbstractStatement) d);
    return builder.toSql();
  }

  /**
   * Binds each row's key values to p0, p1 and so on in key order, runs the statement through the
   * connection, and sums the row index each run reports.
   */
  private int countRows(SqlIdentifier objectRef, SqlIdentifier objectRefacc, ExpressionList<QualifiedObject> keyList, ArrayList<CacheRow> rowList) throws Exception {
    int affectedRows = 0;
    ParameterList parms = new ParameterList();
    // build sql for countsql
    String countSql = buildCompareSql(objectRef, objectRefacc, keyList);
    // build params
    for (int i = 0; i < keyList.size(); i++) {
      parms.add(new ParamValue(PARAM_PREFIX + i, null));
    }

    for (int i = 0; i < rowList.size(); i++) {
      CacheRow row = rowList.get(i);
      for (int p = 0; p < parms.size(); p++) {
        parms.get(p).setValue((Object) row.values[p]);
      }
      affectedRows += (new StatementFactory()).connect(connection, 1, countSql).execute(parms).getRowIndex();
    }
    return affectedRows;
  }

  /**
   * For each row, first runs the same statement that countRows uses. The DELETE on the cache
   * connection only runs when that statement reports a row index below 1. The sum adds the row
   * index of whichever result came last.
   */
  private int deleteFromCache(SqlIdentifier objectRefacc, SqlIdentifier objectRef, ExpressionList<QualifiedObject> keyList, ArrayList<CacheRow> rowList) throws Exception {
    int affectedRows = 0;
    ParameterList parms = new ParameterList();
    // build sql for countsql and invalidation
    String countSql = buildCompareSql(objectRefacc, objectRef, keyList);
    String delSql = buildDeleteSql(objectRefacc, keyList);
    // build params
    for (int i = 0; i < keyList.size(); i++) {
      parms.add(new ParamValue(PARAM_PREFIX + i, null));
    }

    for (int i = 0; i < rowList.size(); i++) {
      CacheRow row = rowList.get(i);
      for (int p = 0; p < parms.size(); p++) {
        parms.get(p).setValue((Object) row.values[p]);
      }

      QueryResult rs = (new StatementFactory()).connect(connection, 1, countSql).execute(parms);
      if (rs.getRowIndex() < 1) {
        try {
          connection.getSettingsSource().cacheConnection.acquire();
          rs = connection.getSettingsSource().cacheConnection.execute(new CallContext(SqlStatement.parse(delSql), 1), parms, 0);
        }
        finally {
          connection.getSettingsSource().cacheConnection.release();
        }
      }
      affectedRows += rs.getRowIndex();
    }

    return affectedRows;
  }

  private Expression buildKeyFilter(ExpressionList<QualifiedObject> grpCols) {
    Expression filter = null;

    for (int c = 0; c < grpCols.size(); c++) {
      QualifiedObject right = grpCols.get(c);
      BinaryExpression2 ue = new BinaryExpression2(right, ComparisonOperator.EQUAL, new ResourceBinding("@" + PARAM_PREFIX + c));
      if (filter == null) filter = ue;
      else {
        filter = new LogicalExpression2(filter, LogicalOp.And, ue);
      }
    }
    return filter;
  }

  private void logRowDifference(String message, ExpressionList<QualifiedObject> keyList, CacheRow row, int verboseLevel) {
    // Level -1 always logs; any other level is skipped when it is above the connection's
    // verbosity.
    if (verboseLevel != -1 && verboseLevel > connection.getVerbosity()) return;

    String names = "";
    String values = "";
    for (int c = 0; c < keyList.size(); c++) {
      if (names.length() > 0) {
        names += ",";
        values += ",";
      }

      names += keyList.get(c).getName();
      values += row.values[c];
    }
    logger.handleEntry(FunctionUtil.format(message, new String[]{names, values}), verboseLevel);
  }

  /**
   * values holds the key column strings in key order; dateTime stays at the zero instant when no
   * replication-time column is read.
   */
  class CacheRow {
    public String[] values = null;
    public Context3 dateTime = new Context3(0L);
  }
}
