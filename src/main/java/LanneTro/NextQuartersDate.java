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
        DateTime2 date = new DateTime2();
        int monthsInc = 3 - ((date.getMonth() - 1) % 3);
        date.addMonths(monthsInc);

        DateTime2 dt = new DateTime2(date.getYear(),date.getMonth(), 1, 0, 0, 0);
        return new ResourceBinding(ValueType.DATETIME, ((RedisConnection2) source).getWriterSettings().convert(dt));
    }

    @Override
    public ResourceBinding createWriter() {
        DateTime2 date = new DateTime2();
        int monthsInc = 3 - ((date.getMonth() - 1) % 3);
        date.addMonths(monthsInc + (3 * this.count));

        DateTime2 dt = new DateTime2(date.getYear(),date.getMonth(), 1, 0, 0, 0);
        return new ResourceBinding(ValueType.DATETIME, ((RedisConnection2) source).getWriterSettings().convert(dt));
    }
}
