package LanneTro;

/**
 * Takes bytes to encode in pieces, then finishes the encoding.
 */
interface ByteConsumer {

  void finishEncode(boolean abort);

  void flush();

  void writeBytes(byte[] octets, int count);

}
