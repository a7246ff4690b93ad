package LanneTro;

/**
 * Covers the start of the quarter count quarters back from the current one.
 */
class LastNQuartersField extends AbstractSourceBase {

    public LastNQuartersField(DataConnection source) {
        super(source);
    }

    @Override
    public String getName() {
        return "LAST_N_QUARTERS";
    }

    @Override
    public ResourceBinding createReader() {
        DateTime2 now = new DateTime2();
        // Goes back to the quarter's first month and then 3*count more months. In May with count 1
        // that is 1+3 = 4 months, so January.
        now.addMonths(-1 * (((now.getMonth() - 1) % 3) + 3 * count));
        DateTime2 start = new DateTime2(
                now.getYear(),
                now.getMonth(),
                1,
                0,
                0,
                0);
        return new ResourceBinding(
                DataType2.DATETIME,
                ((DataConnection) source).getWriterSettings().convert(
                        start));
    }

    @Override
    public ResourceBinding createWriter() {
        DateTime2 now = new DateTime2();
        // Start of the current quarter: August goes back 1 month to July.
        now.addMonths(-1 * ((now.getMonth() - 1) % 3));
        DateTime2 start = new DateTime2(
                now.getYear(),
                now.getMonth(),
                1,
                0,
                0,
                0);
        return new ResourceBinding(
                DataType2.DATETIME,
                ((DataConnection) source).getWriterSettings().convert(
                        start));
    }
}
