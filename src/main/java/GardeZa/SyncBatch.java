package GardeZa;

import java.util.ArrayList;
import java.util.List;

/**
 * One run of adjacent sync items that share a mode and a table. statements and parameterSets stay
 * index-aligned, with one entry per item taken in; finalSql moves the rows from the #Temp table
 * into the table.
 */
class SyncBatch {
  private static final int MODE_INSERT = 1;
  private static final int MODE_UPDATE = 2;
  private static final int MODE_UPSERT = 3;
  private static final int MODE_DELETE = 4;

  public String tableName = "";
  public List<String> statements = new ArrayList<String>();
  public List<List<StringPair>> parameterSets = new ArrayList<List<StringPair>>();
  public List<String> keyColumns = new ArrayList<String>();
  public List<String> valueColumns = new ArrayList<String>();
  private int mode = 0;

  public String finalSql() {
    StringBuilder sql = new StringBuilder();

    // Value columns win when any exist; deletes have none, so they use the key columns.
    List<String> columns = (valueColumns.size() == 0) ? keyColumns : valueColumns;

    StringBuilder names = new StringBuilder();
    for (String column : columns) {
      if (names.length() > 0)
        names.append(",");
      names.append("[").append(SqlStatementBuilder.unquote(column)).append("]");
    }

    if (mode == MODE_DELETE) {
      sql.append("DELETE FROM ").append(tableName).append(" WHERE EXISTS (SELECT ");
      sql.append(names.toString()).append(" FROM ").append(tableName).append("#Temp)");
      return sql.toString();
    }

    if (mode == MODE_INSERT || mode == MODE_UPSERT) {
      sql.append((mode == MODE_UPSERT) ? "UPSERT" : "INSERT").append(" INTO ").append(tableName).append(" (").append(names.toString()).append(" ) SELECT ");
    } else {
      sql.append("UPDATE ").append(tableName).append(" (").append(names.toString()).append(" ) SELECT ");
    }
    sql.append(names.toString()).append(" FROM ").append(tableName).append("#Temp");
    return sql.toString();
  }

  /**
   * Only adjacent items are merged, in list order: an item with another mode or table starts a
   * new batch, even when an earlier batch would have matched it.
   */
  public static List<SyncBatch> split(ItemList items) throws Exception {
    List<SyncBatch> batches = new ArrayList<SyncBatch>();

    SyncBatch batch = null;
    for (int i = 0; i < items.count(); i++) {
      SqlStatementBuilder item = items.itemAt(i);
      if (batch == null ? new SyncBatch().matches(item) : !batch.matches(item)) {
        batch = new SyncBatch();
        batches.add(batch);
      }
      batch.add(item);
    }
    return batches;
  }

  private boolean matches(SqlStatementBuilder item) throws Exception {
    if (item.values.size() == 0 && item.keyValues.size() == 0)
      throw new Exception("Unable to execute command: either 'after' or 'before' must be present.");

    int itemMode = modeOf(item);
    // Mode 0 marks a new batch, which takes any item.
    if (mode != 0 && mode != itemMode)
      return false;
    if (mode == itemMode && !StringUtil.equals(tableName, item.tableName))
      return false;
    return true;
  }

  private void add(SqlStatementBuilder item) throws Exception {
    mode = modeOf(item);
    tableName = item.tableName;

    // Column names are normalized and kept once each, in the order first seen.
    for (StringPair pair : item.keyValues) {
      String column = StringUtil.normalizeName(pair.name);
      if (!keyColumns.contains(column))
        keyColumns.add(column);
    }
    for (StringPair pair : item.values) {
      String column = StringUtil.normalizeName(pair.name);
      if (!valueColumns.contains(column))
        valueColumns.add(column);
    }

    statements.add(item.build(true));
    parameterSets.add(item.parameters);
  }

  private int modeOf(SqlStatementBuilder item) {
    // No values means delete, even when upsert is set; upsert is checked before insert and update.
    if (item.values.size() == 0)
      return MODE_DELETE;
    if (item.upsert)
      return MODE_UPSERT;
    if (item.keyValues.size() == 0)
      return MODE_INSERT;
    return MODE_UPDATE;
  }
}
