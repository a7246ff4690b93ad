package GardeZa;

import java.util.Date;
import java.util.Vector;

/// <summary>
/// A <b>RowData</b> object encapsulates access to a set of records in memory
/// or stored in a stream.  The format of the records is described by a collection
/// of column definitions.
/// </summary>
class RowData {

  /// <summary>
  /// Creates a <b>RowData</b> that describes the columns in the records but does not
  /// populate the records.
  /// </summary>
  /// <param name="name">the data row name.</param>
  /// <param name="columns">the column definitions (<seealso cref="DeleteHandler"/>).</param>
  public RowData(String name, DeleteHandler[] columns) {
    this.name = name;
    this.columns = columns;
    rows = new Vector();
    pinned = false;
  }

  /// <summary>
  /// Creates a <b>RowData</b> that has a single record.
  /// </summary>
  /// <param name="name">the data row name.</param>
  /// <param name="columns">the column definitions (<seealso cref="DeleteHandler"/>).</param>
  /// <param name="row">the single row.</param>
  public RowData(String name, DeleteHandler[] columns, ConnectionSettings4 row) {
    this.name = name;
    this.columns = columns;
    rows = new Vector();
    rows.add(row);
    pinned = false;
  }

  /// <summary>
  /// Creates a <b>RowData</b> that is backed by a vector
  /// </summary>
  /// <param name="name">the data row name.</param>
  /// <param name="columns">the column definitions (<seealso cref="DeleteHandler"/>).</param>
  /// <param name="rows">a vector whose elements are row objects.</param>
  public RowData(String name, DeleteHandler[] columns, Vector rows) {
    this.name = name;
    this.columns = columns;
    this.rows = rows;
    pinned = false;
  }

  /// <summary>
  /// Creates a <b>RowData</b> that is backed by a reader.
  /// </summary>
  /// <param name="name">the data row name.</param>
  /// <param name="columns">the column definitions (<seealso cref="DeleteHandler"/>).</param>
  /// <param name="reader">the reader from which the data is read.</param>
  public RowData(String name, DeleteHandler[] columns, ResultCursor reader) {
    this.name = name;
    this.columns = columns;
    rows = null;
    this.reader = reader;
    pinned = false;
  }

  /// <summary>
  /// The reader backing this object, or null if not stream based.
  /// </summary>
  public ResultCursor getReader() {
    return reader;
  }

  /// <summary>
  /// Closes the reader backing this object, if any, and releases the columns and rows.
  /// </summary>
  public void close() {
    if (reader != null) {
      try {
        reader.close();
      } catch (Exception x) {
      }
    }
    columns = null;
    rows = null;
    reader = null;
  }

  /// <summary>
  /// True if the rows are read from a stream as opposed to readily present in memory.
  /// </summary>
  public boolean isStream() {
    // After close() both are null, so the object no longer counts as stream-based.
    return rows == null && reader != null;
  }

  /// <summary>
  /// True if the reader has one more row to read.
  /// </summary>
  public boolean hasNext() {
    if (this.isStream()) {
      try {
        // In stream mode, an open reader counts as having another row; any exception from isOpen
        // is reported as no more rows.
        return reader.isOpen();
      } catch (Exception x) {
      }
    }
    return false;
  }

  /// <summary>
  /// The data row name.
  /// </summary>
  public String getName() {
    return name;
  }

  public boolean isPinned() {
    return pinned;
  }

  public void setPinned(boolean pinned) {
    this.pinned = pinned;
  }

  /// <summary>
  /// The number of columns.
  /// </summary>
  public int getColumnCount() {
    return columns.length;
  }

  /// <summary>
  /// The number of records.
  /// </summary>
  public int getRowCount() {
    // A stream-based object reports zero rows even though its reader may still have records.
    if (rows == null) return 0;
    return rows.size();
  }

  /// <summary>
  /// Stores the value in the row under the column's name; null is returned.
  /// </summary>
  public Object setValue(int row, int col, String value) throws DataException {
    // A row of -1 passes this check and then fails in rows.get.
    if (row < -1 || row >= this.getRowCount()) throw new DataException(3, MessageBundle2.format(
        "The index '{0}' is out of range.", new Object[] { Integer.valueOf(row) }));

    ConnectionSettings4 rowData = (ConnectionSettings4) rows.get(row);
    try {
      // Any ApiException2 is ignored.
      rowData.setValue(columns[col].getName(), value);
    } catch (ApiException2 x) {

    }
    return null;
  }

