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
        DateTime2 dateTime = new DateTime2();
        dateTime.addDays(-1);
        dateTime = new DateTime2(dateTime.getYear(), dateTime.getMonth(), dateTime.getDay(), 0, 0, 0);

        return new ResourceBinding(DataType2.DATETIME, ((RedisConnection2) source).getWriterSettings().convertDateTime(dateTime));
    }

    @Override
    public ResourceBinding createWriter() {
        DateTime2 dateTime = new DateTime2();
        dateTime = new DateTime2(dateTime.getYear(), dateTime.getMonth(), dateTime.getDay(), 0, 0, 0);

        return new ResourceBinding(DataType2.DATETIME, ((RedisConnection2) source).getWriterSettings().convertDateTime(dateTime));
    }
}
