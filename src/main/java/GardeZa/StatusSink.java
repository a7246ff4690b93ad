package GardeZa;

/**
 * Interface to be able to report status changes.
 */
public interface StatusSink
{
  /**
   * Inform interested parties that status has changed.
   * @param percentDone The percentage of the operation that is complete.
   * @param currentLabel The current state of the operation.
   */
  void onStatus(int percentDone, String currentLabel);
}
