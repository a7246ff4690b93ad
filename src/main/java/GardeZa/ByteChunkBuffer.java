package GardeZa;

/**
 * A sort key of the sorted row list: the values it orders by, compared value by value, and a
 * link to the next key in sort order.
 */
interface ByteChunkBuffer {
  int compareKey(ByteChunkBuffer bucket);

  ByteChunkBuffer getNext();

  void setNext(ByteChunkBuffer bucket);

  ValueResult getNode(int index);

  int getCount();

  void addNode(ValueResult value);
}
