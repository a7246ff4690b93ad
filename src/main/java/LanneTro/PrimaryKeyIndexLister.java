/*
 * Builds a table of primary-key index rows from the rows of a system-objects query. getRows keeps
 * source rows whose column 5 value reads "PK", groups their column names (column 0) by the table
 * ID in column 4, then emits one MetadataRow per grouped column with fixed index attributes. The
 * list is cached in indexList, so later getRows calls skip the query until clearRows empties it.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

final class PrimaryKeyIndexLister extends BaseTable {
    private ArrayList<MetadataRow> indexList = new ArrayList<MetadataRow>();
    private final SysObjectsEnumerator source;

    public static final String INDEXES = "indexes";

    public PrimaryKeyIndexLister(StorageDriver metaConn, ColumnInfo2[] indexCols,
                                 SysObjectsEnumerator objects) {
        super(metaConn, indexCols);

        source = objects;
    }

    /**
     * Joins the parts with underscores, e.g. ("t", "id") gives "PK_t_id".
     */
    public static String primaryKeyName(String table, String column) {
        return "PK_" + table + "_" + column;
    }

    @Override
    public QueryResult getRows() throws Exception {
        // A filled cache is returned directly without querying the source again.
        if (indexList.size() > 0) {
            return new ResultSetImpl(columns, indexList, TypeConverter.DEFAULT);
        }

        QueryResult info = source.query();

        Hashtable<Object, List<Object[]>> indexInfo = new Hashtable<Object, List<Object[]>>();

        while (info.next()) {
            if (!"PK".equals(info.getValue(5, 12))) {
                continue;
            }

            Object tableID = info.getObject(4);
            Object columnName = info.getObject(0);

            List<Object[]> columns;

            if (indexInfo.containsKey(tableID)) {
                columns =             indexInfo.get(tableID);
            } else {
                columns =             new ArrayList<Object[]>();
                indexInfo.put(tableID, columns);
            }

            columns.add(
                    new Object[] {
                            info.getObject(1),
                            columnName
                    }
            );
        }

        info.close();

        // Hashtable key order is unspecified, so rows stay grouped by table but the table order
        // can vary between runs.
        for (Enumeration<Object> tableIDs = indexInfo.keys(); tableIDs.hasMoreElements();) {
            Object tableID = tableIDs.nextElement();
            List<Object[]> columns = indexInfo.get(tableID);

            for (int j = 0; j < columns.size(); j++) {
                Object[] columnInfo = columns.get(j);

                MetadataRow row = RowFactory.createRow();
                indexList.add(row);

                // Only object_id and name vary; every key column is reported as index 1,
                // clustered, unique and a primary key.
                row.addProperty("object_id"        ,  tableID + "");
                row.addProperty("name"              , (columnInfo[1] + ""));
                row.addProperty("index_id"             , "1");
                row.addProperty("type"                      , "1");
                row.addProperty("type_desc"                      , "CLUSTERED");
                row.addProperty("is_unique"                     , "1");
                row.addProperty("data_space_id"                , "1");
                row.addProperty("ignore_dup_key"                , "0");
                row.addProperty("is_primary_key"                , "1");
                row.addProperty("is_unique_constraint"         , "0");
                row.addProperty("fill_factor"                , "0");
                row.addProperty("is_padded"                  , "0");
                row.addProperty("is_disabled"                  , "0");
                row.addProperty("is_hypothetical"             , "0");
                row.addProperty("allow_row_locks"                    , "1");
                row.addProperty("allow_page_locks"                    , "1");
                row.addProperty("has_filter"            , "0");
                row.addProperty("filter_definition"                    , "0");
                                                                      }
        }

        // columns here is the inherited column description, not the per-table lists built above.
        return new ResultSetImpl(columns, indexList, TypeConverter.DEFAULT);
    }

    @Override
    public void clearRows()  throws Exception {
        indexList.clear();
    }
}
