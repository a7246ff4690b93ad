package GardeZa;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * columns (virtual table): one row for each column of each table and view that the objects view
 * lists, with the object's id and the column's 1-based position.
 */
final class ColumnsQuery extends IndexQueryBase {
    public static final String COLUMNS_NAME = "columns";

    private ArrayList<ConnectionSettings4> columnRows = new ArrayList<ConnectionSettings4>();
    private final ObjectListTable objects;
    private final SchemasCall schemas;

    public ColumnsQuery(DatabaseDriver context, Column[] cols, ObjectListTable objects, SchemasCall schemas) {
        super(context, cols);
        this.objects = objects;
        this.schemas = schemas;
    }

    @Override
    public ResultCursor buildResultSet() throws Exception {
        if (columnRows.size() > 0) {
            return new ResultSet2(columns, columnRows, DataTypeConverter.defaultInstance);
        }

        // schema_id to schema name, from the schemas view (name, schema_id, principal_id).
        Hashtable<String, String> schemaNames = new Hashtable<String, String>();
        ResultCursor schemaCursor = schemas.openCursor();
        while (schemaCursor.isOpen()) {
            schemaNames.put("" + schemaCursor.getObject(1), "" + schemaCursor.getObject(0));
        }
        schemaCursor.close();

        // The objects view: name, object_id, principal_id, schema_id, parent_object_id, type.
        ResultCursor objectCursor = objects.openCursor();
        while (objectCursor.isOpen()) {
            Object type = objectCursor.getValueAt(5, 12);
            if (!ObjectListTable.USER_TABLE_CODE.equals(type) && !ObjectListTable.VIEW_CODE.equals(type)) {
                continue;
            }
            String objectName = "" + objectCursor.getObject(0);
            String objectId = "" + objectCursor.getObject(1);
            String schemaName = schemaNames.get("" + objectCursor.getObject(3));

            Column[] tableColumns = connection.getColumns(null, schemaName, objectName);
            for (int i = 0; i < tableColumns.length; i++) {
                Column col = tableColumns[i];
                ConnectionSettings4 row = ContextFactory.newContext();
                columnRows.add(row);
                row.put("object_id", objectId);
                row.put("name", col.getName());
                row.put("column_id", "" + (i + 1));
                row.put("max_length", "" + col.getColumnSize());
                row.put("precision", "" + col.getPrecision());
                row.put("scale", "" + col.getScale());
                row.put("is_nullable", col.isNullable() ? "1" : "0");
                row.put("is_identity", col.isAutoIncrement() ? "1" : "0");
                row.put("is_computed", col.isDbGenerated() ? "1" : "0");
                row.put("is_hidden", col.isHidden() ? "1" : "0");
            }
        }
        objectCursor.close();

        return new ResultSet2(columns, columnRows, DataTypeConverter.defaultInstance);
    }

    @Override
    public void clearRows() throws Exception {
        columnRows.clear();
    }
}
