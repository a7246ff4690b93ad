/*
 * Cursor over 12-byte records in a MemoryBlock. A cursor with no storage keeps its link value in a
 * field instead.
 */
package GardeZa;

class RecordCursor extends StoredPointer {
  private long linkValue;

  private RecordCursor parentRecord;

  private RecordCursor childRecord;

  public RecordCursor(MemoryBlock s, int address) {
    super(s, address);
  }

  public RecordCursor() {
    super();
  }

  public long getLinkValue() {
    if (storage == null) return linkValue;
    // The link value is the long at byte 8 of the current record.
    return storage.readLong(address + 8);
  }

  public void setLinkValue(long l) {
    if (storage == null) linkValue = l;
    else storage.writeLong(address + 8, l);
  }

  public static Cursor2 toCursor(RecordCursor c) {
    return new Cursor2(c.storage, c.address);
  }

  public int advanceOffset(int i) {
    // Moves by whole records, e.g. address 100 with i = 2 becomes 124.
    address += i * 12;
    return address;
  }

}
