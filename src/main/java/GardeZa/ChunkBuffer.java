package GardeZa;

/**
 * Collects the chunks of a transfer: a ByteBuilder under the names the stream readers use.
 */
class ChunkBuffer extends ByteBuilder {

  /** The bytes from index from up to index to. */
  byte[] getBytes(int from, int to) {
    return getRange(from, to);
  }

  void setLength(int length) {
    removeFrom(length);
  }

  byte[] getData() {
    return getBytes();
  }
}