  /// <summary>
  /// The vector of records. Returns null if this object
  /// is stream based.
  /// </summary>
  public Vector getRows() {
    return rows;
  }

  /// <summary>
  /// Returns the column definition for the specified index.
  /// </summary>
  /// <param name="index">the zero-based column index.</param>
  public DeleteHandler getColumn(int index) throws DataException {
    if (index <= -1 || index >= getColumnCount()) throw new DataException(3, MessageBundle2.format(
        "The index '{0}' is out of range.", new Object[] { Integer.valueOf(index) }));
    return columns[index];
  }

  /// <summary>
  /// Returns a value in the table represented as a string.
  /// </summary>
  /// <param name="row">the zero-based data row index (or -1 if it is a reader-based
  /// table).</param>
  /// <param name="col">the zero-based column number.</param>
  public String getValue(int row, int col) throws DataException {
    // A row of -1 selects the current reader record rather than a stored row.
    if (row == -1) return readStreamValue(col);
    return readValue(row, col, true);
  }

  private String readStreamValue(int col) throws DataException {
    if (!this.isStream()) throw new DataException(3, MessageBundle2.format(
        "The stream mode is expected.", new Object[] {}));

    // A col of -1 passes this check; the following array access then throws, and that is turned
    // into null by the catch below.
    if (col < -1 || col >= getColumnCount()) throw new DataException(3, MessageBundle2.format(
        "The index '{0}' is out of range.", new Object[] { Integer.valueOf(col) }));
    try {
      DeleteHandler column = columns[col];
      int type = column.getType();
      String value = null;
      switch (type) {
        // Types 7, 10, 11 and 12 are read as raw objects and formatted as dates; all other types
        // are read as strings and go through MysqlTypes.convert.
        case 7: // Date
        case 10:
        case 11:
        case 12:
          value = formatDateValue(type, readRaw(reader, col));
          break;
        default:
          String strVal; // not date - use string
          try {
            strVal = readString(reader, col);
          } catch (Exception x) {
            // If the string read fails, the raw object's toString is used instead, and null stays
            // null.
            Object raw = readRaw(reader, col);
            strVal = nullToDefault(raw, null);
          } // convert to string
          value = MysqlTypes.convert(column.getType(), strVal); // string - apply type-specific conversion
      }
      return value;
    } catch (Exception x) {
      return null;
    }
  }

  /**
   * Stored row values are looked up by column name rather than position; a null row or column
   * yields null.
   */
  private String readValue(int row, int col, boolean convert) throws DataException {
    if (row < -1 || row >= getRowCount()) throw new DataException(3, MessageBundle2.format(
        "The index '{0}' is out of range.", new Object[] { Integer.valueOf(row) }));

    if (col < -1 || col >= getColumnCount()) throw new DataException(3, MessageBundle2.format(
        "The index '{0}' is out of range.", new Object[] { Integer.valueOf(col) }));

    ConnectionSettings4 rowData = (ConnectionSettings4) rows.get(row);
    DeleteHandler column = columns[col];
    if (rowData == null || column == null) return null;

    try {
      String columnName = column.getName();
      String s = rowData.valueByName(columnName);
      if (!convert) return s;
      return MysqlTypes.convert(column.getType(), s);
    } catch (ApiException2 x) {
    }
    return null;
  }

  private static Object readRaw(ResultCursor f, int col) throws Exception {
    try {
      return f.getObject(col);
    } catch (ApiException2 x) {
      throw x;
    }
  }

  private static String readString(ResultCursor f, int col) throws Exception {
    try {
      return (String) f.getValueAt(col, 12);
    } catch (ApiException2 x) {
      throw x;
    }
  }

  private static String formatDateValue(int type, Object value) {
    if (value == null) return null;

    DateValue2 dv;
    if (value instanceof DateValue2) dv = (DateValue2) value;
    else if (value instanceof Date) dv = new DateValue2((Date) value);
    else
      return null; // unknown value

    switch (type) {
      // Type 10 keeps only the date; types 7, 11 and 12 also keep the time to the second.
      case 10: // date only
        return DataTypeConverter.defaultInstance.formatValueWithPattern(dv, "yyyy-MM-dd");
      default:
        return DataTypeConverter.defaultInstance.formatValueWithPattern(dv, "yyyy-MM-dd HH:mm:ss");
    }
  }

  private static String nullToDefault(Object value, String nullValue) {
    if (value == null) return nullValue;
    return value.toString();
  }

  // -------------- implementation --------------

  private String name;
  private Vector rows;
  private DeleteHandler[] columns;
  private boolean pinned;
  private ResultCursor reader;
}
