package LanneTro;

//Receives error and progress events
public interface CipherEventListener
{
  /**
   * Error code and message for a failed operation.
   */
  public void onError(int error, String message);

  public void onProgress(long position, int lengthType);
}
