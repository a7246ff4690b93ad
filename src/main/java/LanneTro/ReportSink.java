package LanneTro;

/**
 * Receives status reports and progress updates.
 */
public abstract interface ReportSink
{
  public abstract void report(int paramInt, String paramString);

  public abstract void progress(long paramLong, int paramInt);
}
