package LanneTro;

/**
 * Gives the first day of the current quarter through createWriter and of the previous quarter
 * through createReader, as DATETIME values.
 */
class QuarterStartAdjuster extends AbstractSourceBase {
    public QuarterStartAdjuster(RedisConnection2 source) {
        super(source);
    }

    @Override
    public String getName() {
        return "LAST_QUARTER";
    }

    @Override
    public ResourceBinding createReader() {
        Context3 today = new Context3();
        // Moves back to the quarter's first month and then three months more; e.g. May moves back
        // 4 months to January.
        today.addMonths(-1 * (((today.getMonth() - 1) % 3) + 3));

        Context3 firstDayOfQuarter = new Context3(today.getYear(), today.getMonth(), 1, 0, 0, 0);

        ResourceBinding result = new ResourceBinding(DataType2.DATETIME, ((RedisConnection2)source).getWriterSettings().format(firstDayOfQuarter));

        return result;
    }

    @Override
    public ResourceBinding createWriter() {
        Context3 today = new Context3();
        today.addMonths(-1 * ((today.getMonth() - 1) % 3));

        Context3 firstDayOfQuarter = new Context3(today.getYear(), today.getMonth(), 1, 0, 0, 0);

        ResourceBinding result = new ResourceBinding(DataType2.DATETIME, ((RedisConnection2)source).getWriterSettings().format(firstDayOfQuarter));

        return result;
    }
}
