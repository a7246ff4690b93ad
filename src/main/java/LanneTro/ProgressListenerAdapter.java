/*
 * Adapts license callbacks to a progress listener. onKeyData passes its progress value and buffer
 * length to notifyProgress, and the data bytes and file name are dropped.
 */
package LanneTro;

class ProgressListenerAdapter
implements LicenseCallback
{
  /**
   * May be null, in which case onKeyData reports nothing.
   */
  ProgressListener4 listener;
  
  public ProgressListenerAdapter(ProgressListener4 listener)
  {
    this.listener = listener;
  }

  
  /**
   * Only onKeyData is forwarded; every other callback is ignored.
   */
  public void onKeyCode(int count)
  {
  }


  public void onKeyFlag(int size, boolean[] flags)
  {
  }


  public void onKeyNames(String fileNames[], boolean[] hasInfo)
  {
  }


  public void onKeyField(String fileName, int version, int date, String comment, boolean[] hasInfo)
  {
  }

  
  public void onKeyData(byte[] buff, String fileName, long progress, int bufLen)
  {
    if(listener != null)
    {
      listener.notifyProgress(progress, bufLen);
    }
  }
}
