/*
 * Callback that receives a failure report as an integer level and text.
 */
package LanneTro;

public interface FailureListener
{
  void notifyFailure(int level, String content);
}
