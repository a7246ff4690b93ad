package LanneTro;

/**
 * Bounds of the previous month as DATETIME bindings at midnight: from its first day to the first
 * day of this month.
 */
class SubstringFunction2 extends AbstractSourceBase
{
  public SubstringFunction2(RedisConnection2 source)
  {
    super(source);
  }

  @Override
  public String getName()
  {
    return "LAST_MONTH";
  }

  @Override
  public ResourceBinding createReader()
  {
    // On 15 March this gives 1 February 00:00:00.
    Context3 now = new Context3();
    now.addMonths(-1);
    Context3 start = new Context3(now.getYear(), now.getMonth(), 1, 0, 0, 0);
    return new ResourceBinding(DataType2.DATETIME, ((RedisConnection2)source).getWriterSettings().formatDate(start));
  }

  @Override
  public ResourceBinding createWriter()
  {
    Context3 now = new Context3();
    Context3 end = new Context3(now.getYear(), now.getMonth(), 1, 0, 0, 0);
    return new ResourceBinding(DataType2.DATETIME, ((RedisConnection2)source).getWriterSettings().formatDate(end));
  }
}
