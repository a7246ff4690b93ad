package LanneTro;

/**
 * Callback interface for events from the server; every method must be implemented, as none has a
 * default body.
 */
public interface ServerEventSink extends ListenerBase {
  public abstract void onNamedStatus(String paramString1, int paramInt, String paramString2);

  public abstract void onCounterUpdate(String paramString, long paramLong1, long paramLong2, boolean paramBoolean);

  /**
   * The parameter names carry no meaning, so the order of the nine arguments must match the caller
   * exactly.
   */
  public abstract void onSessionStart(long paramLong1, String paramString1, String paramString2, String paramString3, String paramString4, String paramString5, long paramLong3, long paramLong4, String paramString6);

  public abstract void onTimestampMessage(long paramLong, String paramString);

  public abstract void onStringPair(String paramString1, String paramString2);

  public abstract void onCodeMessage(int paramInt, String paramString);

  public abstract void onCode(int paramInt);

  /**
   * The byte array and the trailing flag are passed as they are; no copy is made here.
   */
  public abstract void onBinaryPayload(int paramInt1, long paramLong, int paramInt2, byte[] paramArrayOfbyte, boolean paramBoolean);

  public abstract void onAck(int paramInt);

  public abstract void onAckMessage(int paramInt, String paramString);
}
