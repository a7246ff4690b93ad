package LanneTro;

/**
 * Lists the columns that an UPDATE sets to no value (NULL), comma separated, for the NullUpdates
 * key of AdoQueryItem. Any other statement gives "".
 */
class NullUpdateFormatter {

  public String format(AbstractStatement statement) {
    StringBuffer columns = new StringBuffer(200);
    if (statement instanceof UpdateStatement) {
      UpdateStatement update = (UpdateStatement) statement;
      for (ColumnRef3 column : update.getColumns()) {
        // A column with no assigned value, or whose value is null, is updated to NULL.
        ColumnValue value = column.getValue();
        if (value == null || value.getValue() == null) {
          if (columns.length() > 0)
            columns.append(",");
          columns.append(column.getColumnName());
        }
      }
    }
    return columns.toString();
  }
}
