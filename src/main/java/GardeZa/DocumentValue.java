package GardeZa;

/**
 * One value of a document as the schema flattener walks it: its key (an element name, or an
 * Integer index inside an array), whether it is an object or an array and then its children, and
 * otherwise the column it stands for. The flattener's files call this type DataValue, a name the
 * engine's typed SQL value holds.
 */
public interface DocumentValue
{
  Object getKey();

  boolean isObject();

  boolean isArray();

  int getChildCount();

  DocumentValue getChild(int index);

  ColumnInfo getColumnInfo();
}
