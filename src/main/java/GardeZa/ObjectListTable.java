/*
 * Builds the rows of a virtual "objects" table from the connection's metadata: each schema's
 * tables, their primary-key columns, then its views. Rows are built on an open that finds the
 * cache empty and are kept in entries; later opens reuse them until reset clears the list. Object
 * ids come from one counter shared across all schemas, and every value, numbers included, is
 * stored as a string.
 */
package GardeZa;

import java.util.ArrayList;

/**
 * objects (virtual table).
 */
final class ObjectListTable extends IndexQueryBase {
    public static final String OBJECTS_LABEL = "objects";

    /**
     * KIND_NONE (0) is the parent_object_id given to table and view rows, which have no parent
     * object.
     */
    public static final int KIND_NONE = 0;
    public static final int KIND_ONE = 1;
    public static final int KIND_THREE = 3;
    public static final int KIND_FIVE = 5;
    public static final int KIND_FOUR = 4;
    public static final String USER_TABLE_CODE = "U";
    public static final String PRIMARY_KEY_CODE = "PK";
    public static final String VIEW_CODE = "V";

    private ArrayList<ConnectionSettings4> entries = new ArrayList<>();

    public ObjectListTable(DatabaseDriver callContext, Column[] columns) {
        super(callContext, columns);
    }

    @Override
    public ResultCursor open() throws Exception {
        // A non-empty cache is returned as it is; if the database has no objects the list stays
        // empty, so the metadata is read again on every open.
        if (entries.size() > 0) {
            return new ResultSet2(columns, entries, DataTypeConverter.defaultInstance);
        }

        ParameterSet[] schemas = connection.getSchemas(null);

        // Ids start at 1 and keep rising across schemas; for example, schema 1 with table A (one
        // key column) and view B gives A=1, A's key=2 and B=3.
        int objectId = 1;
        for (int i = 0; i < schemas.length; i++) {
            ParameterSet schemaEntry = schemas[i];
            String schemaName = schemaEntry.getValue();

            RowSet[] userTables = connection.getTables(null, schemaName);
            for (RowSet userTable : userTables) {
                String tableName = userTable.getName();

                ConnectionSettings4 row = ContextFactory.newContext();
                // The row is added before it is filled, and fillRow writes into the same object,
                // so the list still sees the values.
                entries.add(row);

                // The table's id is kept so its primary-key rows can name it as their parent.
                int userTableObjectId = objectId++;
                // schema_id is the schema's 1-based position in the getSchemas array, not a value
                // read from the schema.
                fillRow(row, tableName, userTableObjectId, i + 1, KIND_NONE, USER_TABLE_CODE, "USER_TABLE");

                // add "primary key" object
                Column[] columns = connection.getColumns(null, schemaName, tableName);
                for (Column col : columns) {
                    // Each primary-key column gets its own row, so a two-column key gives two
                    // constraint rows, each named from the table and that column.
                    if (col.isPrimaryKey()) {
                        ConnectionSettings4 pkRow = ContextFactory.newContext();
                        entries.add(pkRow);

                        String constraintName = PrimaryKeyIndexes.primaryKeyName(tableName, col.getName());
                        fillRow(pkRow, constraintName, objectId++, i + 1, userTableObjectId, PRIMARY_KEY_CODE, "PRIMARY_KEY_CONSTRAINT");
                    }
                }
            }

            // Views follow all tables of the same schema, so their ids come after those tables'
            // ids and key ids.
            RowSet[] views = connection.getViews(null, schemaName);
            for (RowSet view : views) {
                String viewName = view.getName();

                ConnectionSettings4 row = ContextFactory.newContext();
                entries.add(row);
                fillRow(row, viewName, objectId++, i + 1, KIND_NONE, VIEW_CODE, "VIEW");
            }
        }

        return new ResultSet2(columns, entries, DataTypeConverter.defaultInstance);
    }

    @Override
    public void reset() throws Exception {
        // clear cached rows
        entries.clear();
    }

    private static void fillRow(ConnectionSettings4 row,
                                String name,
                                int objectId,
                                int schemaId,
                                int parentObjectId,
                                String type,
                                String typeDesc) throws Exception {
        row.put("name", name);
        // Concatenating with "" turns each number into its decimal string.
        row.put("object_id", "" + objectId);
        row.put("schema_id", "" + schemaId);
        row.put("parent_object_id", "" + parentObjectId);
        row.put("type", type);
        row.put("type_desc", typeDesc);
    }
}
