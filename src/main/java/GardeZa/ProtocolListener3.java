/*
 * Callback interface for protocol notifications; an implementer receives messages, named events,
 * warnings, result and error codes, text, records, byte blocks with flags, URIs, counts, ranges
 * and packets.
 */
package GardeZa;

public interface ProtocolListener3
{
  void onMessage(int nLev, String msgText);
  void onNamedEvent(String sSide, int nID, String sNotifyString);
  void onWarning(int nSeverity, String warnText);
  void onCode(int resultCode);
  void onError(int errCode, String errText);
  void onText(String tag, String text);
  void onDetail(int nID, String sNotifyString, String sSide);
  void onFlags(String dtype, boolean[] flags);
  void onRecord(String name, String kind, String def,
          String value, String type, boolean fv);
  void onBytes(byte[] buffer, String fid, String comment,
          String fileName, boolean[] flags);
  void onUri(String uri);
  void onCount(int count);
  void onRange(String rangeUnit, int removeFunc, String rangeValue);
  /**
   * Carries a packet's raw bytes together with a long sequence number.
   */
  void onPacket(int eid, long seq, int leftNack, byte[] data);
}
