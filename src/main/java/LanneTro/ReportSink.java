/*
 * Callback interface receiving coded reports with descriptions, and position progress updates.
 */
package LanneTro;

public abstract interface ReportSink
{
  public abstract void report(int code, String description);

  public abstract void progress(long position, int tag);
}
