/*
 * Builds one INSERT, UPDATE, DELETE and key-based SELECT for the rows of a cached result, and
 * caches each as a prepared statement. Each statement is generated from the result's column
 * metadata the first time it is requested. Every builder records, in placeholder order, which
 * column index feeds each '?', and bindParameters turns that index list into TypedValue entries
 * read from the current row. All four getters share one parameterValues list, so
 * getParameterValues holds the values of whichever getter ran last. closeStatements closes and
 * drops all four, so the next request rebuilds its SQL.
 */
package LanneTro;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Insert, update, delete and select PreparedStatements for cached rows.
 */
class CachedStatements {

  private CacheConnection  owner;
  private JdbcCommand  dialect;

  private PreparedStatement insertStatement;
  private PreparedStatement updateStatement;
  private PreparedStatement deleteStatement;
  private String insertSql;
  private String updateSql;
  private String deleteSql;

  /**
   * Column index for each '?' of the matching SQL, in placeholder order; filled once when that
   * statement is built and reused for every later row.
   */
  private List<Integer> insertIndexes;
  private List<Integer> updateIndexes;
  private List<Integer> deleteIndexes;

  private Hashtable<String, Integer> nameIndexes = new Hashtable<String, Integer>();

  /**
   * Created on the first bind and reused for every row and every statement kind.
   */
  private ResultSetParameters binder;
  private List<TypedValue> parameterValues;
  
  private String selectSql;
  private PreparedStatement selectStatement;
  private List<Integer> selectIndexes;
  
  /**
   * One-element array so buildUpdateSql can report, through its parameter, that the update SQL had
   * to become a SELECT.
   */
  private boolean[] needsReselect;

  public CachedStatements(CacheConnection owner) {
    this.owner = owner;
    this.dialect = owner.getDriver();
    parameterValues = new ArrayList<TypedValue>();
    needsReselect = new boolean[1];
  }

  /**
   * The fields are nulled after closing, so the next request rebuilds the SQL and index list
   * instead of returning a closed statement.
   */
  public void closeStatements() throws Exception {
    if (insertStatement != null) insertStatement.close();
    if (updateStatement != null) updateStatement.close();
    if (deleteStatement != null) deleteStatement.close();
    if (selectStatement != null) selectStatement.close();
    insertStatement = null;
    updateStatement = null;
    deleteStatement = null;
    selectStatement = null;
  }

  public boolean isNeedsReselect() {
    return needsReselect[0];
  }

  /**
   * Binds the current row, then takes each listed column's value from the binder and pairs it with
   * that column's precision; indexes [1, 2, 0] put the values of columns 1, 2 and 0 in that order,
   * matching the placeholders.
   */
  private void bindParameters(QueryResult rs, List<Integer> columns) throws Exception {
    // Cleared first so values from an earlier statement never mix into this one.
    parameterValues.clear();

    if (binder == null) binder = new ResultSetParameters(owner, owner.getChangeSet());
    binder.bind(rs);
    ArrayList vals = binder.getParameters();

    for (int i = 0; i < columns.size(); i++) {
      int index = columns.get(i);
      int precision = ResultSetUtil.getPrecision(rs, index);
      parameterValues.add(new TypedValue(precision, ((TypedValue)vals.get(index)).getValue()));
    }
  }

  public String getInsertSql() {
    return insertSql;
  }

  public String getUpdateSql() {
    return updateSql;
  }

  public String getDeleteSql() {
    return deleteSql;
  }

  public String getSelectSql() {
    return selectSql;
  }

  /**
   * The SQL comes from the metadata of the first row seen; later rows reuse it, so they are
   * expected to share one column layout.
   */
  public PreparedStatement insertStatement(QueryResult rs) throws Exception {
    if (insertStatement == null) {
      insertIndexes = new ArrayList<Integer>();
      insertSql = buildInsertSql(rs, insertIndexes);
      insertStatement = dialect.createStatement(insertSql, true);
    }
    insertStatement.clearParameters();
    bindParameters(rs, insertIndexes);
    return insertStatement;
  }

  public PreparedStatement updateStatement(QueryResult rs) throws Exception {
    if (updateStatement == null) {
      updateIndexes = new ArrayList<Integer>();
      updateSql = buildUpdateSql(rs, updateIndexes, this.needsReselect);
      updateStatement = dialect.createStatement(updateSql, true);
    }
    updateStatement.clearParameters();
    bindParameters(rs, updateIndexes);
    return updateStatement;
  }

  public PreparedStatement deleteStatement(QueryResult rs) throws Exception {
    if (deleteStatement == null) {
      deleteIndexes = new ArrayList<Integer>();
      deleteSql = buildDeleteSql(rs, deleteIndexes);
      deleteStatement = dialect.createStatement(deleteSql, true);
    }
    deleteStatement.clearParameters();
    bindParameters(rs, deleteIndexes);
    return deleteStatement;
  }

  /**
   * Returns null when the result has no primary-key column; then no binding happens,
   * parameterValues keeps its previous contents, and the SQL is rebuilt on every call.
   */
  public PreparedStatement selectStatement(QueryResult rs) throws Exception {
    if (selectStatement == null) {
      selectIndexes = new ArrayList<Integer>();
      selectSql = buildSelectSql(rs, selectIndexes);
      if (selectSql != null) {
        selectStatement = dialect.createStatement(selectSql, true);
      }
    }
    
    if (selectStatement != null) {
      selectStatement.clearParameters();
      bindParameters(rs, selectIndexes);
    }
    
    return selectStatement;
  }

  public List<TypedValue> getParameterValues() {
    return parameterValues;
  }

