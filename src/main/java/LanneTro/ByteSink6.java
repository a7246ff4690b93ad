package LanneTro;

/**
 * The (de)serialization methods abstraction that is independent of the data representation
 */
public interface ByteSink6 {
  /**
   * Receives every piece of data except the one passed to writeFinal.
   */
  void writeChunk(byte[] data);
  void writeFinal(byte[] data);
}
