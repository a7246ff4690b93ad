/*
 * Compares one table's rows in the local metadata cache with the same rows fetched from the data
 * source, and can resynchronise the cache. run picks the key columns and an optional replication
 * time column, builds one select for each side and loads both results into tables keyed by key
 * values. compareRows then sorts the differences into three instance lists: missing from cache,
 * out of date and missing from source. With resync, statements run per row for the first two lists
 * and, unless deletes are skipped, for the third. The cache connection is held for the whole run
 * and reset and released in finally, and the returned ResultSlice carries the number of
 * differences found.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class CacheChecker {
  private static final String MSG_DATE_RANGE_UNSUPPORTED = "This table does not support a date range for the CHECKCACHE statement.";
  private static final String MSG_NO_PRIMARY_KEY = "Table does not have a primary key which is required for CHECKCACHE to continue";
  private static final String MSG_CHECK_COMPLETE = "CheckCache complete.";
  private static final String MSG_EXECUTING_QUERY = "Executing query: ";
  private static final String MSG_IN_SYNC = "No inconsistencies found. Database is in-sync.";
  private static final String MSG_MISSING_IN_CACHE = "Record from source with [{0}] = \'{1}\' could not be found in the cache.";
  private static final String MSG_OUT_OF_DATE = "Record from source with [{0}] = \'{1}\' is out of date in the cache.";
  private static final String MSG_MISSING_IN_SOURCE = "Record from cache with [{0}] = \'{1}\' could not be found in the data source.";
  private static final String MSG_DELETING_ROWS = "Deleting record(s) from cache with [{0}] = \'{1}\'";
  private static final String PARAM_PREFIX = "p";
  /**
   * Same object as logger; the constructor stores the connection in both fields.
   */
  private AbstractCsvConnection context;
  private MetadataSource logger;
  private boolean convertToGmt;
  /**
   * Filled by compareRows and read by the resync steps in run.
   */
  private ArrayList<CacheChecker.CacheRow> missingFromCache = new ArrayList<CacheChecker.CacheRow>();
  private ArrayList<CacheChecker.CacheRow> missingFromSource = new ArrayList<CacheChecker.CacheRow>();
  private ArrayList<CacheChecker.CacheRow> outOfDate = new ArrayList<CacheChecker.CacheRow>();

  public CacheChecker(AbstractCsvConnection context) {
    this.context = context;
    this.logger = context;
  }

  public ResultCursor run(CheckCacheStatement cmd) throws Exception {
    this.convertToGmt = this.context.getBooleanProperty("convertdatetimetogmt", false);
    TableRef table = cmd.getTable();
    // When the statement carries a query, its field spec names the table whose columns are looked
    // up, while cmd.getTable still names the cache table used in the resync steps.
    if(cmd.getQuery() != null) {
      table = cmd.getQuery().getFieldSpec();
    }

    Column[] cols = EnvironmentUtils.getColumns(this.context, table.getCatalog(), table.getSchema(), table.getName());
    // Primary-key columns in column order; empty when the table has none.
    CloneableList keys = this.keyColumns(cols);
    String replicationCol = this.findReplicationTimeColumn(cols);
    Column timeCol = this.findTimeColumn(cols);

    CloneableList sourceKeys;
    CloneableList cacheKeys;
    AbstractFieldNode sourceSelect;
    try {
      this.context.getMetadataCache().cacheConnection.acquire();
      sourceKeys = keys;
      cacheKeys = keys;
      // the cache is matched on the key column itself, the source on the column it references
      if(CsvProviderRegistry.settings.getBoolean(ConnectionProperty.CheckCacheUseParentId) && timeCol != null) {
        // The column used is the first primary key with a parent reference. Element 1 of its split
        // reference becomes the source key, which for a reference such as Orders.Id is Id.
        String keyName = timeCol.getName();
        cacheKeys = new CloneableList();
        cacheKeys.add(new TypedFunctionItem(keyName));
        String parentTable = timeCol.getParentReference();
        String[] parentTableParts = StringUtil.split(parentTable, true, ".");
        sourceKeys = new CloneableList();
        sourceKeys.add(new TypedFunctionItem(parentTableParts[1]));
      }

      sourceSelect = this.buildSourceSelect(cmd, sourceKeys, replicationCol);
      AbstractFieldNode cacheSelect = this.buildCacheSelect(cmd, cacheKeys, replicationCol);
      // Both selects get the same date range, so rows outside it are never compared.
      Hashtable cacheRows = this.loadRows(this.context.getMetadataCache().cacheConnection, cacheSelect, replicationCol, cmd.getStartDate(), cmd.getEndDate());
      Hashtable sourceRows = this.loadRows(this.context.getProvider(), sourceSelect, replicationCol, cmd.getStartDate(), cmd.getEndDate());
      int intermediateResult = this.compareRows(cacheRows, sourceRows, sourceKeys, replicationCol);
      if(cmd.isResync()) {
        this.countMatchingRows(cmd.getTable(), table, cacheKeys, this.missingFromCache);
        this.countMatchingRows(cmd.getTable(), table, cacheKeys, this.outOfDate);
      }

      // Orphan handling needs both the resync flag and no skip-delete flag.
      if(cmd.isResync() && !cmd.isSkipDelete()) {
        this.deleteOrphanRows(cmd.getTable(), table, cacheKeys, this.missingFromSource);
      }

      if(this.missingFromCache.size() == 0 && this.outOfDate.size() == 0 && this.missingFromSource.size() == 0) {
        this.logger.onProgress("No inconsistencies found. Database is in-sync.", 1);
      }

      this.logger.onProgress("CheckCache complete.", 1);
      ResultSlice result = new ResultSlice(intermediateResult);
      return result;
    } finally {
      this.context.getMetadataCache().cacheConnection.reset();
      this.context.getMetadataCache().cacheConnection.release();
    }
  }

  /**
   * Runs select on conn and returns its rows keyed by the concatenation of their non-timestamp
   * values in select order; a later row with the same key replaces an earlier one.
   */
  private Hashtable<String, CacheChecker.CacheRow> loadRows(ConnectionProperties conn, AbstractFieldNode select, String replCol, DateValue2 startDate, DateValue2 endDate) throws Exception {
    boolean hasReplCol = !StringUtil.isNullOrEmpty(replCol);
    ExecutionContext sp = new ExecutionContext();
    if(hasReplCol) {
      // With a replication column, the range filter is added only when both dates are given, and
      // one date alone adds nothing. Without the column, any date is an error.
      if(startDate != null && endDate != null) {
        ComparisonExpression startExpr = new ComparisonExpression(new TypedFunctionItem(replCol), CompareOperator.BIGGER_EQUAL, new CellReference("@1"));
        ComparisonExpression endExpr = new ComparisonExpression(new TypedFunctionItem(replCol), CompareOperator.SMALLER_EQUAL, new CellReference("@2"));
        // The select is changed in place; on the source side it may be the statement's own query,
        // so that object keeps the added range.
        if(select.getFilter() == null) {
          select.setFilter(new LogicalExpression(startExpr, LogicalOperator.And, endExpr));
        } else {
          select.setFilter(new LogicalExpression(select.getFilter(), LogicalOperator.And, new LogicalExpression(startExpr, LogicalOperator.And, endExpr)));
        }

        // Parameter names 1 and 2 match the @1 and @2 placeholders above, and dates are converted
        // to UTC when the convertdatetimetogmt property is set.
        ParameterDeclaration startParam = new ParameterDeclaration("1", 93, this.convertToGmt?startDate.toUtc():startDate);
        ParameterDeclaration endParam = new ParameterDeclaration("2", 93, this.convertToGmt?endDate.toUtc():endDate);
        sp.add(startParam);
        sp.add(endParam);
      }
    } else if(startDate != null || endDate != null) {
      throw new Exception("This table does not support a date range for the CHECKCACHE statement.");
    }

    DialectFactory dialect = DialectFactory.getDefault();
    dialect.render(select);
    ParsedStatement parsed = ParsedStatement.parse(dialect.getSql());
    ResultCursor cursor = null;

    Hashtable rows;
    try {
      cursor = conn.execute(new Query(parsed, 1), sp, 0);
      rows = new Hashtable();
      // The value from getRowCount is used as the number of selected columns.
      int regularColCount = cursor.getRowCount();

      while(cursor.isOpen()) {
        String rowKey = "";
        CacheChecker.CacheRow row = new CacheChecker.CacheRow();
        // the replication time column, when present, is the last one selected
        row.values = new String[hasReplCol?regularColCount - 1:regularColCount];

        for(int i = 0; i < regularColCount; ++i) {
          if(hasReplCol && i == regularColCount - 1) {
            row.timestamp = (DateValue2)cursor.getValueAt(i, 93);
          } else {
            // Each key value is read as a String and appended to the row key: values 7 and EU give
            // the key 7EU.
            row.values[i] = (String)cursor.getValueAt(i, 12);
            rowKey = rowKey + row.values[i];
          }
        }

        rows.put(rowKey, row);
      }
    } finally {
      // The cursor is closed even when reading fails.
      if(cursor != null) {
        cursor.close();
      }

    }

    return rows;
  }

  /**
   * Uses the statement's own query when there is one, otherwise a select over the table. Its
   * fields are set to a clone of the keys plus the replication column last, where loadRows expects
   * it; cloning leaves the caller's list unchanged.
   */
  private AbstractFieldNode buildSourceSelect(CheckCacheStatement cmd, CloneableList<NamedEntity> cols, String replCol) {
    boolean hasReplCol = !StringUtil.isNullOrEmpty(replCol);
    AbstractFieldNode select;
    if(cmd.getQuery() != null) {
      select = cmd.getQuery();
    } else {
      select = new SelectQuery(null);
      select.setFieldSpec(cmd.getTable());
    }

    CloneableList fields = (CloneableList)cols.clone();
    if(hasReplCol) {
      fields.add(new TypedFunctionItem(replCol));
    }

    select.setFields(fields);
    return select;
  }

  /**
   * Always reads from the statement's table, with the same field layout as the source select so
   * that the two row keys line up.
   */
  private AbstractFieldNode buildCacheSelect(CheckCacheStatement cmd, CloneableList<NamedEntity> cols, String replCol) {
    boolean hasReplCol = !StringUtil.isNullOrEmpty(replCol);
    AbstractFieldNode select = new SelectQuery(null);
    select.setFieldSpec(cmd.getTable());
    CloneableList fields = (CloneableList)cols.clone();
    if(hasReplCol) {
      fields.add(new TypedFunctionItem(replCol));
    }

    select.setFields(fields);
    return select;
  }

  private CloneableList<NamedEntity> keyColumns(Column[] cols) {
    CloneableList keys = new CloneableList();

    for(Column col : cols) {
      String colName = col.getName();
      if(col.isPrimaryKey()) {
        keys.add(new TypedFunctionItem(colName));
      }
    }

    return keys;
  }

  /**
   * Returns the first primary-key column that has a non-empty parent reference, or null.
   */
  private Column findTimeColumn(Column[] cols) {
    for(Column col : cols) {
      if(col.isPrimaryKey() && !StringUtil.isNullOrEmpty(col.getParentReference())) {
        return col;
      }
    }

    return null;
  }

  /**
   * Settings order decides: the first configured name exactly equal to a column name wins. The
   * result is null when nothing matches or nothing is configured.
   */
  private String findReplicationTimeColumn(Column[] cols) throws ApiException2 {
    String[] names = CsvProviderRegistry.settings.getStringArray(ConnectionProperty.ReplicationTimeCheckColumns, new String[0]);
    String name = null;

    for(String s : names) {
      for(Column col : cols) {
        if(s.equals(col.getName())) {
          name = s;
          break;
        }
      }

      if(!StringUtil.isNullOrEmpty(name)) {
        return name;
      }
    }

    return name;
  }

  /**
   * For each source row, a key absent from the cache goes to missingFromCache. A key present in
   * both is compared by timestamp only when a replication column exists, and is then removed from
   * cacheRows, so whatever remains exists only in the cache. Example: source keys A and B against
   * cache keys B and C report A as missing from cache and C as missing from source, for a count of
   * 2, or 3 if B's timestamps differ.
   */
  private int compareRows(Hashtable<String, CacheChecker.CacheRow> cacheRows, Hashtable<String, CacheChecker.CacheRow> sourceRows, CloneableList<NamedEntity> keys, String replCol) throws Exception {
    Enumeration e = sourceRows.keys();
    boolean useRepl = !StringUtil.isNullOrEmpty(replCol);
    int count = 0;

    while(e.hasMoreElements()) {
      String key = (String)e.nextElement();
      CacheChecker.CacheRow row = sourceRows.get(key);
      if(cacheRows.containsKey(key)) {
        if(useRepl && !cacheRows.get(key).timestamp.equalsValue(row.timestamp)) {
          this.outOfDate.add(row);
          this.logRowMessage("Record from source with [{0}] = \'{1}\' is out of date in the cache.", keys, row, 4);
          ++count;
        }

        cacheRows.remove(key);
      } else {
        this.logRowMessage("Record from source with [{0}] = \'{1}\' could not be found in the cache.", keys, row, 4);
        this.missingFromCache.add(row);
        ++count;
      }
    }

    if(cacheRows.size() > 0) {
      Enumeration enumeration = cacheRows.keys();

      while(enumeration.hasMoreElements()) {
        CacheChecker.CacheRow row2 = cacheRows.get((String)enumeration.nextElement());
        this.missingFromSource.add(row2);
        this.logRowMessage("Record from cache with [{0}] = \'{1}\' could not be found in the data source.", keys, row2, 4);
        ++count;
      }
    }

    return count;
  }

  private String buildDeleteSql(TableRef parent, TableRef target, CloneableList<NamedEntity> tRefs) throws Exception {
    SelectQuery select = new SelectQuery(null);
    select.setFieldSpec(target);
    CloneableList cols = new CloneableList();
    cols.add(new StarColumn());
    select.setFields(cols);
    select.setFilter(this.buildKeyCondition(tRefs));
    SubQuery query = new SubQuery(null);
    query.setFieldSpec(parent);
    query.setSelect(select);
    DialectFactory dialect = DialectFactory.getDefault();
    dialect.render((AbstractFieldNode)query);
    String sql = dialect.getSql();
    return sql;
  }

  /**
   * Renders a DeleteStatement on parent with the same key condition.
   */
  private String buildCountSql(TableRef parent, CloneableList<NamedEntity> keys) throws Exception {
    DeleteStatement count = new DeleteStatement(null);
    count.setFieldSpec(parent);
    count.setFilter(this.buildKeyCondition(keys));
    DialectFactory dialect = DialectFactory.getDefault();
    dialect.render((AbstractFieldNode)count);
    String sql = dialect.getSql();
    return sql;
  }

  /**
   * Builds the SQL once and reuses one parameter set with one entry per key, named p0, p1 and so
   * on. For each row the values are filled by position, a fresh statement runs, and the
   * getColumnCount of each result is added up.
   */
  private int countMatchingRows(TableRef parent, TableRef target, CloneableList<NamedEntity> tRefs, ArrayList<CacheChecker.CacheRow> rows) throws Exception {
    int count = 0;
    ExecutionContext sp = new ExecutionContext();
    String sql = this.buildDeleteSql(parent, target, tRefs);

    int i;
    for(i = 0; i < tRefs.size(); ++i) {
      ParameterDeclaration param = new ParameterDeclaration("p" + i, null);
      sp.add(param);
    }

    for(i = 0; i < rows.size(); ++i) {
      CacheChecker.CacheRow row = rows.get(i);

      for(int j = 0; j < sp.size(); ++j) {
        // Relies on row.values holding at least one value per key, in key order.
        sp.get(j).setValue((Object)row.values[j]);
      }

      AbstractDataStatement statement = (new StatementFactory3()).createStatement(this.context, 1, sql);
      ResultCursor r = statement.execute(sp);
      count += r.getColumnCount();
    }

    return count;
  }

  // rows the first statement does not affect are removed from the cache by key
  private int deleteOrphanRows(TableRef parent, TableRef target, CloneableList<NamedEntity> keys, ArrayList<CacheChecker.CacheRow> rows) throws Exception {
    int count = 0;
    ExecutionContext sp = new ExecutionContext();
    String sql = this.buildDeleteSql(parent, target, keys);
    String countSql = this.buildCountSql(parent, keys);

    int i;
    for(i = 0; i < keys.size(); ++i) {
      ParameterDeclaration param = new ParameterDeclaration("p" + i, null);
      sp.add(param);
    }

    for(i = 0; i < rows.size(); ++i) {
      CacheChecker.CacheRow row = rows.get(i);

      for(int j = 0; j < sp.size(); ++j) {
        sp.get(j).setValue((Object)row.values[j]);
      }

      AbstractDataStatement statement = (new StatementFactory3()).createStatement(this.context, 1, sql);
      ResultCursor r = statement.execute(sp);
      // When the first statement reports less than 1, the rendered delete runs directly on the
      // cache connection with the same parameters.
      if(r.getColumnCount() < 1) {
        try {
          this.context.getMetadataCache().cacheConnection.acquire();
          r = this.context.getMetadataCache().cacheConnection.execute(new Query(ParsedStatement.parse(countSql), 1), sp, 0);
        } finally {
          this.context.getMetadataCache().cacheConnection.release();
        }
      }

      count += r.getColumnCount();
    }

    return count;
  }

  private BaseExpression buildKeyCondition(CloneableList<NamedEntity> keys) {
    BaseExpression root = null;

    for(int i = 0; i < keys.size(); ++i) {
      NamedEntity key = keys.get(i);
      ComparisonExpression expr = new ComparisonExpression(key, CompareOperator.EQUAL, new CellReference("@p" + i));
      if(root == null) {
        root = expr;
      } else {
        root = new LogicalExpression(root, LogicalOperator.And, expr);
      }
    }

    return root;
  }

  private void logRowMessage(String msg, CloneableList<NamedEntity> cols, CacheChecker.CacheRow row, int level) {
    // Level -1 is always logged; any other level only when it is within the connection's
    // verbosity.
    if(level == -1 || level <= this.context.getVerbosity()) {
      String colNames = "";
      String vals = "";

      // Names and values are comma-joined in key order: keys Id and Region with values 7 and EU
      // fill the message with Id,Region and 7,EU.
      for(int i = 0; i < cols.size(); ++i) {
        if(colNames.length() > 0) {
          colNames = colNames + ",";
          vals = vals + ",";
        }

        colNames = colNames + cols.get(i).getPrimaryName();
        vals = vals + row.values[i];
      }

      String text = StringUtil.format(msg, new String[]{colNames, vals});
      this.logger.onProgress(text, level);
    }
  }

  /**
   * One loaded row: the key values in select order and the replication timestamp, which stays at
   * DateValue2(0L) when no replication column is selected.
   */
  class CacheRow {
    public String[] values = null;
    public DateValue2 timestamp = new DateValue2(0L);
  }
}
