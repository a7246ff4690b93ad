package GardeZa;

/**
 * Number and expiry texts of the key listings.
 */
class PgpUtil {
  public static void formatNumber(int value, ByteBuffer2 out) {
    out.append(String.valueOf(value));
  }

  /**
   * Appends when a validity of the given seconds after the creation time (milliseconds) ends, as
   * 'dd-MMM-yyyy HH:mm:ss'; a validity of 0 (no expiry) appends nothing.
   */
  public static void formatExpiration(int seconds, long creationTime, ByteBuffer2 out) {
    if (seconds != 0)
      ArmorUtil.appendDate(creationTime + seconds * 1000L, "dd-MMM-yyyy HH:mm:ss", out);
  }

}
