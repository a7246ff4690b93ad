package LanneTro;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * columns (sys table): one row for each column of each table and view that the objects table
 * lists, with the object's id and the column's 1-based position.
 */
final class ColumnsView extends BaseTable {
    public static final String COLUMNS_NAME = "columns";

    private ArrayList<SettingsStore2> columnRows = new ArrayList<SettingsStore2>();
    private final SysObjectsEnumerator objects;
    private final SchemasTable schemas;

    public ColumnsView(StorageDriver metadata, ColumnInfo2[] columns, SysObjectsEnumerator objects, SchemasTable schemas) {
        super(metadata, columns);
        this.objects = objects;
        this.schemas = schemas;
    }

    @Override
    public QueryResult query() throws Exception {
        // Rows are built once and cached until reset clears them.
        if (columnRows.size() > 0) {
            return new ResultSetImpl(columns, columnRows, TypeConverter.defaultInstance);
        }

        // schema_id to schema name, from the schemas table (name, schema_id, principal_id).
        Hashtable<String, String> schemaNames = new Hashtable<String, String>();
        QueryResult schemaRows = schemas.query();
        while (schemaRows.next()) {
            schemaNames.put("" + schemaRows.getObject(1), "" + schemaRows.getObject(0));
        }
        schemaRows.close();

        // The objects table: name, object_id, principal_id, schema_id, parent_object_id, type.
        QueryResult objectRows = objects.query();
        while (objectRows.next()) {
            Object type = objectRows.getValue(5, 12);
            if (!SysObjectsEnumerator.USER_TABLE_TYPE.equals(type) && !SysObjectsEnumerator.VIEW_TYPE.equals(type)) {
                continue;
            }
            String objectName = "" + objectRows.getObject(0);
            String objectId = "" + objectRows.getObject(1);
            String schemaName = schemaNames.get("" + objectRows.getObject(3));

            ColumnInfo2[] tableColumns = metadata.getIndexes(null, schemaName, objectName);
            for (int i = 0; i < tableColumns.length; i++) {
                ColumnInfo2 col = tableColumns[i];
                SettingsStore2 row = RecordFactory.create();
                columnRows.add(row);
                row.addProperty("object_id", objectId);
                row.addProperty("name", col.getName());
                row.addProperty("column_id", "" + (i + 1));
                row.addProperty("max_length", "" + col.getColumnSize());
                row.addProperty("precision", "" + col.getPrecision());
                row.addProperty("scale", "" + col.getScale());
                row.addProperty("is_nullable", col.isNullable() ? "1" : "0");
                row.addProperty("is_identity", col.isAutoIncrement() ? "1" : "0");
                row.addProperty("is_computed", col.isDbGenerated() ? "1" : "0");
                row.addProperty("is_hidden", col.isHidden() ? "1" : "0");
            }
        }
        objectRows.close();

        return new ResultSetImpl(columns, columnRows, TypeConverter.defaultInstance);
    }

    @Override
    public void reset() throws Exception {
        columnRows.clear();
    }
}
