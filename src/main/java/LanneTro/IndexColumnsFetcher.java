/*
 * Builds an index-columns table from the rows of a ColumnsView and caches it. query groups each
 * source row's column value under its object value, then emits one row per column with index_id 1
 * and ordinals counting from 1 within each object. reset clears the cache so the next query reads
 * the source again.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

final class IndexColumnsFetcher extends BaseTable
{
  public static final String INDEX_COLUMNS = "index_columns";

  private ArrayList<SettingsStore2> indexColumns = new ArrayList<SettingsStore2>();

  private final ColumnsView source;

  public IndexColumnsFetcher(StorageDriver s, ColumnInfo2[] columns, ColumnsView c) {
    super(s, columns);
    this.source = c;
  }

  @Override
  public QueryResult query() throws Exception {
    // Cached rows are reused, but an empty result is not cached, so a source with no rows is
    // queried again on every call.
    if (indexColumns.size() > 0 ) {
      return new ResultSetImpl(columns, indexColumns, TypeConverter.defaultInstance);
    }

    QueryResult rr = source.query();
    int objid = 0, colid = 2, keyid = 1;
    int col1 = 0;
    Hashtable idxs = new Hashtable();

    while (rr.next()) {
      if ("0".equals(rr.getValue(34, 12))) {
        continue;
      }

      Object obj = rr.getObject(objid);
      Object col = rr.getObject(colid);

      rr.getObject(keyid);

      List lst = null;

      if (idxs.containsKey(obj)) {
        lst = (List) idxs.get(obj);
      }
      else {
        lst = new ArrayList();
        idxs.put(obj, lst);
      }

      lst.add(new Object[]{col});
    }
    rr.close();

    // Objects come out in Hashtable key order, which is unspecified, while columns keep their
    // source order within each object. Example: three rows for one object give index_column_id and
    // key_ordinal values of 1, 2 and 3.
    Enumeration ar = idxs.keys();
    while (ar.hasMoreElements()) {
      Object obj = ar.nextElement();
      List cols = (List) idxs.get(obj);
      for (int i = 0; i<cols.size(); i++) {
        Object[] cc = (Object[])cols.get(i);
        SettingsStore2 row = RecordFactory.create();
        indexColumns.add(row);
        row.addProperty("object_id", obj + "");
        row.addProperty("index_id", "1");
        row.addProperty("index_column_id", "" + (i+1));
        row.addProperty("column_id", "" + cc[col1]);
        row.addProperty("key_ordinal", "" + (i+1));
        row.addProperty("partition_ordinal", "0");
        row.addProperty("is_descending_key", "0");
        row.addProperty("is_included_column", "0");
      }
    }

    return new ResultSetImpl(columns, indexColumns, TypeConverter.defaultInstance);
  }

  @Override
  public void reset() throws Exception {
    indexColumns.clear();
  }
}
