/*
 * Gives the bounds of next week as two date-time bindings, formatted by the connection's writer
 * settings.
 */
package LanneTro;

class NextWeekRange extends AbstractSourceBase
{
  public NextWeekRange(RedisConnection2 connection)
  {
    super(connection);
  }

  @Override
  public String getName()
  {
    return "NEXT_WEEK";
  }

  @Override
  public ResourceBinding createReader()
  {
    Context3 now = new Context3();
    // Moves forward by 7 minus the current day-of-week value, then truncates to midnight. If
    // getDayOfWeek returns 3, the start is the date 4 days ahead at 00:00:00.
    now.addDays(7 - now.getDayOfWeek());
    Context3 start = new Context3(now.getYear(), now.getMonth(), now.getDay(), 0, 0, 0);
    return new ResourceBinding(DataType2.DATETIME, ((RedisConnection2)source).getWriterSettings().formatDate(start));
  }

  @Override
  public ResourceBinding createWriter()
  {
    Context3 now = new Context3();
    // Adds a further 7 days, so with a day-of-week value of 3 the end is 11 days ahead at
    // midnight, one week after the reader's start.
    now.addDays(7 - now.getDayOfWeek() + 7);
    Context3 end = new Context3(now.getYear(), now.getMonth(), now.getDay(), 0, 0, 0);
    return new ResourceBinding(DataType2.DATETIME, ((RedisConnection2)source).getWriterSettings().formatDate(end));
  }
}
