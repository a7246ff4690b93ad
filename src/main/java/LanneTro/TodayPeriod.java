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
    // The reader value is midnight at the start of the current day.
    DateTime2 today = new DateTime2();
    DateTime2 todayStart = new DateTime2(today.getYear(), today.getMonth(), today.getDay(), 0, 0, 0);
    return new ResourceBinding(DataType2.DATETIME, ((RedisConnection2) source)
        .getWriterSettings().convert(todayStart));
  }

  @Override
  public ResourceBinding createWriter() {
    DateTime2 today = new DateTime2();
    // Adding one day before truncating makes the writer value next midnight, the exclusive end of
    // today.
    today.addDays(1);
    DateTime2 todayStart = new DateTime2(today.getYear(), today.getMonth(), today.getDay(), 0, 0, 0);
    return new ResourceBinding(DataType2.DATETIME, ((RedisConnection2) source).getWriterSettings().convert(
        todayStart));
  }
}
