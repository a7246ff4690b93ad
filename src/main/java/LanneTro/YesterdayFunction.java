/*
 * Supplies the YESTERDAY function's datetime values, converted through the source's writer
 * settings.
 */
package LanneTro;

class YesterdayFunction extends AbstractSourceBase {
    public YesterdayFunction(RedisConnection2 source) {
        super(source);
    }

    @Override
    public String getName() {
        return "YESTERDAY";
    }

    @Override
    public ResourceBinding createReader() {
        Context3 dateTime = new Context3();
        dateTime.addDays(-1);
        // Rebuilding from year, month and day with zero hours, minutes and seconds drops the time
        // of day, leaving midnight one day before the no-argument Context3 value.
        dateTime = new Context3(dateTime.getYear(), dateTime.getMonth(), dateTime.getDay(), 0, 0, 0);

        return new ResourceBinding(DataType2.DATETIME, ((RedisConnection2) source).getWriterSettings().convertDateTime(dateTime));
    }

    @Override
    public ResourceBinding createWriter() {
        // No day is subtracted here, so the writer gets midnight of the no-argument Context3
        // value's own day.
        Context3 dateTime = new Context3();
        dateTime = new Context3(dateTime.getYear(), dateTime.getMonth(), dateTime.getDay(), 0, 0, 0);

        return new ResourceBinding(DataType2.DATETIME, ((RedisConnection2) source).getWriterSettings().convertDateTime(dateTime));
    }
}
