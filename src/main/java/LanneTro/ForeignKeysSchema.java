/*
 * Foreign-keys table that holds no rows: every query returns an empty result with the declared
 * columns, and refresh does nothing.
 */
package LanneTro;

import java.util.ArrayList;

final class ForeignKeysSchema extends BaseTable {
  public static final String FOREIGN_KEYS_NAME = "foreign_keys";

  public ForeignKeysSchema (StorageDriver driver, ColumnInfo2[] fields) {
    super (driver, fields);
  }

  // Table interface

  @Override
  public QueryResult query () throws Exception {
    // A new empty list is built on each call, so results share no row storage.
    return new ResultSetImpl (columns, new ArrayList<> (), TypeConverter.defaultInstance);
  }

  @Override
  public void refresh () throws Exception {
  }
}
