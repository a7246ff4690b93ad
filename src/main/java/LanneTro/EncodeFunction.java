package LanneTro;

/**
 * Bounds of the last count weeks as DATETIME bindings at midnight: from count weeks before the
 * first day of this week to that day.
 */
class EncodeFunction extends AbstractSourceBase
{
  public EncodeFunction(RedisConnection2 source)
  {
    super(source);
  }

  @Override
  public String getName()
  {
    return "LAST_N_WEEKS";
  }

  @Override
  public ResourceBinding createReader()
  {
    // For example, a count of 2 starts 14 days before the first day of this week.
    Context3 now = new Context3();
    now.addDays(-1 * now.getDayOfWeek() - 7 * count);
    Context3 start = new Context3(now.getYear(), now.getMonth(), now.getDay(), 0, 0, 0);
    return new ResourceBinding(DataType2.DATETIME, ((RedisConnection2)source).getWriterSettings().formatDate(start));
  }

  @Override
  public ResourceBinding createWriter()
  {
    Context3 now = new Context3();
    now.addDays(-1 * now.getDayOfWeek());
    Context3 end = new Context3(now.getYear(), now.getMonth(), now.getDay(), 0, 0, 0);
    return new ResourceBinding(DataType2.DATETIME, ((RedisConnection2)source).getWriterSettings().formatDate(end));
  }
}
