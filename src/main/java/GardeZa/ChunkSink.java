package GardeZa;

/**
 * Receives chunks of data.
 */
interface ChunkSink {

  /**
   *
   * @param reg the mode flag
   * @throws CodedException2
   */
  void setMode(boolean reg) throws
      CodedException2;

  /**
   *
   * @throws CodedException2
   */
  void flush() throws CodedException2;

  /**
   *
   * @param data the data
   * @param len the number of bytes
   * @throws CodedException2
   */
  void write(byte[] data, int len) throws
      CodedException2;

}
