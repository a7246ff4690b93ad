package LanneTro;

/**
 * Callbacks that set or remove named values of several kinds.
 */
public abstract interface ResultListener5 extends RecordSink2
{
  public abstract void setString(String paramString1, int paramInt, String paramString2);
  
  public abstract void setBits(String paramString, int paramInt, boolean[] paramArrayOfBoolean);
  
  public abstract void setBytes(String paramString, byte[] paramArrayOfByte, boolean paramBoolean);
  
  public abstract void setLabel(String paramString1, int paramInt, String paramString2);
  
  public abstract void setValue(String paramString1, int paramInt, String paramString2);
  
  public abstract void remove(String paramString);
}