  /**
   * Collects key column indexes into ids; keys at columns 0 and 2 give 'SELECT * FROM <table>
   * WHERE <col0>=? AND <col2>=?' with ids [0, 2].
   */
  private String buildSelectSql(QueryResult rs, List<Integer> ids) throws Exception {
    int count = ResultSetUtil.getColumnCount(rs);
    for (int i = 0; i < count; i++) {
      if (ResultSetUtil.isPrimaryKey(owner, rs, i)) ids.add(i);
    }
    // Without a key column no single row can be addressed, so null is returned instead of SQL.
    if (ids.size() <= 0) return null;

    StringBuffer sb = new StringBuffer();
    dialect.getOpenQuote();
    sb.append("SELECT * FROM ").append(dialect.quoteQualifiedName(owner.getChangeSet())).append(" WHERE ");
    ArrayList names = new ArrayList();
    for (int i = 0; i < ids.size(); i++) {
      if (i > 0) sb.append(" AND ");
      int index = ids.get(i);
      String name = ResultSetUtil.getString(rs, index);
      sb.append(ResultSetUtil.lookupValue(this.dialect, name)).append("=").append("?");
    }
    return sb.toString();
  }

  /**
   * Non-key columns become SET assignments and key columns become WHERE terms, with parms listing
   * the SET indexes first; columns id (key), name, age give 'UPDATE <table> SET name = ?, age = ?
   * WHERE id = ?' and parms [1, 2, 0].
   */
  private String buildUpdateSql(QueryResult rs, List<Integer> parms, boolean[] needsReselect) throws Exception {
    StringBuilder sql = new StringBuilder();
    // Reset on each build so a flag from an earlier build does not carry over.
    needsReselect[0] = false;
    sql.append("UPDATE ").append(dialect.quoteQualifiedName(owner.getChangeSet())).append(" SET ");
    boolean addcomma = false;
    List<Integer> pks = new ArrayList<Integer>();
    int count = ResultSetUtil.getColumnCount(rs);
    for (int i = 0; i < count; i++) {
      if (ResultSetUtil.isPrimaryKey(owner, rs, i)) {
        pks.add(i);
        continue;
      }
      if (addcomma) sql.append(", ");
      else addcomma = true;
      sql.append(ResultSetUtil.lookupValue(dialect, ResultSetUtil.getString(rs, i))).append(" = ");
      sql.append("?");
      parms.add(i);
    }

    if (pks.size() > 0) {
      // No SET clause was written, so the UPDATE text is replaced by a SELECT on the same keys,
      // and parms then holds key indexes only.
      if (addcomma == false) {
        //we don't have any non-primary key columns, so we have to use a clause to select the row
        needsReselect[0] = true;
        sql.setLength(0);
        sql.append("SELECT * FROM ");
        sql.append(dialect.quoteQualifiedName(owner.getChangeSet()));
      }
    }
    else {
      throw Messages2.newException("QueryException", "Primary keys are required to update cached rows.", new Object[0]);
    }

    sql.append(" WHERE ");
    boolean wherecomma = false;
    for (int i = 0; i < pks.size(); i++) {
      if (wherecomma) sql.append(" AND ");
      else wherecomma = true;
      int index = pks.get(i);
      sql.append(ResultSetUtil.lookupValue(dialect, ResultSetUtil.getString(rs, index))).append(" = ");
      sql.append("?");
      parms.add(index);
    }
    return sql.toString();
  }

  /**
   * Every column is listed with one '?' each, so parms is 0 to count-1; three columns give 'INSERT
   * INTO <table> (a, b, c) VALUES (?, ?, ?)'.
   */
  private String buildInsertSql(QueryResult rs, List<Integer> parms) throws Exception {
    int count = ResultSetUtil.getColumnCount(rs);
    StringBuilder sql = new StringBuilder();
    dialect.getOpenQuote();
    sql.append("INSERT INTO ").append(dialect.quoteQualifiedName(owner.getChangeSet())).append(" (");
    for (int i = 0; i < count; i++) {
      if (i > 0) sql.append(", ");
      sql.append(ResultSetUtil.lookupValue(dialect, ResultSetUtil.getString(rs, i)));
    }
    sql.append(") VALUES (");
    for (int i = 0; i < count; i++) {
      if (i > 0) sql.append(", ");
      sql.append("?");
      parms.add(i);
    }
    sql.append(")");
    return sql.toString();
  }

  /**
   * Matches on the key columns only, or on every column when the owner's table is a
   * GetDeletedStatement.
   */
  private String buildDeleteSql(QueryResult rs, List<Integer> parms) throws Exception {
    int count = ResultSetUtil.getColumnCount(rs);
    StringBuilder sql = new StringBuilder();
    dialect.getOpenQuote();
    sql.append("DELETE FROM ").append(dialect.quoteQualifiedName(owner.getChangeSet())).append(" WHERE ");
    boolean addcomma = false;
    boolean dml = false;

    AbstractStatement cs = owner.getTable();
    // For a GETDELETED source every column goes into the WHERE clause, not just the keys.
    if (cs != null && cs instanceof GetDeletedStatement) dml = true;

    for (int i = 0; i < count; i++) {
      if (ResultSetUtil.isPrimaryKey(owner, rs, i) == false && dml == false) continue;
      if (addcomma) sql.append(" AND ");
      else addcomma = true;
      String name = ResultSetUtil.getString(rs, i);
      sql.append(ResultSetUtil.lookupValue(dialect, name)).append(" = ");
      sql.append("?");
      parms.add(i);
    }
    // addcomma is still false only when no column reached the WHERE clause.
    if (addcomma == false) throw Messages2.newException("QueryException", "Primary keys are required to update cached rows.", new Object[0]);
    return sql.toString();
  }
}
