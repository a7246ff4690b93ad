package LanneTro;

/**
 * Receiver of status and progress reports; progress totals are int while processed counts are
 * long.
 */
public interface StatusCallback3 {

  /**
   * Passes along a status code and message.
   * 
   * @param statusCode Status code.
   * @param message    Status message.
   */

  void onStatus(int statusCode, String message);

  /**
   * Passes along progress.
   * 
   * @param processed   Amount processed so far.
   * @param total       Total amount.
   */

  void onProgress(long processed, int total);
}
