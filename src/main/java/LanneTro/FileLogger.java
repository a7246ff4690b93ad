/*
 * Writes log lines to files whose names roll with the date. Messages above maxLevel are dropped,
 * and the rest get an optional [category] prefix and go to a LoggerRegistry writer for a file name
 * built from the base name and the period. A second mode wraps one shared writer for a path, got
 * through open or get and given back with release. Byte data is logged as a comma-separated hex
 * list.
 */
package LanneTro;

import java.io.File;
import java.util.Calendar;

/**
 * A special purpose logger that supports multiple rotating log files.
 */
public class FileLogger implements Logger3 {
  public static final int ROTATE_NONE = 0;
  public static final int ROTATE_DAILY = 1;
  public static final int ROTATE_WEEKLY = 2;
  public static final int ROTATE_MONTHLY = 3;

  public static final int PERIOD_NONE = 0;
  public static final int PERIOD_DAY = 1;
  public static final int PERIOD_WEEK = 2;
  public static final int PERIOD_MONTH = 3;
 
  private static String dailyPattern = "{0}_{1}_{2}_{3}{4}";
  private static String weeklyPattern = "{0}_Week_{1}{2}";
  private static String monthlyPattern = "{0}_{1}{2}";

  private String baseName;
  private int maxLevel;
  private int period;

  public FileLogger(String baseName, int maxLevel, int period) {
    this.baseName = baseName;
    this.maxLevel = maxLevel;
    this.period = period;
  }

  /**
   * The shared writer of a log path taken as given, for a logger got through open or get.
   */
  private LoggerRegistry shared;

  /**
   * Leaves maxLevel and period at 0, so the level-filtered methods pass only level 0 and use a
   * daily file name built from the writer's path.
   */
  private FileLogger(LoggerRegistry shared) {
    this.shared = shared;
    this.baseName = shared.getPath();
  }

  /**
   * Opens the shared writer of the path at the verbosity; null for a null or empty path.
   */
  public static FileLogger open(String path, int verbosity, String maxLogSize) {
    LoggerRegistry writer = LoggerRegistry.create(path, verbosity, maxLogSize);
    return (writer == null) ? null : new FileLogger(writer);
  }

  /**
   * The logger of the writer open for the path; a path nobody opened logs level 0 only.
   */
  public static FileLogger get(String path) {
    return new FileLogger(LoggerRegistry.getLogger(path));
  }

  /**
   * Gives back one open of the path, as got from open.
   */
  public static void release(String path) {
    LoggerRegistry.release(path);
  }

  public String getName() {
    return this.baseName;
  }

  /**
   * Logs the message with {0}, {1}... replaced by the arguments.
   */
  public void log(int level, String message, String[] args) {
    String text = StringUtil.format(message, args);
    if (this.shared != null)
      this.shared.log(level, text);
    else
      log(level, null, text);
  }

  @Override
  public void log(int level, String categoryName, String message) {
    if (level > this.maxLevel)
      return;

    // The name is rebuilt on every call, so messages move to a new file once the day, week or
    // month changes.
    String fileName = buildFileName();
    StringBuilder sb = new StringBuilder();
    if (!StringUtil.isNullOrEmpty(categoryName)) {
      sb.append("[").append(categoryName).append("] ");
    }
    sb.append(message);

    // A writer is requested for that name on each message; a null writer drops the message without
    // any error.
    LoggerRegistry logger = LoggerRegistry.create(fileName, this.maxLevel, null);
    if (logger != null)
      logger.log(level, sb.toString());
  }

  @Override
  public void logData(int level, String categoryName, String message, byte[] data) {
    if (level > this.maxLevel)
      return;
    log(level, categoryName, formatBytes(data));
  }

  private String buildFileName() {
    return buildLogFileName(this.baseName, this.period);
  }
  
  
  public static String buildLogFileName(String baseName, int period) {
    String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun","Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

    // A null or empty base name yields an empty file name.
    String result = ""; 
    if (!StringUtil.isNullOrEmpty(baseName)) {
      Context3 d = Context3.now();
      int year = d.getYear();
      int month = d.getMonth();
      // getMonth must return 1 to 12 here, since the month-name array is indexed after subtracting
      // one.
      String monthName = months[month-1];
      int day = d.getDay();
      // The week comes from the default-locale Calendar, separate from the Context3 value used
      // for the other fields.
      int week = Calendar.getInstance().get(java.util.Calendar.WEEK_OF_YEAR);
      
      File f = new File(baseName);
      String baseImplicitName = "";
      try {
        // If the name without its extension can't be obtained, the file part stays empty and only
        // the directory remains.
        baseImplicitName = StringUtil.getFileNameWithoutExtension(baseName);
      }
      catch (Exception e) {
      }
      // The directory comes from the absolute path, so a relative base name resolves against the
      // working directory.
      String path = StringUtil.getDirectoryName(f.getAbsolutePath()) + File.separator + baseImplicitName;
      String ext = StringUtil.getExtension(baseName);
      
      if (period == PERIOD_DAY) {
        // Numbers are not zero-padded: the fifth day of the third month gives path_<year>_3_5
        // followed by the extension.
        result = StringUtil.format(dailyPattern, new String[] { 
            path + "", 
            year + "",
            month + "",
            day + "",
            ext});
      }
      else if (period == PERIOD_WEEK) {
        result = StringUtil.format(weeklyPattern, new String[] { 
            path,
            week + "",
            ext});        
      }
      else if (period == PERIOD_MONTH) {
        result = StringUtil.format(monthlyPattern, new String[] { 
            path,
            monthName,
            ext});
      }
      else {
        // Any other period, including PERIOD_NONE, falls back to the daily pattern.
        result = StringUtil.format(dailyPattern, new String[] { 
            path + "", 
            year + "",
            month + "",
            day + "",
            ext});
      }
    }
    
    return result;
  }

  public static String formatBytes(byte[] base) {
    // A null array is passed on with count 0, and formatBytesRange reports it as not available.
    return formatBytesRange(base, 0, base == null ? 0 : base.length);
  }
  
  public static String formatBytesRange(byte[] base, int offset, int count) {
    StringBuilder sb = new StringBuilder();
    if (base == null) {
      sb.append(" (N/A)");
    }
    else {
      StringBuilder message = new StringBuilder();
      for(int i=0; i<count; i++) {
        // offset + count must stay within the array.
        byte b = base[i + offset];
        if (i > 0)
          message.append(", ");
        // Negative bytes print as unsigned values with no padding, e.g. -1 gives 0xff and 5 gives
        // 0x5.
        message.append(String.format("0x%x", b));
      }
      sb.append(" ").append(message.toString());
    }
    return sb.toString();
  }
}
