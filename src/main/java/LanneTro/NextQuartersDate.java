/*
 * Produces DATETIME bindings at quarter boundaries. createReader gives the first day of the next
 * calendar quarter. createWriter moves that date a further count quarters ahead. Both convert the
 * date through the source's writer settings.
 */
package LanneTro;

class NextQuartersDate extends AbstractSourceBase {

  public NextQuartersDate(RedisConnection2 source) {
    super(source);
  }

  @Override
  public String getName() {
    return "NEXT_N_QUARTERS";
  }

    @Override
    public ResourceBinding createReader() {
        Context3 date = new Context3();
        // For getMonth() of 5, (5-1)%3 is 1, so 2 months are added. For getMonth() of 3, (3-1)%3
        // is 2, so 1 month is added.
        int monthsInc = 3 - ((date.getMonth() - 1) % 3);
        date.addMonths(monthsInc);

        // Day is set to 1 and hour, minute and second to 0, so the binding is midnight on the
        // first day of the resulting month.
        Context3 dt = new Context3(date.getYear(),date.getMonth(), 1, 0, 0, 0);
        return new ResourceBinding(DataType2.DATETIME, ((RedisConnection2) source).getWriterSettings().convert(dt));
    }

    @Override
    public ResourceBinding createWriter() {
        Context3 date = new Context3();
        int monthsInc = 3 - ((date.getMonth() - 1) % 3);
        // Adds 3 * count more months. With count 2 and month 5, the date moves 2 + 6 = 8 months
        // ahead.
        date.addMonths(monthsInc + (3 * this.count));

        Context3 dt = new Context3(date.getYear(),date.getMonth(), 1, 0, 0, 0);
        return new ResourceBinding(DataType2.DATETIME, ((RedisConnection2) source).getWriterSettings().convert(dt));
    }
}
