package GardeZa;

/**
 * Receives chunks of data.
 */
interface ChunkSink {

  /**
   * Ends the output; with forRestart set it is finished for a restart.
   *
   * @param forRestart the mode flag
   * @throws CodedException2
   */
  void finish(boolean forRestart) throws
      CodedException2;

  default void setMode(boolean reg) throws CodedException2 { finish(reg); }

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
