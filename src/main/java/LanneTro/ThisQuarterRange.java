/*
 * Supplies the bounds of the current quarter under the name THIS_QUARTER. The reader gives day 1
 * of the quarter's first month at midnight, and the writer gives day 1 of the next quarter, both
 * formatted by the source's writer settings.
 */
package LanneTro;

class ThisQuarterRange extends AbstractSourceBase {
    public ThisQuarterRange(RedisConnection2 source)
    {
        super(source);
    }

    @Override
    public String getName()
    {
        return "THIS_QUARTER";
    }

    @Override
    public ResourceBinding createReader()
    {
        Context3 dt=new Context3();
        // Month 5 gives an offset of 1, so the date moves back to month 4 before day 1 is fixed.
        int submonths=(dt.getMonth()-1)%3;
        dt.addMonths(-1*submonths);
        dt=new Context3(dt.getYear(),dt.getMonth(),1,0,0,0);



        return new ResourceBinding(DataType2.DATETIME,((RedisConnection2)source).getWriterSettings().format(dt));
    }

    @Override
    public ResourceBinding createWriter()
    {
        Context3 dt=new Context3();
        // Month 5 moves forward 3-1=2 months, to month 7.
        int submonths=3-(dt.getMonth()-1)%3;
        dt.addMonths(submonths);
        dt=new Context3(dt.getYear(),dt.getMonth(),1,0,0,0);



        return new ResourceBinding(DataType2.DATETIME,((RedisConnection2)source).getWriterSettings().format(dt));
    }
}
