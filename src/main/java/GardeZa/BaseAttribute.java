package GardeZa;

/**
 * OpenPGP packet lengths in the new format (RFC 4880, 4.2.2).
 */
class BaseAttribute {

  /**
   * Appends the length of a packet body. A partial length, for a body sent in chunks, must be a
   * power of two from 1 to 2^30 and takes one byte: 224 plus its exponent (131072 gives 241).
   * Otherwise the length takes one byte below 192, two bytes below 8384, and else 255 followed
   * by four bytes, high byte first.
   */
  public static void writeLength(ByteBuffer2 out, int length, boolean partial) {
    if (partial) {
      out.append((byte) (224 + Integer.numberOfTrailingZeros(length)));
    } else if (length < 192) {
      out.append((byte) length);
    } else if (length < 8384) {
      out.append((byte) (((length - 192) >> 8) + 192));
      out.append((byte) (length - 192));
    } else {
      out.append((byte) 255);
      out.append((byte) (length >>> 24));
      out.append((byte) (length >>> 16));
      out.append((byte) (length >>> 8));
      out.append((byte) length);
    }
  }

  /**
   * True when the first length byte is a partial body length (224 to 254).
   */
  public static boolean isPartialLength(byte first) {
    int b = first & 0xFF;
    return b >= 224 && b < 255;
  }
}
