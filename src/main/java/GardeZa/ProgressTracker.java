/*
 * Gives a count as a whole percentage of total; non-positive input returns the previous value,
 * initially -1.
 */
package GardeZa;

class ProgressTracker
{
  long total = 0 ;
  private int percent = -1;

  public void setTotal(long _total) {
    total = _total;
  }

  int percentOf(long num) {
    if ((total > 0) && (num > 0)) {
      percent = ((int)(num * 100L / total));
    }
    return percent;
  }
}
