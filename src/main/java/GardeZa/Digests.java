package GardeZa;

/**
 * The progress of one transfer direction: the bytes expected, 0 while unknown.
 */
class Digests {
  long total = 0L;

  /**
   * The percentage of count in total, at most 100, or -1 while the total is unknown.
   */
  int percentOf(long count) {
    if (total <= 0L) {
      return -1;
    }
    int percent = (int) (count * 100L / total);
    return (percent > 100) ? 100 : percent;
  }
}
