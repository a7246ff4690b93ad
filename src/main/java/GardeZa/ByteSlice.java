package GardeZa;

/**
 * An encoded element as BerCodec builds it: its bytes, and the offset that an indefinite-length
 * encoding carries into the element it is appended to (0 for a definite length).
 */
class ByteSlice {
  byte[] data = new byte[0];
  int offset;
}
