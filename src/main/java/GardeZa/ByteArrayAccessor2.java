/*
 * Writes and reads long values in byte arrays by passing the value, array, offset and byte count
 * straight through to StringUtil4.
 */
package GardeZa;

class ByteArrayAccessor2 extends LongAccessor {

  @Override
  public void putBytes(long symbolAddress,
                       byte[] dest,
                       int counterVal,
                       int aBYTESIZE) {
    StringUtil4.writeLong(symbolAddress, dest, counterVal, aBYTESIZE);
  }

  @Override
  public long getLong(byte[] src, int counterVal, int aBYTESIZE) {
    return StringUtil4.readLong(src, counterVal, aBYTESIZE);
  }
}
