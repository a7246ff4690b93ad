package LanneTro;

/**
 * What a cipher front end receives from its engine: errors and progress. The engine reports
 * through StatusCallback3, so its two calls hand on to these.
 */
public interface Cipher extends StatusCallback3
{
  void notifyError(int code, String description);

  void notifyProgress(long position, int tag);

  default void onStatus(int statusCode, String message) { notifyError(statusCode, message); }

  default void onProgress(long processed, int total) { notifyProgress(processed, total); }
}
