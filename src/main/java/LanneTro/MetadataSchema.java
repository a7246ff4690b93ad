/*
 * Holds the column set, source rows and table name of one result, and resolves column references
 * in a parsed query against them as an ElementVisitor. The first constructor describes the columns
 * through a ScriptedConnection and renames each to its BaseColumnName; the second takes a ready
 * ColumnSet2. Of the visits, only the one for QualifiedObject does work, binding each reference to
 * matching column info or to a fresh ColumnInfo2. getTables exposes the columns under the
 * lower-cased table name.
 */
package LanneTro;

import java.util.Hashtable;
import java.util.List;

class MetadataSchema implements ElementVisitor
{

  protected ColumnSet2 columns;

  private List<SettingsStore2> rows;

  private String tableName;

  /**
   * @param mainColList  -  primary meta-data.
   * @param deltaColList - delta meta-data
   */
  public MetadataSchema(RedisConnection2 conn,
      String relatedTableName,
      List<SettingsStore2> mainColList,
      List<SettingsStore2> deltaColList) throws FunctionException {
    rows = mainColList;
    String colSetTableName = null;

    // Without delta meta-data, columns and tableName both stay null, so getTables is empty and
    // every reference gets a fresh ColumnInfo2.
    if (deltaColList != null) {
      int i = 0;
      // This reads each row in turn until a row's name is non-null or the list runs out.
      while ((i < deltaColList.size()) && (colSetTableName == null)) {
        colSetTableName = deltaColList.get(i)
            .getStringProperty("TableName");
        i++;
      }
      // A blank name falls back to relatedTableName, as when every row's TableName is null.
      if (StringUtil.isBlank(colSetTableName)) {
        colSetTableName = relatedTableName;
      }

      // conn must be a RedisSession, or the cast throws ClassCastException.
      ScriptedConnection tmg = new ScriptedConnection(null);
      tmg.setSession((RedisSession)conn);
      ColumnInfo2[] mainColTypes =
          tmg.describeColumns(colSetTableName, deltaColList, false);

      ColumnInfo2[] renamed =
          new ColumnInfo2[mainColTypes.length];

      // Pairs the described columns with deltaColList by index, so the list needs at least as many
      // rows as columns returned. Each copy keeps its position, type and label but takes
      // BaseColumnName when that is set.
      for (int i1 = 0; i1 < mainColTypes.length; i1++) {
        ColumnInfo2 info = mainColTypes[i1];
        String baseColName = deltaColList.get(i1)
            .getStringProperty("BaseColumnName");
        if (baseColName == null) {
          baseColName = info.getColumnName();
        }
        renamed[i1] = new ColumnInfo2(i1, info.getSqlType(),
            info.getTypeName(),
            baseColName, info.getLabel(), info);
      }

      columns = new ColumnSet2(renamed);
    }

    tableName = colSetTableName;
  }

  public MetadataSchema(String relatedTabName,
                        List<SettingsStore2> mainList,
                        ColumnSet2 infoCollection)
    throws FunctionException {
    rows = mainList;
    String valName = null;
    // An empty collection leaves the name null, so relatedTabName is used.
    if (infoCollection.size() > 0) {
      valName = infoCollection.getTableName(0);
    }
    if (StringUtil.isBlank(valName)) {
      valName = relatedTabName;
    }
    columns = infoCollection;
    tableName = valName;
  }

  /**
   * Returns the column set of this schema.
   */
  public ColumnSet2 getColumns() {
    return columns;
  }

  /**
   * The key is lower-cased, and a blank table name yields an empty table.
   */
  public Hashtable<String, ColumnSet2> getTables() {
    Hashtable<String, ColumnSet2> hashtable = new Hashtable<String, ColumnSet2>();
    if (!StringUtil.isBlank(tableName)) {
      hashtable.put(tableName.toLowerCase(), getColumns());
    }
    return hashtable;
  }

  /**
   * Returns the row data used to define this schema.
   */
  public List<SettingsStore2> getRows() {
    return rows;
  }

  /**
   * Stars, statements and expressions need no binding; only qualified references are resolved.
   */
  @Override
  public void visit(SqlIdentifier star) throws FunctionException {
  }

  @Override
  public void visit(AbstractStatement query) throws FunctionException {}

  @Override
  public void visit(QualifiedObject ref) throws FunctionException {
    bindColumn(ref, columns);
    if (ref.getInfo() == null) {
      throw Messages2.newException("MetadataSchemaMgr",
          "Unrecognized column [{0}] in query for table [{1}].",
          new java.lang.Object[] {ref.getName(), ""}
      );
    }
  }

  @Override
  public void visit(Expression source) throws FunctionException {
  }

  private void bindColumn(QualifiedObject ref, ColumnSet2 cs) throws FunctionException {
    String source = ref.getName();
    String tableName = ref.getAlias();

    if ((cs != null) && cs.contains(source, tableName)) {
      ref.setInfo(lookupInfo(source, tableName, cs));
    }
    else {
      // Unknown columns, or any column when no column set exists, get a fresh ColumnInfo2 built
      // from name and alias instead of failing.
      ref.setInfo(new SessionConfig(new ColumnInfo2(source, ref.getAlias())));
    }
  }

  private SessionConfig lookupInfo(String tableName, String source, ColumnSet2 cs)
    throws FunctionException {
    // find receives the column name and then the alias, the same order in which contains was
    // checked.
    ColumnInfo2 info = cs.find(tableName, source);
    SessionConfig ve = new SessionConfig(info);
    ve.label = info.getLabel();
    return ve;
  }
}
