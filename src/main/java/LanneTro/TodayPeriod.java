/*
 * Source named TODAY that gives DATETIME bindings: the reader gets midnight of the day held by a
 * new Context3, and the writer gets midnight of the following day; both values are converted by
 * the connection's writer settings.
 */
package LanneTro;

class TodayPeriod extends AbstractSourceBase {
  public TodayPeriod(RedisConnection2 source_) {
    super(source_);
  }

  @Override
  public String getName() {
    return "TODAY";
  }

  @Override
  public ResourceBinding createReader() {
    Context3 today = new Context3();
    Context3 todayStart = new Context3(today.getYear(), today.getMonth(), today.getDay(), 0, 0, 0);
    return new ResourceBinding(DataType2.DATETIME, ((RedisConnection2) source)
        .getWriterSettings().convert(todayStart));
  }

  @Override
  public ResourceBinding createWriter() {
    Context3 today = new Context3();
    today.addDays(1);
    Context3 todayStart = new Context3(today.getYear(), today.getMonth(), today.getDay(), 0, 0, 0);
    return new ResourceBinding(DataType2.DATETIME, ((RedisConnection2) source).getWriterSettings().convert(
        todayStart));
  }
}
