/*
 * Key-value record whose kind, flags, key and value are fixed at construction, built on a
 * ByteTagBase with tag byte 0xE3.
 */
package GardeZa;

//Key-Value Item
public class KeyValueEntry extends ByteTagBase{
  public final int kind;
  public final int flags;
  public final Object key;
  public final Object value;

  public KeyValueEntry(int pKind, int pFlags, Object pKey, Object pValue){
    super((byte)0xE3);
    kind = pKind;    
    flags = pFlags;
    key = pKey;
    value = pValue;
  }
}
