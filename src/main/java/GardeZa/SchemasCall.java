/*
 * Produces the schemas result set. The first call asks the connection for its schemas and caches
 * one row per schema; later calls reuse the cached rows until clearRows empties them.
 */
package GardeZa;

import java.util.ArrayList;

/**
 * Lists the available schemas with their name, schema_id and principal_id.
 */
final class SchemasCall extends IndexQueryBase {
    public static final String SCHEMAS_NAME = "schemas";

    public static final int FIRST_COLUMN = 0;
    public static final int SECOND_COLUMN = 1;
    public static final int THIRD_COLUMN = 2;

    private ArrayList<ConnectionSettings4> schemaRows = new ArrayList<ConnectionSettings4>();
    
    public SchemasCall(DatabaseDriver context, Column[] cols) {
        super(context, cols);
    }

    @Override
    public ResultCursor buildResultSet() throws Exception {

        // Cached rows are returned without another connection call.
        if (schemaRows.size() > 0) {
            return new ResultSet2(columns, schemaRows, DataTypeConverter.defaultInstance);
        }

        ParameterSet[] schemas = connection.getSchemas2(null);

        int i  = 1;
        for (ParameterSet schema : schemas) {
            ConnectionSettings4 record = MetadataRowFactory.newContext();
            schemaRows.add(record);

            record.setValue("name", schema.getValue());
            // schema_id and principal_id both equal the 1-based position, so the second schema
            // gets "2" for each.
            record.setValue("schema_id", i + "");
            record.setValue("principal_id", i + "");
            i++;
        }
        return new ResultSet2(columns, schemaRows, DataTypeConverter.defaultInstance);
    }

    @Override
    public void clearRows() throws Exception {
        schemaRows.clear();
    }
}
