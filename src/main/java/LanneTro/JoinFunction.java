package LanneTro;

/**
 * Bounds of the last count years as DATETIME bindings: from 1 January count years back to 1
 * January of this year.
 */
class JoinFunction extends AbstractSourceBase
{
  public JoinFunction(RedisConnection2 source)
  {
    super(source);
  }

  @Override
  public String getName()
  {
    return "LAST_N_YEARS";
  }

  @Override
  public ResourceBinding createReader()
  {
    Context3 now = new Context3();
    now.addYears(-1 * count);
    Context3 start = new Context3(now.getYear(), 1, 1, 0, 0, 0);
    return new ResourceBinding(DataType2.DATETIME, ((RedisConnection2)source).getWriterSettings().formatDate(start));
  }

  @Override
  public ResourceBinding createWriter()
  {
    Context3 now = new Context3();
    Context3 end = new Context3(now.getYear(), 1, 1, 0, 0, 0);
    return new ResourceBinding(DataType2.DATETIME, ((RedisConnection2)source).getWriterSettings().formatDate(end));
  }
}
