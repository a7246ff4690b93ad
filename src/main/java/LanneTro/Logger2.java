/*
 * Declares level-based log, warning and error calls, plus path-and-progress logging.
 */
package LanneTro;

public interface Logger2 {
  public abstract void log(int level, String msg);
  public abstract void logAt(String path, int progress, String msg);
  public abstract void warn(int level, String msg);
  public abstract void error(int level, String msg);
}
