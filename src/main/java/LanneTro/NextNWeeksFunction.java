/*
 * Produces two date-time bindings set to midnight, formatted with the source's writer settings.
 * createReader moves today forward by 7 minus the day-of-week number, and createWriter adds a
 * further 7 days for each count.
 */
package LanneTro;

class NextNWeeksFunction extends AbstractSourceBase {
    public NextNWeeksFunction(RedisConnection2 source) {
        super(source);
    }

    @Override
    public String getName() {
        return "NEXT_N_WEEKS";
    }

    @Override
    public ResourceBinding createReader() {
        Context3 date = new Context3();
        date.addDays(7 - date.getDayOfWeek());
        Context3 start = new Context3(date.getYear(), date.getMonth(), date.getDay(), 0, 0, 0);
        return new ResourceBinding(DataType2.DATETIME, ((RedisConnection2)this.source).getWriterSettings().formatDate(start));
    }

    @Override
    public ResourceBinding createWriter() {
        Context3 date = new Context3();
        // Example: a day-of-week of 3 and a count of 2 give 4 + 14 = 18 days ahead.
        date.addDays(7 - date.getDayOfWeek() + 7 * this.count);
        Context3 start = new Context3(date.getYear(), date.getMonth(), date.getDay(), 0, 0, 0);
        return new ResourceBinding(DataType2.DATETIME, ((RedisConnection2)this.source).getWriterSettings().formatDate(start));
    }
}
