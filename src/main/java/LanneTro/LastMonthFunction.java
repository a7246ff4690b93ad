package LanneTro;

/**
 * Bounds of the previous week as DATETIME bindings at midnight: from the first day of last week to
 * the first day of this week.
 */
class LastMonthFunction extends AbstractSourceBase
{
  public LastMonthFunction(RedisConnection2 source)
  {
    super(source);
  }

  @Override
  public String getName()
  {
    return "LAST_WEEK";
  }

  @Override
  public ResourceBinding createReader()
  {
    // Back to the first day of this week, then one week more.
    Context3 now = new Context3();
    now.addDays(-1 * now.getDayOfWeek() - 7);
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
