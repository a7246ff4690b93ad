package LanneTro;

class ProgressListenerAdapter
implements BlockEngine
{
  /**
   * May be null; in that case progress is silently dropped.
   */
  ArchiveEventSink listener;
  
  public ProgressListenerAdapter(ArchiveEventSink listener)
  {
    this.listener = listener;
  }

  
  /**
   * Only onBlock is forwarded; every other callback is ignored.
   */
  public void onCount(int count)
  {
  }


  public void onFlags(int size, boolean[] flags)
  {
  }


  public void onEntries(String fileNames[], boolean[] hasInfo)
  {
  }


  public void onEntry(String fileName, int version, int date, String comment, boolean[] hasInfo)
  {
  }

  
  public void onBlock(byte[] buff, String fileName, long progress, int bufLen)
  {
    if(listener != null)
    {
      // Passes the running progress together with the length of this block.
      listener.notifyProgress(progress, bufLen);
    }
  }
}
