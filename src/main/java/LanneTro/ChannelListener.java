package LanneTro;

/**
 * The data channel abstraction that allows any stream to be an input/output for the business logic
 */
interface ChannelListener {
  /**
   * Only readBytes and transfer declare PacketException; the other methods report failures some
   * other way.
   */
  int readBytes(byte[] dst, int offset, int length) throws PacketException;
  void transfer(byte[] src, int offset, int length, int total, int retries) throws PacketException;
  void writeBytes(byte[] data);
  void onError(PacketException e);
  void close();
  void setAutoFlush(boolean value);
  void flush();
}
