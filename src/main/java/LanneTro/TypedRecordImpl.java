/*
 * Concrete TypedRecord that passes the fixed byte 120 to its superclass.
 */
package LanneTro;

final class TypedRecordImpl extends TypedRecord {
  protected TypedRecordImpl() {
    super((byte) 120);
  }
}
