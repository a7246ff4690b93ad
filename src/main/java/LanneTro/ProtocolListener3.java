/*
 * Callback contract of eight abstract methods with no defaults. An implementer must supply every
 * one, receiving ints, strings, a long, a byte array and a boolean array.
 */
package LanneTro;

public abstract interface ProtocolListener3
{
  public abstract void onNotice(String paramString1, int paramInt, String paramString2);

  public abstract void onStatus(int paramInt);

  public abstract void onMessage(int paramInt, String paramString);

  public abstract void onWarning(int paramInt1, String paramString);

  public abstract void onBulkData(byte[] paramArrayOfByte, String paramString1, String paramString2, String paramString3, boolean[] paramArrayOfBoolean);

  public abstract void onName(String paramString);

  public abstract void onCode(int paramInt);

  public abstract void onProgress(int paramInt1, long paramLong, int paramInt2);
}
