/*
 * Gives a position as a truncated percent of totalSize; non-positive inputs return the last value,
 * initially -1.
 */
package LanneTro;

class ProgressPercent {
  long totalSize = 0;
  private int percent = -1;

  int computePercent(long currentPosition) {
    if (totalSize > 0 && currentPosition > 0) {
      percent = (int)(currentPosition * 100 / totalSize);
    }

    return percent;
  }
}
