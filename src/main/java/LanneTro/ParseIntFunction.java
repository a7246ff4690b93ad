/*
 * Supplies the two bounds of a range named LAST_N_DAYS, as DATETIME values formatted by the
 * source's writer settings. createReader moves a new Context3 back count days, while createWriter
 * leaves it unchanged. Both keep only year, month and day, with the time zeroed.
 */
package LanneTro;

class ParseIntFunction extends AbstractSourceBase {

  public ParseIntFunction(RedisConnection2 source) {
    super(source);
  }

  @Override
  public String getName() {
    return "LAST_N_DAYS";
  }

  @Override
  public ResourceBinding createReader() {
    Context3 start = new Context3();
    start.addDays(-1 * count);
    Context3 clean = new Context3(start.getYear(), start.getMonth(), start
        .getDay(), 0, 0, 0);
    return new ResourceBinding(DataType2.DATETIME,
        ((RedisConnection2) source).getWriterSettings().format(clean));
  }

  @Override
  public ResourceBinding createWriter() {
    Context3 end = new Context3();
    Context3 clean = new Context3(end.getYear(), end.getMonth(), end.getDay(),
        0, 0, 0);
    return new ResourceBinding(DataType2.DATETIME,
        ((RedisConnection2) source).getWriterSettings().format(clean));
  }

}
