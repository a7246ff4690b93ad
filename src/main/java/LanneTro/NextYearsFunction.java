package LanneTro;

/**
 * Bounds of the next count years as DATETIME bindings: from 1 January of next year to 1 January
 * count years after it.
 */
class NextYearsFunction extends AbstractSourceBase
{
  public NextYearsFunction(RedisConnection2 source)
  {
    super(source);
  }

  @Override
  public String getName()
  {
    return "NEXT_N_YEARS";
  }

  @Override
  public ResourceBinding createReader()
  {
    Context3 now = new Context3();
    now.addYears(1);
    Context3 start = new Context3(now.getYear(), 1, 1, 0, 0, 0);
    return new ResourceBinding(DataType2.DATETIME, ((RedisConnection2)source).getWriterSettings().formatDate(start));
  }

  @Override
  public ResourceBinding createWriter()
  {
    // For example, a count of 2 in 2030 ends at 2033-01-01 00:00:00.
    Context3 now = new Context3();
    now.addYears(1 + count);
    Context3 end = new Context3(now.getYear(), 1, 1, 0, 0, 0);
    return new ResourceBinding(DataType2.DATETIME, ((RedisConnection2)source).getWriterSettings().formatDate(end));
  }
}
