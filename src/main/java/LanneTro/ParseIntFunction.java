package LanneTro;

class ParseIntFunction extends AbstractSourceBase {

  public ParseIntFunction(RedisConnection2 source) {
    super(source);
  }

  @Override
  public String getName() {
    // The name, the reader and the writer here are those of a day-count range function.
    return "LAST_N_DAYS";
  }

  @Override
  public ResourceBinding createReader() {
    DateTime2 start = new DateTime2();
    // The start is count days back, truncated to midnight.
    start.addDays(-1 * count);
    DateTime2 clean = new DateTime2(start.getYear(), start.getMonth(), start
        .getDay(), 0, 0, 0);
    return new ResourceBinding(DataType2.DATETIME,
        ((RedisConnection2) source).getWriterSettings().format(clean));
  }

  @Override
  public ResourceBinding createWriter() {
    // The end is today at midnight, so the range ends where today begins.
    DateTime2 end = new DateTime2();
    DateTime2 clean = new DateTime2(end.getYear(), end.getMonth(), end.getDay(),
        0, 0, 0);
    return new ResourceBinding(DataType2.DATETIME,
        ((RedisConnection2) source).getWriterSettings().format(clean));
  }

}
