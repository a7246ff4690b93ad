package LanneTro;

import java.util.ArrayList;

/**
 * Table of extended properties; it always returns an empty result.
 */
final class ExtendedPropertiesTable extends BaseTable {
  public static final String TABLE_NAME = "extended_properties";

  /**
   * Initializes a new instance of the ExtendedPropertiesTable class.
   * 
   * @param storageDriver The storage driver.
   * @param rsd The column definitions.
   */
  public ExtendedPropertiesTable(StorageDriver storageDriver, ColumnInfo2[] rsd) {
    super(storageDriver, rsd);
  }

  @Override
  public QueryResult createTable() throws Exception {
    // Always a fresh, empty row list with the table's columns.
    return new ResultSetImpl(columns, new ArrayList(), TypeConverter.defaultInstance);
  }

  @Override
  public void initialize() throws Exception {
    // There's no additional initialization needed for this table.
  }
}
