package LanneTro;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

class RedisKeySchema extends Resolver {

  /**
   * Initializes the columns resolver to Redis columns with the query context.
   * @param context The context preserving the environment for running the query.
   */
  public RedisKeySchema(RedisClient context) {
    super(context);
  }

  /**
   * Retrieves the columns selected by the statement, or all columns for a wildcard,
   * in sorted order.
   * @return The queried columns in an ordered array.
   */
  ColumnInfo2[] buildColumnsFromResult(ColumnSet2 set) throws FunctionException {
    boolean identifiedPseudo = false;
    boolean identifiedAll = false;
    AbstractStatement spec = statement;
    List requested = new ArrayList();
    ExpressionList attributes = spec.getExpressions();
    for (int i = 0; i < attributes.size(); i++) {
      // A wildcard anywhere returns all columns; names listed before it are not used.
      if (attributes.get(i) instanceof WildcardName) {
        identifiedAll = true;
        break;
      }
      ColumnInfo2 col = set.getColumn(((QualifiedObject)attributes.get(i)).getName());
      // Names not in the set are skipped without error.
      if (col != null) {
        if (col.isPseudo()) {
          identifiedPseudo = true;
        }
        requested.add(col);
      }
    }
    if (identifiedAll) {
      // For a wildcard the pseudo column is always included.
      return sortColumns(true, set.buildIndex());
    }
    return sortColumns(identifiedPseudo, (ColumnInfo2[])requested.toArray(new ColumnInfo2[requested.size()]));
  }

  /**
   * Builds the columns of a key table from the values read from it.
   * @param db The catalog of the table.
   * @param schema The schema of the table.
   * @param table The name of the table to read.
   * @return The RedisKey column followed by the inferred columns.
   */
  ColumnInfo2[] buildColumns(String db, String schema, String table) 
    throws FunctionException { 
    
    CachedSelectHandler schemaResolver = new CachedSelectHandler(
      context, table, context.getReader().rowScanDepth);  
    Hashtable colSources = new Hashtable();
    // The table name is wrapped in brackets inside the query text, with closing brackets doubled.
    RedisCommandGroup group = schemaResolver.fetchResult(SqlStatement.parse("SELECT * FROM [" + table.replace("]", "]]") + "]").getParsed());
    ChunkedReceiver iterator = group.execute();
    List cols = new ArrayList();
    ColumnTypeResolver colAwareness = new ColumnTypeResolver();
    while (group.processAll(iterator)) {
      String[] row = group.getKeys(iterator);
      String colName = group.formatResult(row);
      String colSourceName = colName;
      // Type codes other than 2 and 6 get a "ValueIndex" prefix so their names differ from plain
      // value columns.
      if (group.getCode() != 2 && group.getCode() != 6) {
        colName = "ValueIndex"+group.formatResult(row);
      } 
      colSources.put(colName, new SourceColumnInfo(colSourceName, group.getError()));
      colAwareness.inferType(colName, group.formatKeys(row));
      // For type code 5 a second column "ValueScore" plus the source name holds the scores.
      if (group.getCode() == 5) {
        String scoreColName = "ValueScore"+colSourceName;
        colAwareness.inferType(scoreColName, group.formatValues(row));
        colSources.put(scoreColName, new SourceColumnInfo(colSourceName, group.getError()));
      }
    }
    
    // Add key column.
    int ordinal = 0;
    String keyCol = "RedisKey";
    // RedisKey is always column 0; inferred columns follow from ordinal 1.
    cols.add(ordinal, new ColumnInfo2(0, keyCol, db, schema, 
      table, table, keyCol, keyCol, java.sql.Types.VARCHAR, -1, 0, 0, 
      "string", false, false, 
      false, false, false, true, false, "", "", null)
    );
    ordinal++;
    // Add the columns inferred from the values.
    Hashtable found = colAwareness.getColumnTypes();
    // Hashtable key order is not defined, so inferred column order may vary between calls.
    Enumeration names = found.keys();
    while(names.hasMoreElements()) {
      String colName = (String)names.nextElement();
      String dataType = ((DataTypeDetector)found.get(colName)).getDataType();
      Hashtable attr = null;
      if (colSources.containsKey(colName)) {
        attr = new Hashtable();
        SourceColumnInfo col = (SourceColumnInfo)colSources.get(colName);
        if (StringUtil.equalsIgnoreCase(col.columnType, "ZSet") && colName.startsWith("ValueScore")) {
          attr.put("IsScore", "True");
        }
        attr.put("SourceColumnType", col.columnType);
        attr.put("SourceColumnName", col.columnName);
      }
      cols.add(buildColumn(ordinal, db, schema, colName, dataType, table, table, attr));
      ordinal++;
    }
    return (ColumnInfo2[])cols.toArray(new ColumnInfo2[cols.size()]);
  }
  
