package LanneTro;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Rewrites the column references of a query to the names the columns were given in the cache.
 * Columns are registered per table (catalog, schema, table); a qualified reference is looked up
 * in its own table, an unqualified one in the single registered table that holds the column.
 */
class ColumnNameMap extends QueryRewriter {
  // Table key -> (normalized column name -> cache name); a column without one maps to itself
  private Hashtable<String, Hashtable<String, String>> tables = new Hashtable<String, Hashtable<String, String>>();

  private static String tableKey(String catalog, String schema, String table) {
    return StringUtil.normalizeKey((catalog == null ? "" : catalog) + "." + (schema == null ? "" : schema) + "." + table);
  }

  private Hashtable<String, String> columnsOf(String catalog, String schema, String table) {
    String key = tableKey(catalog, schema, table);
    Hashtable<String, String> columns = tables.get(key);
    if (columns == null) {
      columns = new Hashtable<String, String>();
      tables.put(key, columns);
    }
    return columns;
  }

  public void addColumn(String catalog, String schema, String table, String column) {
    Hashtable<String, String> columns = columnsOf(catalog, schema, table);
    String key = StringUtil.normalizeKey(column);
    if (!columns.containsKey(key))
      columns.put(key, column);
  }

  public void addAlias(String catalog, String schema, String table, String column, String alias) {
    columnsOf(catalog, schema, table).put(StringUtil.normalizeKey(column), alias);
  }

  public boolean apply(SqlStatement statement) throws Exception {
    return rewrite(statement);
  }

  // The names the cache-result select calls the members above by.

  /**
   * The cache name of the column, or the column name itself when no registered table holds it.
   */
  private String aliasOf(SqlIdentifier parent, String column) {
    String key = StringUtil.normalizeKey(column);
    if (parent != null) {
      Hashtable<String, String> columns = tables.get(tableKey(parent.getCatalogName(), parent.getSchemaName(), parent.getTableName()));
      if (columns != null && columns.containsKey(key))
        return columns.get(key);
    }
    // Unqualified, or qualified by an alias: only a column held by exactly one table is mapped.
    String found = null;
    int matches = 0;
    Enumeration<Hashtable<String, String>> all = tables.elements();
    while (all.hasMoreElements()) {
      Hashtable<String, String> columns = all.nextElement();
      if (columns.containsKey(key)) {
        found = columns.get(key);
        matches++;
      }
    }
    return matches == 1 ? found : column;
  }

  @Override
  protected QualifiedObject rewriteExpression(QualifiedObject expression) throws Exception {
    // Only plain column references are renamed; an aliased expression is rewritten as usual.
    if (!(expression instanceof ColumnRef4) || expression.getParent() != null)
      return super.rewriteExpression(expression);

    String alias = aliasOf(expression.getSchema(), expression.getName());
    if (StringUtil.equalsIgnoreCase(alias, expression.getName()))
      return expression;

    // In the select list the column keeps its original name as its label.
    if (this.clause == Clause.COLUMNS)
      return new ColumnRef4(expression.getSchema(), alias, expression.hasAlias() ? expression.getAlias() : expression.getName());
    return new ColumnRef4(expression.getSchema(), alias);
  }
}
