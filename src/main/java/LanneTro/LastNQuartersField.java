/*
 * Produces DATETIME bindings for quarter boundaries, named LAST_N_QUARTERS. createWriter uses the
 * first month of the current quarter, and createReader the first month of the quarter count
 * quarters earlier. Both are rebuilt from year and month with the remaining fields 1, 0, 0, 0,
 * then converted by the source's writer settings.
 */
package LanneTro;

class LastNQuartersField extends AbstractSourceBase {

    public LastNQuartersField(RedisConnection2 source) {
        super(source);
    }

    @Override
    public String getName() {
        return "LAST_N_QUARTERS";
    }

    @Override
    public ResourceBinding createReader() {
        Context3 now = new Context3();
        // With getMonth() 8 and count 2, (8 - 1) % 3 = 1 plus 6 steps back 7 months; createWriter
        // steps back only the 1.
        now.addMonths(-1 * (((now.getMonth() - 1) % 3) + 3 * count));
        Context3 start = new Context3(
                now.getYear(),
                now.getMonth(),
                1,
                0,
                0,
                0);
        return new ResourceBinding(
                DataType2.DATETIME,
                ((RedisConnection2) source).getWriterSettings().convert(
                        start));
    }

    @Override
    public ResourceBinding createWriter() {
        Context3 now = new Context3();
        now.addMonths(-1 * ((now.getMonth() - 1) % 3));
        Context3 start = new Context3(
                now.getYear(),
                now.getMonth(),
                1,
                0,
                0,
                0);
        return new ResourceBinding(
                DataType2.DATETIME,
                ((RedisConnection2) source).getWriterSettings().convert(
                        start));
    }
}