  /**
   * Insertion sort by name; equal names keep input order. Only the last pseudo column found is
   * kept, moved to the front when requested, and ordinals are renumbered from 0.
   */
  private ColumnInfo2[] sortColumns(boolean identifiedPseudo, ColumnInfo2[] source) {
    ColumnInfo2 pseudoColumn = null;
    List buff = new ArrayList();
    for (int i = 0; i < source.length; i++) {
      ColumnInfo2 detail = source[i];
      if (!detail.isPseudo()) {
        boolean fed = false;
        for (int j = 0; j < buff.size(); j++) {
          if (((ColumnInfo2)buff.get(j)).getName().compareTo(detail.getName()) > 0) {
             buff.add(j, detail);
             fed = true;
             break;
          }
        }
        if (!fed) {
          buff.add(detail);
        }
      }
      else {
        pseudoColumn = detail;
      }
    }
    if (identifiedPseudo && pseudoColumn != null) {
       buff.add(0, new ColumnInfo2(0, pseudoColumn));
    }
    List cols = new ArrayList();
    for(int i = 0; i < buff.size(); i++) {
      cols.add(new ColumnInfo2(i, (ColumnInfo2)buff.get(i)));
    }
    return (ColumnInfo2[])cols.toArray(new ColumnInfo2[cols.size()]);
  }

  private ColumnInfo2 buildColumn(int ordinal, String db, String schema, String name, 
    String type, String originalTable, String objectName, Hashtable attr) {
    
    int colType = java.sql.Types.VARCHAR;
    if (StringUtil.equalsIgnoreCase(type, "boolean")) {
      colType = java.sql.Types.BOOLEAN;
    }
    else if (StringUtil.equalsIgnoreCase(type, "currency")) {
      // A currency type is reported as VARCHAR.
      colType = java.sql.Types.VARCHAR;
    }
    else if (StringUtil.equalsIgnoreCase(type, "date")) {
      colType = java.sql.Types.DATE;
    }
    else if (StringUtil.equalsIgnoreCase(type, "datetime")) {
      colType = java.sql.Types.TIMESTAMP;
    }
    else if (StringUtil.equalsIgnoreCase(type, "double")) {
      colType = java.sql.Types.DOUBLE;
    }
    else if (StringUtil.equalsIgnoreCase(type, "integer")) {
      colType = java.sql.Types.INTEGER;
    }
    return new ColumnInfo2(ordinal, name, db, schema, originalTable, objectName, name, 
      name, colType, -1, 0, 0, ColumnFactory.getTypeName(colType), 
      false, false, false, false, false, false, false, "", "", attr);      
  }

  /** Source type and name of a derived column. */
  private class SourceColumnInfo {
    public String columnType, columnName;
    
    /**
     * The constructor argument order is name then type, the reverse of the field declaration
     * order.
     */
    public SourceColumnInfo(String columnName, String columnType) {
      this.columnType = columnType;
      this.columnName = columnName;
    }
  }
}
