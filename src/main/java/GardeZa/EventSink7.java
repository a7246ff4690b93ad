/*
 * Declares seven void callbacks that receive event codes with optional messages, entry markers,
 * byte data, text, counts and packets, all pushed to the implementer.
 */
package GardeZa;

/**
 * Decoder sink.
 */
public interface EventSink7 {

  void reportCode(int event);

  void reportCodeMessage(int event, String message);

  void reportEntry(boolean start, String name, String group, String nsid, String enc, int methodId);

  void reportBytes(byte[] data, String name, String path, String nsid, boolean[] encs);

  void reportText(String text);

  void reportCount(int count);

  void reportPacket(int p, long l, int counter, byte[] data);

}
