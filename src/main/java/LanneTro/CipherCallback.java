package LanneTro;

/**
 * Receives the code and message a component reports.
 */
public interface CipherCallback
{
  void notifyListener(int code, String message);
}
