/*
 * Serves a "schemas" table built from the schema list in the metadata. The first createResult
 * builds one record per schema and caches it, later calls reuse the cache, and reset empties it so
 * the next call rebuilds.
 */
package LanneTro;

import java.util.ArrayList;

final class SchemasTable extends BaseTable {
    public static final String SCHEMAS_NAME = "schemas";
    public static final int TYPE_FIRST = 0;
    public static final int TYPE_SECOND = 1;
    public static final int TYPE_THIRD = 2;
    private ArrayList<SettingsStore2> schemas = new ArrayList<SettingsStore2>();

    public SchemasTable(StorageDriver connection, ColumnInfo2[] columns) {
        super(connection, columns);
    }

    @Override
    public QueryResult createResult() throws Exception {
        // Cached rows are reused; an empty metadata list leaves the cache empty, so it is queried
        // again next time.
        if (schemas.size() > 0) {
            return new ResultSetImpl(columns, schemas, TypeConverter.defaultInstance);
        }

        TableInfo[] codes = metadata.listSchemas(null);
        // Numbering starts at 1; for schemas A and B, both schema_id and principal_id are "1" and
        // "2".
        int i = 1;
        for (TableInfo code : codes) {
            SettingsStore2 sts = RecordFactory.create();
            schemas.add(sts);

            sts.addProperty("name", code.getName());
            sts.addProperty("schema_id", i + "");
            sts.addProperty("principal_id", i + "");

            i++;
        }

        return new ResultSetImpl(columns, schemas, TypeConverter.defaultInstance);
    }

    @Override
    public void reset() throws Exception {
        schemas.clear();
    }
}
