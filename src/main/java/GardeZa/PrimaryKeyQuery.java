/*
 * Builds TABLE_CONSTRAINTS metadata rows. Each row describes a table that has at least one
 * primary-key column. The scan runs over every engine entry, or over the one entry matched by the
 * schema name. It can also be limited to one table name. Each table found yields a row with
 * constraint name "PRIMARY" and type "PRIMARY KEY", and the schema columns come from the entry's
 * context name. The rows go into a `QueryResultSet` built with the shared config.
 */
package GardeZa;

import java.util.ArrayList;

/**
 * The TABLE_CONSTRAINTS metadata query generator.
 */
final class PrimaryKeyQuery extends CipherContext {

  private final String schemaName;
  private final String tableName;

  public PrimaryKeyQuery(AbstractRowSource statement, ColumnList columns, String schemaName, String tableName)
      throws Exception {
    super(statement, columns, SchemaDefinitions.TABLE_CONSTRAINT_COLUMNS);

    this.schemaName = schemaName;
    this.tableName = tableName;
    // Runs after both filter fields are set.
    apply(config);
  }

  @Override
  public ResultCursor build() throws Exception {

    ArrayList rows = new ArrayList();

    boolean filterbySchemaName = true;
    if (StringUtil.isNullOrEmpty(schemaName)) {
      filterbySchemaName = false;
    }

    ColumnList engines = new ColumnList();

    // With a schema name, only the entry `findColumn` returns is scanned; no match means an empty
    // result.
    if (filterbySchemaName) {
      ContextPair match = engine.findColumn(schemaName);

      if (match != null) {
        engines.columns.add(match);
      }
    } else {
      // Without a schema name the full engine list itself is iterated.
      engines = engine;
    }

    boolean filterbyTable = true;
    if (StringUtil.isNullOrEmpty(tableName)) {
      filterbyTable = false;
    }

    for (ContextPair engine : engines.columns) {
      for (RowSet t : engine.session.getTables((String) null, (String) null)) {
        Column[] columns = engine.session.getColumns(null, null, t.getName());
        // A null or empty table name accepts every table.
        if (!filterbyTable || StringUtil.areEqual(tableName, t.getName())) {
          boolean pkfound = false;
          for (Column c : columns) {
            if (c.isPrimaryKey()) {
              pkfound = true;
              // One key column is enough; a table with a compound key still yields a single row.
              break;
            }
          }

          if (pkfound) {
            ConnectionSettings4 row = MetadataRowFactory.newContext();

            // Constraint schema and table schema are both taken from the engine entry's context
            // name.
            row.put("CONSTRAINT_SCHEMA", engine.context.name);
            row.put("CONSTRAINT_NAME", "PRIMARY");
            row.put("CONSTRAINT_TYPE", "PRIMARY KEY");
            row.put("TABLE_SCHEMA", engine.context.name);
            row.put("TABLE_NAME", t.getName());

            rows.add(row);
          }
        }
      }
    }

    return new QueryResultSet(rows, config, null, null);
  }

}
