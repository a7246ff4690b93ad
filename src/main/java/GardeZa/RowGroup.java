package GardeZa;

/**
 * A bucket of the hash sorter of the sorted row list: the key values it is hashed by and the
 * rows that share them, read back one after another from the start.
 */
interface RowGroup extends NodeList2 {
  void addRow(NodeList2 row);

  void rewind();

  NodeList2 nextRow();

  @Override
  int hashCode();
}
