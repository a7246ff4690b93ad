package GardeZa;

import java.io.File;
import java.util.Calendar;

/**
 * Simple logger that flushes to different files based on a naming strategy.
 */

public class FileLogger implements Logger3 {

  public static final int ARCHIVE_NONE = 0;
  public static final int ARCHIVE_DAILY = 1;
  public static final int ARCHIVE_WEEKLY = 2;
  public static final int ARCHIVE_MONTHLY = 3;

  public static final int NAMING_NONE = 0;
  public static final int NAMING_DAILY = 1;
  public static final int NAMING_WEEKLY = 2;
  public static final int NAMING_MONTHLY = 3;

  private static String DAILY_NAME_PATTERN = "{0}_{1}_{2}_{3}{4}";
  private static String WEEKLY_NAME_PATTERN = "{0}_Week_{1}{2}";
  private static String MONTHLY_NAME_PATTERN = "{0}_{1}{2}";

  private String baseName;
  private int threshold;
  private int archiveMode;

  /**
   * Creates a new file logger.
   * @param fileName name of file.
   * @param threshold the maximum level at which to log.
   * @param archiveMode archive mode: none, daily, weekly or monthly.
   */
  public FileLogger(String fileName, int threshold, int archiveMode) {
    this.baseName = fileName;
    this.threshold = threshold;
    this.archiveMode = archiveMode;
  }

  /**
   * Logs a message.
   * 
   * @param level the level of log.
   * @param classAndMeth the class and method.
   * @param message the message to log.
   */
  @Override
  public void log(int level, String classAndMeth, String message) {
    // Higher numbers count as less important; only levels at or below the threshold get written.
    if (level > threshold) {
      return;
    }
    // The file name is worked out on every call, so output moves to a new file when the date
    // changes.
    String fileName = currentFileName();
    StringBuilder sb = new StringBuilder();
    if (!StringUtil.isNullOrEmpty(classAndMeth)) {
      sb.append("[").append(classAndMeth).append("] ");
    }
    sb.append(message);
    SharedLogWriter writer = SharedLogWriter.open(fileName, threshold, null);
    if (writer != null) {
      writer.log(level, sb.toString());
    }
  }

  /**
   * Logs a byte buffer; only the formatted data is written.
   * 
   * @param level the level of log.
   * @param classAndMeth the class and method.
   * @param message the message to log.
   * @param data the data.
   */
  @Override
  public void log(int level, String classAndMeth, String message, byte[] data) {
    if (level > threshold) {
      return;
    }
    // The message text is dropped; only the formatted bytes get logged.
    log(level, classAndMeth, formatBytes(data));
  }

  private String currentFileName() {
    return buildFileName(baseName, archiveMode);
  }

  /**
   * Builds file to flush to, based on naming strategy.
   * @param baseName the base name of file.
   * @param nmgMore the naming strategy.
   * @return the complete path and name of the file.
   */
  public static String buildFileName(String baseName, int nmgMore) {
    String months[] = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
    String fileName = "";
    // An empty or null base name gives an empty file name.
    if (!StringUtil.isNullOrEmpty(baseName)) {
      DateValue2 dt = DateValue2.now();
      int year = dt.getYear();
      int month = dt.getMonth();
      // getMonth is taken to be 1-based here; 0 would index outside the array.
      String monthName = months[month - 1];
      int day = dt.getDay();
      // The week number comes from the default Calendar, not from dt, so it follows the default
      // locale's week rules.
      int week = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);

      File baseFile = new File(baseName);
      String tmp = "";
      try {
        tmp = StringUtil.fileNameOf(baseName);
      } catch (Exception e) {
      }
      String path = StringUtil.parentPath(baseFile.getAbsolutePath()) + File.separator + tmp;
      String ext = StringUtil.extensionOf(baseName);    

      // The naming mode is compared with the ARCHIVE constants, and any other value, NONE
      // included, falls back to daily naming; a date of 2024-03-05 gives "path_2024_3_5ext", with
      // no zero padding.
      if (nmgMore == ARCHIVE_DAILY) {
        fileName = StringUtil.formatPattern(DAILY_NAME_PATTERN, new String[] { path + "", year + "", month + "",
            day + "", ext });
      } else if (nmgMore == ARCHIVE_WEEKLY) {
        fileName = StringUtil.formatPattern(WEEKLY_NAME_PATTERN, new String[] { path, week + "", ext });
      } else if (nmgMore == ARCHIVE_MONTHLY) {
        fileName = StringUtil.formatPattern(MONTHLY_NAME_PATTERN, new String[] { path, monthName, ext });
      } else {
        fileName = StringUtil.formatPattern(DAILY_NAME_PATTERN, new String[] { path + "", year + "", month + "",
            day + "", ext });
      }

    }
    return fileName;
  }

  /**
   * Formats given byte buffer.
   * 
   * @param data the byte buffer.
   * @return formatted string.
   */
  public static String formatBytes(byte[] data) {
    return formatBytesRange(data, 0, data == null ? 0 : data.length);
  }

  /**
   * Formats given byte buffer.
   * 
   * @param data the byte buffer.
   * @param offset the offset from which to begin.
   * @param count the length.
   * @return formatted string.
   */
  public static String formatBytesRange(byte[] data, int offset, int count) {
    StringBuilder sb = new StringBuilder();
    if (data == null) {
      sb.append(" (N/A)");
    } else {
      StringBuilder tmp = new StringBuilder();
      for (int i = 0; i < count; i++) {
        byte b = data[i + offset];
        if (i > 0) {
          tmp.append(", ");
        }
        // Bytes are signed, so %x prints negative values with sign extension, as in 0xff for -1 in
        // this Formatter.
        tmp.append(String.format("0x%x", b));
      }
      sb.append(" ").append(tmp.toString());
    }
    return sb.toString();
  }

}
