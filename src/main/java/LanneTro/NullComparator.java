/*
 * Specializes TableSchemaUpdater so both column comparisons, by data type and by size, always
 * return 0.
 */
package LanneTro;

class NullComparator extends TableSchemaUpdater {
 
  public NullComparator(ConnectionFactory2 connector, ResultHandler handler) {
    super(connector, handler);
  }

  protected int compareDataType(ColumnInfo2 s, ColumnInfo2 d) {
    return 0;
  }

  protected int compareSize(ColumnInfo2 s, ColumnInfo2 d) {
    return 0;
  }

}
