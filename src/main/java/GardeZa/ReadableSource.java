package GardeZa;

/**
 * A source of bytes that a packet filter reads from, one byte or a block at a time.
 */
interface ReadableSource {

  /**
   * Reads the next byte as 0-255, or -1 at the end of the data.
   */
  int getLength() throws CodedException2;

  /**
   * Reads up to length bytes into data; returns the count read, or -1 at the end of the data.
   */
  int readInto(byte[] data, int length) throws CodedException2;
}
